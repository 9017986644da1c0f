/*
 * Robolectric tests for the start route from MainActivity to RootDeviceActivity, its device and
 * coin texts, the five offer buttons and Rate us. Several tests use TestSupport.getField to pull
 * the listener or callback the screen handed to an offer library. They then call it directly to
 * simulate a credit and check both the balance in SharedPreferencesManager and the coins_txt
 * label.
 */
package root.com.voe;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.my.offers.sdk.BMOfferWall;
import com.my.offers.sdk.MyOffersManager;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import com.vungle.publisher.AdActivity;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import root.com.voe.data.managers.ConstantManager;
import root.com.voe.data.managers.OffersManager;
import root.com.voe.data.managers.SharedPreferencesManager;
import root.com.voe.ui.activitis.MainActivity;
import root.com.voe.ui.activitis.RootDeviceActivity;
import root.com.voe.utils.ApplicationRootAndroidPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static root.com.voe.TestSupport.freshStart;
import static root.com.voe.TestSupport.getField;
import static root.com.voe.TestSupport.setField;

/**
 * The start, the device screen and its offer and Rate us buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    private Application app;

    @Before
    public void setUp() {
        freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    private RootDeviceActivity openScreen() {
        // setup takes the activity through create, start, resume and visible in one call.
        return Robolectric.buildActivity(RootDeviceActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Package-private so RootingAndReminderTest can reuse it. Idling the main looper runs work the
     * click posted before the caller asserts.
     */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensDeviceScreen() {
        // Set before the screen is created, because its texts are read from these values.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Acme X1");
        ShadowBuild.setVersionRelease("15");
        SharedPreferencesManager.putUserCoins(120);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertSame(app, ApplicationRootAndroidPhone.getContext());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        tap(main, R.id.root_device_main_btn);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RootDeviceActivity.class.getName(), opened.getComponent().getClassName());

        RootDeviceActivity screen = Robolectric.buildActivity(RootDeviceActivity.class, opened).setup().get();
        assertEquals("Acme", text(screen, R.id.brand_txt));
        // The model "Acme X1" is shown without the manufacturer prefix.
        assertEquals("X1", text(screen, R.id.model_txt));
        assertEquals("15", text(screen, R.id.android_version_txt));
        assertEquals("Coins: 120", text(screen, R.id.coins_txt));
        assertEquals(screen.getResources().getColor(R.color.status_bar), screen.getWindow().getStatusBarColor());
        assertEquals(ConstantManager.FITBEE, MyOffersManager.getApiKey());
        // Creating the screen is also expected to start a service with this action.
        assertEquals("send_service_start", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void offlineButtonsOnlyToast() {
        RootDeviceActivity screen = openScreen();
        // Network info is removed after the screen is open, so only the button taps see the device
        // as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int[] buttons = {R.id.tap_joy_btn, R.id.supersonic_btn, R.id.vungle_btn, R.id.fit_bee_btn, R.id.fyber_btn, R.id.rate_us_btn};
        for (int button : buttons) {
            tap(screen, button);
        }
        // Each button gives one toast and nothing else: no activity starts and no coins are added.
        assertEquals(buttons.length, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.internet_state), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, SharedPreferencesManager.getUserCoins());
    }

    @Test
    public void tapjoyShowsPlacementAndCreditsEarnedCurrency() {
        RootDeviceActivity screen = openScreen();
        TJPlacement shown = OffersManager.getTjPlacement(screen);
        tap(screen, R.id.tap_joy_btn);
        // Tapping the button is expected to leave a different placement object in OffersManager
        // than the one it showed.
        assertNotSame("dismissing the content requests a new placement", shown, OffersManager.getTjPlacement(screen));

        // The static listener the screen registered with Tapjoy; calling it with 40 credits the
        // coins and refreshes the label.
        TJEarnedCurrencyListener earned = getField(Tapjoy.class, null, "earnedCurrencyListener");
        earned.onEarnedCurrency("coins", 40);
        assertEquals(40, SharedPreferencesManager.getUserCoins());
        assertEquals("Coins: 40", text(screen, R.id.coins_txt));
    }

    @Test
    public void supersonicCreditsEachNonZeroCredit() {
        RootDeviceActivity screen = openScreen();
        tap(screen, R.id.supersonic_btn);
        Supersonic supersonic = SupersonicFactory.getInstance();
        OfferwallListener listener = getField(Supersonic.class, supersonic, "listener");

        // Arguments are credits, total and a flag, and each call adds its credits argument: 10 + 7
        // = 17. A call with 0 credits leaves the balance at 17, and every call returns true.
        assertTrue(listener.onOfferwallAdCredited(10, 10, true));
        assertTrue(listener.onOfferwallAdCredited(7, 17, false));
        assertTrue(listener.onOfferwallAdCredited(0, 17, false));
        assertEquals(17, SharedPreferencesManager.getUserCoins());
    }

    @Test
    public void vungleCompletedViewAddsThreeCoins() {
        ActivityController<RootDeviceActivity> screen = Robolectric.buildActivity(RootDeviceActivity.class).setup();
        tap(screen.get(), R.id.vungle_btn);
        Intent ad = shadowOf(app).getNextStartedActivity();
        // The screen is paused while the ad activity runs and finishes, and the credit of 3 shows
        // up on resume.
        screen.pause();
        assertTrue(Robolectric.buildActivity(AdActivity.class, ad).setup().get().isFinishing());
        screen.resume();
        assertEquals(3, SharedPreferencesManager.getUserCoins());
        assertEquals("Coins: 3", text(screen.get(), R.id.coins_txt));

        EventListener[] listeners = getField(VunglePub.class, VunglePub.getInstance(), "listeners");
        // A later view reported as not completed (4000 of 15000 ms) adds nothing.
        listeners[0].onVideoView(false, 4000, 15000);
        assertEquals(3, SharedPreferencesManager.getUserCoins());
    }

    @Test
    public void offlineStartRetriesTapjoyAndFyberLater() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RootDeviceActivity screen = openScreen();
        assertNull(OffersManager.getTjPlacement(screen));
        assertNull(OffersManager.getFyberIntent(screen));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // After the network returns, 30 s of main looper time is enough for both offer sources to
        // be set up on a retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotNull(OffersManager.getTjPlacement(screen));
        assertNotNull(OffersManager.getFyberIntent(screen));
    }

    @Test
    public void ownOfferWallOpens() {
        tap(openScreen(), R.id.fit_bee_btn);
        assertEquals(BMOfferWall.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fyberResultAddsNonZeroDelta() {
        RootDeviceActivity screen = openScreen();
        tap(screen, R.id.fyber_btn);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The screen launches the intent OffersManager cached for Fyber, using
        // OFFERWALL_FYBER_REQUEST_CODE.
        assertEquals(RootDeviceActivity.OFFERWALL_FYBER_REQUEST_CODE, started.requestCode);
        assertSame(OffersManager.getFyberIntent(screen), started.intent);

        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The activity result alone credits nothing.
        assertEquals(0, SharedPreferencesManager.getUserCoins());
        VirtualCurrencyCallback check = getField(VirtualCurrencyRequester.class, null, "callback");
        // Coins come from the virtual currency callback, here with a delta of 25.
        check.onSuccess(new VirtualCurrencyResponse(25));
        assertEquals(25, SharedPreferencesManager.getUserCoins());

        // With the cached intent cleared, the button toasts the offline message even though the
        // device is online.
        setField(OffersManager.class, OffersManager.init(screen), "fyberIntent", null);
        tap(screen, R.id.fyber_btn);
        assertEquals(app.getString(R.string.internet_state), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateUsOpensStoreElseItsWebPage() {
        RootDeviceActivity screen = openScreen();
        tap(screen, R.id.rate_us_btn);
        // Rate us first tries the store's market url.
        assertEquals("market://details?id=root.com.voe", shadowOf(app).getNextStartedActivity().getDataString());

        // From here startActivity fails for intents no activity can resolve, so the market url
        // fails. The browser registered for http then receives the web page instead.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        tap(screen, R.id.rate_us_btn);
        String page = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(page, page.startsWith("http://") && page.endsWith("/store/apps/details?id=root.com.voe"));
    }
}
