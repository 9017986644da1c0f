package com.fyber.requesters;

import android.content.Context;

import com.fyber.currency.VirtualCurrencyResponse;

/**
 * Stand-in for the Fyber SDK, an ad service that can't be had here. There is no ad network behind it, so
 * a request answers a zero delta; the last callback it was given is kept.
 */
public class VirtualCurrencyRequester {

    /**
     * Static, so request on any requester answers the callback from the latest create; Fyber's
     * requester answers its own.
     */
    private static VirtualCurrencyCallback callback;

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        VirtualCurrencyRequester.callback = callback;
        return new VirtualCurrencyRequester();
    }

    public void request(Context context) {
        callback.onSuccess(new VirtualCurrencyResponse(0));
    }
}
