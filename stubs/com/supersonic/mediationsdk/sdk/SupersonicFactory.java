package com.supersonic.mediationsdk.sdk;

/**
 * Stand-in for the Supersonic SDK, an ad service that can't be had here.
 */
public class SupersonicFactory {

    private static final Supersonic instance = new Supersonic();

    public static Supersonic getInstance() {
        return instance;
    }
}
