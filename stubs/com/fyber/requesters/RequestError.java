package com.fyber.requesters;

/**
 * Stand-in for the Fyber SDK, an ad service that can't be had here.
 */
public class RequestError {
}
