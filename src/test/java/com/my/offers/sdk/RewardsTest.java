/*
 * Robolectric tests for the reward polling of MyOffersManager against the local server. Each test
 * serves rewards.jsonl with one JSON reward per line, advances time with pass and counts the
 * /get-reward requests. setUp sets callback type 1, which polling requires. tearDown clears the
 * listener and calls onPause before stopping the server, so polls still scheduled by one test
 * cannot run into the next.
 */
package com.my.offers.sdk;

import android.app.Application;
import android.provider.Settings;

import com.my.offers.sdk.Models.BMReward;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import root.com.voe.data.managers.SharedPreferencesManager;
import root.com.voe.ui.activitis.RootDeviceActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static root.com.voe.TestSupport.freshStart;
import static root.com.voe.TestSupport.pass;
import static root.com.voe.TestSupport.requests;
import static root.com.voe.TestSupport.serve;
import static root.com.voe.TestSupport.startServer;
import static root.com.voe.TestSupport.stopServer;

/**
 * Rewards polled from /get-reward after init, resume and offer clicks.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    private Application app;
    /**
     * One entry per listener call, holding the list of rewards that call delivered.
     */
    private final List<List<BMReward>> rewarded = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        freshStart();
        app = RuntimeEnvironment.getApplication();
        startServer();
        MyOffersManager.setCallbackType(1);
    }

    @After
    public void tearDown() {
        MyOffersManager.setRewardListener(null);
        MyOffersManager.onPause();
        stopServer();
    }

    @Test
    public void pendingRewardReachesListenerOnce() throws Exception {
        serve("rewards.jsonl", "{\"amount\": 25}\n");
        MyOffersManager.setRewardListener(rewarded::add);
        MyOffersManager.init(app, "key", "user");
        // init polls once and onResume polls again, each given 2 s.
        pass(Duration.ofSeconds(2));
        MyOffersManager.onResume(app);
        pass(Duration.ofSeconds(2));

        assertEquals(2, requests("/get-reward").size());
        assertTrue(requests("/get-reward").get(0).endsWith(" app_key=key&device_id=test-device-1&user_id=user"));
        // Two polls but a single listener call, so a pending reward is delivered once only.
        assertEquals(1, rewarded.size());
        assertEquals(25, rewarded.get(0).get(0).amount);
    }

    @Test
    public void rewardsAddUpInTheBalance() throws Exception {
        serve("rewards.jsonl", "{\"amount\": 25}\n{\"amount\": 10}\n");
        // Opening the device screen alone starts polling and credits the coins: 25 + 10 = 35.
        Robolectric.buildActivity(RootDeviceActivity.class).setup();
        pass(Duration.ofSeconds(2));
        assertEquals(35, SharedPreferencesManager.getUserCoins());

        MyOffersManager.onResume(app);
        pass(Duration.ofSeconds(2));
        // The repeated poll leaves the balance at 35, so the same rewards are not credited twice.
        assertEquals(35, SharedPreferencesManager.getUserCoins());
    }

    @Test
    public void clickPollsAtTwoAndThirtySecondsUntilRewarded() throws Exception {
        MyOffersManager.setRewardListener(rewarded::add);
        MyOffersManager.init(app, "key", "user");
        pass(Duration.ofSeconds(2));
        // With wasClick set, onResume is expected to poll at 2 s and again at 30 s. Together with
        // init's poll that makes 3 requests while the list stays empty.
        MyOffersManager.instance.wasClick = true;
        MyOffersManager.onResume(app);
        pass(Duration.ofSeconds(30));
        assertEquals("an empty list keeps the 30 s poll", 3, requests("/get-reward").size());

        serve("rewards.jsonl", "{\"amount\": 5}\n");
        MyOffersManager.instance.wasClick = true;
        MyOffersManager.onResume(app);
        pass(Duration.ofSeconds(2));
        pass(Duration.ofSeconds(28));
        // This time the 2 s poll finds the reward, so the 30 s poll is dropped: 3 + 1 = 4 requests
        // and one listener call.
        assertEquals("a reward cancels the 30 s poll", 4, requests("/get-reward").size());
        assertEquals(1, rewarded.size());
    }

    @Test
    public void pollsNeedListenerUserIdAndCallbackTypeOne() {
        // No listener is set, so no poll.
        MyOffersManager.init(app, "key", "user");
        pass(Duration.ofSeconds(30));

        // A listener is set, but callback type 2 stops polling.
        MyOffersManager.setCallbackType(2);
        MyOffersManager.setRewardListener(rewarded::add);
        MyOffersManager.onResume(app);
        pass(Duration.ofSeconds(30));

        MyOffersManager.setCallbackType(1);
        // The user id is null and ANDROID_ID is cleared too, and with both missing no poll is
        // made.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        MyOffersManager.init(app, "key", null);
        pass(Duration.ofSeconds(30));

        assertEquals(0, requests("/get-reward").size());
    }

    @Test
    public void pauseCancelsPolls() {
        MyOffersManager.setRewardListener(rewarded::add);
        MyOffersManager.init(app, "key", "user");
        // Pausing right after init cancels even the first poll.
        MyOffersManager.onPause();
        pass(Duration.ofSeconds(30));
        assertEquals(0, requests("/get-reward").size());
    }
}
