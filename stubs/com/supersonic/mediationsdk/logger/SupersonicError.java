package com.supersonic.mediationsdk.logger;

/**
 * Stand-in for the Supersonic SDK, an ad service that can't be had here.
 */
public class SupersonicError {
}
