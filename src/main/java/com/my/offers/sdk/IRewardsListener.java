/*
 * One method, called with every BMReward that a single poll returned.
 */
package com.my.offers.sdk;

import com.my.offers.sdk.Models.BMReward;

import java.util.List;

/**
 * Receives the rewards that a /get-reward poll returned.
 */
public interface IRewardsListener {
    void onRewarded(List<BMReward> rewards);
}
