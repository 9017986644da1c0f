package com.fyber.ads;

/**
 * Stand-in for the Fyber SDK, an ad service that can't be had here.
 */
public enum AdFormat {
    OFFER_WALL
}
