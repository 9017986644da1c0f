/*
 * Holds just the amount field, which Gson sets from the answer's JSON.
 */
package com.my.offers.sdk.Models;

/**
 * One reward of a /get-reward answer, filled by Gson.
 */
public class BMReward {
    public int amount;
}
