/*
 * Adds a reward listener to the base manager. The override of checkRewards starts polling only
 * when a context is alive, the callback type is 1, a user id is set and a listener is registered.
 * sendReward turns the JSON answer into BMReward objects and hands a non-empty list to the
 * listener.
 */
package com.my.offers.sdk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.my.offers.sdk.Models.BMReward;

import java.lang.reflect.Type;
import java.util.List;

public class MyOffersManager extends MyOffersManagerBase {

    private static IRewardsListener rewardsListener;
    /**
     * Single instance, built when the class loads; the static calls in the base class route
     * through it.
     */
    protected static MyOffersManager instance = new MyOffersManager();

    protected MyOffersManager() {
    }

    public static IRewardsListener getRewardListener() {
        return rewardsListener;
    }

    /**
     * Registering a listener also checks at once, so polling can start as soon as the other
     * conditions hold.
     */
    public static void setRewardListener(IRewardsListener rewardsListener) {
        MyOffersManager.rewardsListener = rewardsListener;
        MyOffersManager.instance.checkRewards();
    }

    @Override
    protected void checkRewards() {
        if (wrContext != null && wrContext.get() != null && callback == 1) {
            if (userId != null) {
                if (rewardsListener != null) {
                    super.checkRewards();
                }
            }
        }
    }

    /**
     * Gson parses the text with the TypeToken, which keeps the list's element type.
     */
    @Override
    void sendReward(String rewardJson) {
        try {
            // convert JSON string to a list of rewards
            Type rewardType = new TypeToken<List<BMReward>>() {
            }.getType();
            List<BMReward> rewards = new Gson().fromJson(rewardJson, rewardType);
            // A null or empty list is ignored and pending polls stay queued. Otherwise both poll
            // messages are cancelled before the listener is called.
            if (rewards != null && rewards.size() > 0) {
                handler.removeMessages(1);
                handler.removeMessages(2);
                if (getRewardListener() != null)
                    getRewardListener().onRewarded(rewards);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
