package com.fyber.currency;

/**
 * Stand-in for the Fyber SDK, an ad service that can't be had here.
 */
public class VirtualCurrencyErrorResponse {
}
