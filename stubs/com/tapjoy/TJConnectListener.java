package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK, an ad service that can't be had here.
 */
public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
