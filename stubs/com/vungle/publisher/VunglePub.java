package com.vungle.publisher;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Vungle SDK, an ad service that can't be had here. An ad is playable once started;
 * playing it opens AdActivity, which runs a completed view through the listeners that were set.
 */
public class VunglePub {

    private static final int VIDEO_MILLIS = 15000;
    private static final VunglePub instance = new VunglePub();

    private EventListener[] listeners = new EventListener[0];
    private Context context;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        this.context = context.getApplicationContext();
    }

    public void setEventListeners(EventListener... listeners) {
        this.listeners = listeners;
    }

    /**
     * True once init ran, and onAdPlayableChanged is never called; Vungle reports an ad playable
     * only after one has downloaded.
     */
    public boolean isAdPlayable() {
        return context != null;
    }

    public void playAd() {
        context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void play() {
        for (EventListener listener : listeners) {
            listener.onAdStart();
            listener.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
            listener.onAdEnd(false);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
