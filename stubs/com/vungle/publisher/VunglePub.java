package com.vungle.publisher;

import android.content.Context;

/**
 * Stand-in for the Vungle SDK, an ad service that can't be had here. An ad is playable once started;
 * playing it runs a completed view through the listeners that were set.
 */
public class VunglePub {

    private static final int VIDEO_MILLIS = 15000;
    private static final VunglePub instance = new VunglePub();

    private EventListener[] listeners = new EventListener[0];
    private boolean started;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        started = true;
    }

    public void setEventListeners(EventListener... listeners) {
        this.listeners = listeners;
    }

    public boolean isAdPlayable() {
        return started;
    }

    public void playAd() {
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
