/*
 * Holds the SDK state in statics: api key, user id, a weak reference to the context, and the debug
 * flag. init sets this state, queues an INIT request and any saved events with SendService, and
 * starts that service by intent. Reward polling runs on the handler: messages 1 and 2 each start a
 * RequestCallback on the thread pool. Its answer reaches sendReward on the main thread. onPause
 * cancels queued polls, and onResume swaps the context and checks again.
 */
package com.my.offers.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MyOffersManagerBase {

    private static String apiKey;
    static String userId;
    static String TAG = "MyOffers";

    /**
     * The subclass polls for rewards only while this is 1; setCallbackType changes it.
     */
    static int callback = 1;

    final static String ServiceAction = "send_service_start";
    /**
     * A weak reference, so get() returns null once the context is collected; showOfferWall and the
     * subclass's checkRewards test for that.
     */
    static WeakReference<Context> wrContext;
    private static boolean isDebug;

    /**
     * When true, the next checkRewards schedules two polls and resets it.
     */
    boolean wasClick = false;

    protected MyOffersManagerBase() {
    }

    /**
     * Both message codes start the same rewards request. They stay separate so each delayed poll
     * can be cancelled on its own. Any other code is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1 || msg.what == 2) {
                new RequestCallback().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    public static String getApiKey() {
        return apiKey;
    }

    public static WeakReference<Context> getContextRef() {
        return wrContext;
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * Keeps the application context, not the context passed in. A null or empty user id is
     * replaced by the device's ANDROID_ID.
     */
    public static void init(Context context, String apiKey, String userId) {
        Log.d(TAG, "init");
        MyOffersManagerBase.apiKey = apiKey;
        MyOffersManagerBase.userId = userId;
        wrContext = new WeakReference<>(context.getApplicationContext());
        if (userId == null || userId.isEmpty()) {
            MyOffersManagerBase.userId = Settings.Secure.getString(getContextRef().get().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Map<String, String> params = new HashMap<>();
        // The timestamp is in whole seconds, for example 12345678 ms becomes "12345".
        params.put("timestamp", "" + System.currentTimeMillis() / 1000);
        SendService.addAction(new BaseModel(BaseModel.RequestType.INIT, params));

        // The service is started only if it is not already running. The INIT action is queued
        // either way.
        if (!SendService.isRun) {
            Intent intentSendService = new Intent(ServiceAction);
            intentSendService.setPackage(context.getPackageName());
            context.startService(intentSendService);
        }

        DBHelper helper = new DBHelper(context);
        // getEvents deletes every stored row as it reads them, so each saved event is queued once
        // here. When any exist, the service is started again without the isRun check.
        List<BaseModel> models = helper.getEvents();
        if (models != null && models.size() > 0) {
            SendService.addAction(models);
            Intent intentSendService = new Intent(ServiceAction);
            intentSendService.setPackage(context.getPackageName());
            context.startService(intentSendService);
        }
        // The call goes through the instance, so the subclass's conditions decide whether polling
        // starts.
        MyOffersManager.instance.checkRewards();
    }

    public static boolean isDebug() {
        return isDebug;
    }

    /**
     * Removes only queued polls. A request already in flight still finishes and still calls
     * sendReward.
     */
    public static void onPause() {
        MyOffersManager.instance.handler.removeMessages(1);
        MyOffersManager.instance.handler.removeMessages(2);
    }

    public static void onResume(Context context) {
        // Unlike init, stores the given context as it is, not its application context.
        wrContext = new WeakReference<>(context);
        MyOffersManager.instance.checkRewards();
    }

    protected static synchronized void setCallbackType(int type) {
        MyOffersManagerBase.callback = type;
    }

    public static void setDebug(Boolean debug) {
        isDebug = debug;
    }

    /**
     * Needs both init (for the api key) and a live context. FLAG_ACTIVITY_NEW_TASK is set because
     * the stored context may not be an activity.
     */
    public static void showOfferWall() {
        if (apiKey != null) {
            if (wrContext != null && wrContext.get() != null) {
                Intent intent = new Intent(wrContext.get(), BMOfferWall.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                wrContext.get().startActivity(intent);
            } else {
                Log.e(TAG, "Context is missing");
            }
        } else {
            Log.e(TAG, "Wrong parameter: apiKey");
        }
    }

    /**
     * Outside the click case, the pending message 1 is dropped before a new one is queued, so
     * calls at 0 s and at 1 s give a single request at 3 s. A queued message 2 is not touched
     * there.
     */
    protected void checkRewards() {
        if (wasClick) {
            wasClick = false;
            // first request after 2 seconds
            handler.sendEmptyMessageDelayed(1, 2000);

            // second request after 30 seconds
            handler.sendEmptyMessageDelayed(2, 30000);
        } else {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 2000);
        }
    }

    /**
     * The base version only logs; the subclass override parses the answer and passes it to the
     * listener.
     */
    void sendReward(String rewardJson) {
        Log.d(TAG, "BASE");
    }

    /**
     * POSTs app_key, device_id and user_id to the REWARDS path and returns the body only on a 200
     * answer; any other status, or any caught exception, returns null. An exception occurs, for
     * example, when the weak context is gone or the user id is null.
     */
    class RequestCallback extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String responseString = null;
            try {
                String androidId = Settings.Secure.getString(MyOffersManagerBase.getContextRef().get().getContentResolver(), Settings.Secure.ANDROID_ID);

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(BuildConfig.BASE_URL + BaseModel.RequestType.REWARDS.getLink()).openConnection();
                urlConnection.setReadTimeout(10000 /*milliseconds*/);
                urlConnection.setConnectTimeout(15000 /*milliseconds*/);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                String data = "app_key" + "=" + URLEncoder.encode(MyOffersManagerBase.getApiKey(), "UTF-8");
                data += "&device_id" + "=" + URLEncoder.encode(androidId, "UTF-8");
                data += "&user_id" + "=" + URLEncoder.encode(MyOffersManagerBase.getUserId(), "UTF-8");

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
                StringBuilder sb = new StringBuilder();
                // A non-200 answer is logged and responseString stays null, so no reward is
                // delivered.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // An answer below 400, such as 204, has no error stream.
                    if (urlConnection.getErrorStream() != null) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(urlConnection.getErrorStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();
                    }
                    Log.e(MyOffersManagerBase.TAG, sb.toString());
                } else {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    responseString = sb.toString();
                }
                urlConnection.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (MyOffersManagerBase.isDebug())
                Log.e(MyOffersManagerBase.TAG, BaseModel.RequestType.REWARDS.getLink() + " answer: " +
                        responseString);
            return responseString;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            // Runs on the main thread. The call resolves to the subclass override, since the
            // handler that starts this task belongs to the MyOffersManager instance.
            if (string != null) {
                sendReward(string);
            }
        }
    }

}
