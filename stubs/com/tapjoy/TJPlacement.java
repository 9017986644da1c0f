package com.tapjoy;

import android.content.Context;

/**
 * Stand-in for the Tapjoy SDK, an ad service that can't be had here. A request succeeds with content
 * ready; showing it is shown and then dismissed.
 */
public class TJPlacement {

    private final TJPlacementListener listener;
    private boolean contentReady;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.listener = listener;
    }

    /**
     * Never calls onRequestFailure, unlike Tapjoy, which does when a request fails.
     */
    public void requestContent() {
        contentReady = true;
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    public boolean isContentAvailable() {
        return contentReady;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        listener.onContentShow(this);
        listener.onContentDismiss(this);
    }
}
