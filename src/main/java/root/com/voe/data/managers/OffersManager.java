/*
 * Sets up several offer-wall and video-ad SDKs under one stable user id and turns their reward
 * callbacks into coin credits stored through SharedPreferencesManager. The constructor runs every
 * SDK's setup. Tapjoy and Fyber failures are scheduled again on a delayed handler. The static
 * accessors make sure a single instance exists, then hand out the SDK objects or the prepared
 * Fyber intent for the UI to show.
 */
package root.com.voe.data.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.my.offers.sdk.IRewardsListener;
import com.my.offers.sdk.Models.BMReward;
import com.my.offers.sdk.MyOffersManager;
import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.Hashtable;
import java.util.List;

import root.com.voe.utils.Utils;

public class OffersManager{

    private static OffersManager instance = null;
    private static final String TAG = "OffersManager";
    private final VunglePub vunglePub = VunglePub.getInstance();
    private Activity activity;
    private TJPlacement tjPlacement;
    private Supersonic superSonicAgent;
    private Intent fyberIntent;
    private String userId;

    /**
     * Message codes for retryHandler. Each one selects which setup step to run again when the
     * delay expires.
     */
    private static final int RETRY_TAPJOY_CONNECT = 1;
    private static final int RETRY_TAPJOY_REQUEST = 2;
    private static final int RETRY_FYBER = 3;
    /**
     * 30000 ms, so a failed step is tried again 30 seconds later, and again each time it fails.
     */
    private static final long RETRY_DELAY = 30000;

    /**
     * Runs a failed Tapjoy connect or request, or a Fyber request, again after RETRY_DELAY, so an
     * SDK that fails, as it does on a device without network, is not asked again at once.
     */
    private final Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RETRY_TAPJOY_CONNECT) {
                initTapjoy();
            } else if (msg.what == RETRY_TAPJOY_REQUEST) {
                requestTJ();
            } else if (msg.what == RETRY_FYBER) {
                initFyber();
            }
        }
    };


    /**
     * Only the first call builds the instance. Its activity is kept for every SDK call, and
     * activities passed later are ignored.
     */
    public static OffersManager init(Activity context) {
        if (instance == null) {
            instance = new OffersManager(context);
        }
        return instance;
    }

    /**
     * The static accessors below create the instance on first use. Any of them can therefore start
     * every SDK, not only the one it returns.
     */
    public static VunglePub getVunglePub(Activity activity) {
        if (instance == null) {
            init(activity);
        }
        return instance.getVunglePub();
    }

    public static Supersonic getSuperSonicAgent(Activity activity){
        if (instance == null) {
            init(activity);
        }
        return instance.getSuperSonicAgent();
    }

    public static TJPlacement getTjPlacement(Activity activity){
        if (instance == null) {
            init(activity);
        }
        return instance.getTjPlacement();
    }

    public static void checkFyberRewards(Activity activity){
        if (instance == null) {
            init(activity);
        }
        instance.checkFyberRewards();
    }


    public static Intent getFyberIntent(Activity activity){
        if (instance == null) {
            init(activity);
        }
        return instance.getFyberIntent();
    }


    /**
     * The user id is made once and persisted, so every SDK reports the same user across launches.
     * The setup order matters: the id must be saved before initFitBee, which reads it back from
     * preferences instead of using the field.
     */
    public OffersManager(Activity activity) {
        this.activity = activity;
        userId = SharedPreferencesManager.loadUUID();
        // loadUUID returns an empty string when nothing is stored yet, so this branch runs only on
        // first use.
        if (userId.isEmpty()) {
            userId = Utils.getUUID(activity);
            SharedPreferencesManager.saveUUID(activity,userId);
        }
        initVungle();
        initSuperSonic();
        initTapjoy();
        initFyber();
        initFitBee();
    }

    private void initFitBee(){
        MyOffersManager.setDebug(true);
        MyOffersManager.setRewardListener(new IRewardsListener() {
            @Override
            public void onRewarded(List<BMReward> rewards) {
                // Sums every reward in the batch into one credit. For amounts 5 and 10, 15 coins
                // are added. An empty list adds 0.
                int amount = 0;
                for (BMReward r : rewards) {
                    amount += r.amount;
                }
                SharedPreferencesManager.putUserCoins(amount);
            }
        });
        String deviceId = SharedPreferencesManager.loadUUID();

        MyOffersManager.init(activity, ConstantManager.FITBEE, deviceId);
    }

    private void initVungle(){
        vunglePub.init(activity, ConstantManager.VUNGLE_APP_ID);
        vunglePub.setEventListeners(new EventListener() {
            @Override
            public void onAdStart() {

            }

            @Override
            public void onAdUnavailable(String reason) {

            }

            @Override
            public void onAdEnd(boolean wasCallToActionClicked) {

            }

            @Override
            public void onAdPlayableChanged(boolean isAdPlayable) {

            }

            @Override
            public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
                if(isCompletedView){
                    // Only completed views pay, a fixed 3 coins each. Skipped or partial views
                    // give nothing.
                    SharedPreferencesManager.putUserCoins(3);
                }
            }
        });

    }

    private void initSuperSonic(){
        superSonicAgent = SupersonicFactory.getInstance();

        // Client-side callbacks are switched on before initOfferwall, so credits are reported to
        // this listener on the device.
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);

        superSonicAgent.initOfferwall(activity, ConstantManager.SUPERSONIC_KEY, userId);
        // Credits are requested once right after init and again in onOfferwallInitSuccess. The
        // listener is attached only after this first request.
        superSonicAgent.getOfferwallCredits();

        superSonicAgent.setOfferwallListener(new OfferwallListener() {

            // the method is called when the initialization has finished successfully
            @Override
            public void onOfferwallInitSuccess() {

                // start fetching offerwall credits
                superSonicAgent.getOfferwallCredits();

            }

            // the method is called when the initialization failed with an error or offerwall is not available
            @Override
            public void onOfferwallInitFail(SupersonicError supersonicError) {

            }

            // the method is called when the Offerwall opens
            @Override
            public void onOfferwallOpened() {

            }

            // the method is called when the Offerwall fails to show
            @Override
            public void onOfferwallShowFail(SupersonicError supersonicError) {

            }

            // the method is called each time a number of credits are added
            @Override
            public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {

                // non-zero credits are added whatever the total flag, and reported as given
                if(credits!=0){
                    SharedPreferencesManager.putUserCoins(credits);
                }
                // Returning true tells the SDK the credit was taken, even when credits was 0 and
                // nothing was stored.
                return true;
            }

            // the method is called when the call to the server for offerwall credits failed
            @Override
            public void onGetOfferwallCreditsFail(SupersonicError supersonicError) {
                Log.d("SuperSonic", "onGetOfferwallCreditsFail ");
            }

            // the method is called when the Offerwall is closed
            @Override
            public void onOfferwallClosed() {
                Log.d("SuperSonic", "onGetOfferwallCreditsFail ");
            }
        });

    }


    private void initTapjoy(){
        //Set connect flags
        Hashtable<String, Object> connectFlags = new Hashtable<>();
        // The user id flag ties Tapjoy rewards to the same id the other SDKs use.
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "false");
        connectFlags.put("TJC_OPTION_USER_ID", userId);

        Tapjoy.setDebugEnabled(true);

        Tapjoy.connect(activity.getApplicationContext(), ConstantManager.TAP_JOY_SDK, connectFlags,
                new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {

                        // The earned-currency listener is only installed after a successful
                        // connect and does not credit coins.
                        Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
                            @Override
                            public void onEarnedCurrency(String currencyName, int amount) {
                            }
                        });
                        // A placement can only be requested after connect succeeds, so the first
                        // request is started from here.
                        requestTJ();
                    }

                    @Override
                    public void onConnectFailure() {
                        // A failed connect repeats initTapjoy in full after the delay, rebuilding
                        // the flags each time.
                        retryHandler.sendEmptyMessageDelayed(RETRY_TAPJOY_CONNECT, RETRY_DELAY);
                    }
                });
    }

    /**
     * Starts Fyber and at once asks for an offer wall. Any failure reruns this whole method after
     * the delay, the start call included.
     */
    private void initFyber(){
        Fyber.with(ConstantManager.FYBER_APP_ID, activity)
                .withSecurityToken(ConstantManager.FYBER_SECURITY_TOKEN)
                .withUserId(userId)
                .start();
        OfferWallRequester.create(new RequestCallback() {
            @Override
            public void onAdAvailable(Intent intent) {
                // The ready intent is kept for getFyberIntent. Until this runs, that getter
                // returns null.
                fyberIntent = intent;
            }

            @Override
            public void onAdNotAvailable(AdFormat adFormat) {
                retryHandler.sendEmptyMessageDelayed(RETRY_FYBER, RETRY_DELAY);
            }

            @Override
            public void onRequestError(RequestError requestError) {
                retryHandler.sendEmptyMessageDelayed(RETRY_FYBER, RETRY_DELAY);
            }
        }).request(activity);
    }

    private void requestTJ(){
        // Each call builds a new placement and replaces the field. Callers of getTjPlacement may
        // get null before the first request, and a stale object after a later one.
        tjPlacement = new TJPlacement(activity.getApplicationContext(), "Offerwall", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
                // A request can succeed yet hold no content. That case is retried after the delay,
                // like a failure.
                if (!tjPlacement.isContentAvailable()) {
                    retryHandler.sendEmptyMessageDelayed(RETRY_TAPJOY_REQUEST, RETRY_DELAY);
                }
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                retryHandler.sendEmptyMessageDelayed(RETRY_TAPJOY_REQUEST, RETRY_DELAY);
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                Log.d("TAG", "onContentReady");
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {

            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                // After the offer wall is closed, a new placement is requested so that fresh
                // content is ready for the next open.
                requestTJ();
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {

            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {

            }
        });
        tjPlacement.requestContent();
    }


    public VunglePub getVunglePub() {
        return vunglePub;
    }

    public Supersonic getSuperSonicAgent() {
        return superSonicAgent;
    }

    public TJPlacement getTjPlacement() {
        return tjPlacement;
    }

    public Intent getFyberIntent() {
        return fyberIntent;
    }

    /**
     * Asks Fyber for coins earned since the last check and adds that delta. Error callbacks leave
     * the balance as it is.
     */
    public void checkFyberRewards(){
        VirtualCurrencyRequester.create(new VirtualCurrencyCallback() {
            @Override
            public void onRequestError(RequestError error) {

            }

            @Override
            public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
                // The cast drops any fractional part, so a delta of 2.7 credits 2 coins.
                int deltaOfCoins = (int)virtualCurrencyResponse.getDeltaOfCoins();
                if(deltaOfCoins!=0){
                    SharedPreferencesManager.putUserCoins(deltaOfCoins);
                }
            }

            @Override
            public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {

            }
        }).request(activity);
    }

}
