package com.supersonic.adapters.supersonicads;

/**
 * Stand-in for the Supersonic SDK, an ad service that can't be had here.
 */
public class SupersonicConfig {

    private static final SupersonicConfig config = new SupersonicConfig();

    public static SupersonicConfig getConfigObj() {
        return config;
    }

    /**
     * The flag is dropped here, while Supersonic keeps it in its config.
     */
    public void setClientSideCallbacks(boolean clientSideCallbacks) {
    }
}
