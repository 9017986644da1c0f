package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the Fyber SDK, an ad service that can't be had here. The offer wall is available
 * while there is a network, else the request errors: its intent names an action that no app here
 * handles, so starting it leaves the app.
 */
public class OfferWallRequester {

    private static final String ACTION_OFFER_WALL = "com.fyber.OFFER_WALL";

    private final RequestCallback callback;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    /**
     * Answers at once within request and never calls onAdNotAvailable, which Fyber uses when no
     * offers are found.
     */
    public void request(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            callback.onAdAvailable(new Intent(ACTION_OFFER_WALL));
        } else {
            callback.onRequestError(new RequestError());
        }
    }
}
