package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK, an ad service that can't be had here.
 */
public class TJError {
}
