package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

/**
 * Stand-in for the Supersonic SDK, an ad service that can't be had here. The offer wall is available once
 * started; showing it opens and closes it. The listener is kept, and no credits come on their own.
 */
public class Supersonic {

    private OfferwallListener listener;
    private boolean started;

    /**
     * Never calls onOfferwallInitSuccess or onOfferwallInitFail, which Supersonic sends when
     * initialization ends.
     */
    public void initOfferwall(Activity activity, String appKey, String userId) {
        started = true;
    }

    public void getOfferwallCredits() {
    }

    public void setOfferwallListener(OfferwallListener listener) {
        this.listener = listener;
    }

    public boolean isOfferwallAvailable() {
        return started;
    }

    public void showOfferwall() {
        listener.onOfferwallOpened();
        listener.onOfferwallClosed();
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }
}
