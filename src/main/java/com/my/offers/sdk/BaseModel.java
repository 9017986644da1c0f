/*
 * Models one request to the offers server: its type, plus either a ready URL-encoded form body or
 * a raw key/value map that is encoded on the first send. trySend builds the body from the map
 * through RequestType.getParams when needed, then POSTs it to BuildConfig.BASE_URL plus the type's
 * path and reports whether the request counts as handled. save passes the path and the body to
 * DBHelper.saveEvent, and DBHelper.getEvents later rebuilds models from the stored path and body.
 * Each RequestType constant owns a path and a builder that joins fixed device and app fields with
 * the caller's extra pairs.
 */
package com.my.offers.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.my.offers.sdk.Utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class BaseModel {

    /**
     * Encoded form body. The string constructor sets it; for a model built from a map it stays
     * null until trySend fills it.
     */
    private String requestParams;
    private RequestType requestType;
    /**
     * Extra fields for a model built from a map; null when the model was built from a ready body
     * string.
     */
    private Map<String, String> rawParams;

    public BaseModel(RequestType requestType, String requestParams) {
        this.requestType = requestType;
        this.requestParams = requestParams;
    }

    public BaseModel(RequestType requestType, Map<String, String> params) {
        this.requestType = requestType;
        this.rawParams = params;
    }

    /**
     * Stores the body as it is now, so a model built from a map and never passed to trySend is
     * saved with a null body. saveEvent does nothing when db is null.
     */
    public void save(SQLiteDatabase db) {
        DBHelper.saveEvent(db, requestType.getLink(), requestParams);
    }

    /**
     * Returns true only when a response came back with 200 or 400. It returns false when the
     * device is offline, when another status arrives, or when an I/O error is caught, so the
     * caller can keep or save the model for a later attempt.
     */
    public boolean trySend(Context context) {
        boolean ok = false;
        // The body is built before the online check, so a model that fails offline already carries
        // its body when it is saved.
        if (this.requestParams == null) {
            this.requestParams = requestType.getParams(context, rawParams);
        }
        if (Utils.isOnline(context)) {
            String response = null;
            try {
                if (MyOffersManager.isDebug())
                    Log.d(MyOffersManager.TAG, "request: " + BuildConfig.BASE_URL + requestType.getLink() + ", Params: " + this.requestParams);
                // The path of the type is appended to the base URL, for example the base plus
                // "/track" for INSTALL.
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(BuildConfig.BASE_URL + requestType.getLink()).openConnection();
                urlConnection.setReadTimeout(10000 /*milliseconds*/);
                urlConnection.setConnectTimeout(15000 /*milliseconds*/);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // Opening the output stream starts the request, so every connection setting above
                // must be made first; the body goes out as UTF-8 text.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(this.requestParams);
                writer.flush();
                writer.close();
                os.close();
                // Builds the log text, for example "code: 200, text: {...}". It stays null if an
                // exception is thrown before the status is read.
                response = "code: " + urlConnection.getResponseCode() + ", text: ";
                // On 200 the whole body is read and its lines are joined with no separator; the
                // text is used only for logging.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }

                    in.close();
                    response += sb.toString();
                    ok = true;
                } else {
                    StringBuilder sb = new StringBuilder();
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
                    response += sb.toString();
                    Log.e(MyOffersManager.TAG, response);
                    // a 400 answer counts as handled, so the request is not retried
                    ok = urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST;
                }
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (MyOffersManager.isDebug())
                Log.d(MyOffersManager.TAG, requestType.getLink() + " answer: " + response);
        }
        return ok;
    }

    /**
     * The path of each constant is the URL suffix, the key stored in the events table, and the
     * value that getRequestTypeBylink matches on.
     */
    public enum RequestType {
        INIT("/init"),
        OFFERWALL("/get-offers"),
        REWARDS("/get-reward"),
        INSTALL("/track");

        String link;

        RequestType(String link) {
            this.link = link;
        }

        /**
         * A linear scan over the constants. An unknown path such as "/x", or a null one, returns
         * null, because equals(null) is false.
         */
        public static RequestType getRequestTypeBylink(String request) {
            RequestType desiredType = null;
            for (RequestType requestType : RequestType.values()) {
                if (requestType.getLink().equals(request)) {
                    desiredType = requestType;
                    break;
                }
            }
            return desiredType;
        }

        public String getLink() {
            return link;
        }


        /**
         * The first field has no leading "&" and every later one has. Each field sits in its own
         * try, so a field that throws is dropped and the rest stay. For example, a null api key
         * makes URLEncoder.encode throw, and the body then starts with "&package_name=".
         */
        private String getInitParams(Context context, Map<String, String> params) {
            StringBuilder builder = new StringBuilder();

            try {
                builder.append("app_key" + "=" + URLEncoder.encode(MyOffersManager.getApiKey(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //noinspection ConstantConditions
                builder.append("&package_name" + "=" + URLEncoder.encode(context.getPackageName(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //noinspection ConstantConditions
                builder.append("&device_id" + "=" + URLEncoder.encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Fixed values, URL-encoded like the other fields.
                builder.append("&device_type" + "=" + URLEncoder.encode("3", "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                builder.append("&platform" + "=" + URLEncoder.encode("1", "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // user_id is sent only when the manager holds one; init fills it with ANDROID_ID when
            // the caller passes none.
            try {
                //noinspection ConstantConditions
                if (MyOffersManager.getUserId() != null)
                    builder.append("&user_id" + "=" + URLEncoder.encode(MyOffersManager.getUserId(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                builder.append("&device_manufacturer" + "=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                builder.append("&device_model" + "=" + URLEncoder.encode(Build.MODEL, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // "Android" and the release string are joined with no space, so release "13"
                // becomes "Android13".
                builder.append("&device_os" + "=" + URLEncoder.encode("Android" + Build.VERSION.RELEASE, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                builder.append("&sdk_version" + "=" + URLEncoder.encode(BuildConfig.SDK_VERSION, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // If the package lookup throws, the exception is caught and app_version is left
                // out.
                builder.append("&app_version" + "=" + URLEncoder.encode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Extra pairs follow the fixed fields in the map's iteration order. Keys go in
            // unencoded and values are encoded. Only UnsupportedEncodingException is caught here,
            // so any other exception from encoding a value leaves the method.
            try {
                if (params != null && !params.isEmpty()) {
                    for (String key : params.keySet()) {
                        builder.append("&" + key + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return builder.toString();
        }

        /**
         * Sends app_key, device_id, package_name, the optional user_id, then the extra pairs,
         * under the same scheme of one try per field.
         */
        private String getOfferwallParams(Context context, Map<String, String> params) {
            StringBuilder builder = new StringBuilder();

            try {
                builder.append("app_key" + "=" + URLEncoder.encode(MyOffersManager.getApiKey(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //noinspection ConstantConditions
                builder.append("&device_id" + "=" + URLEncoder.encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                builder.append("&package_name" + "=" + URLEncoder.encode(context.getPackageName(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //noinspection ConstantConditions
                if (MyOffersManager.getUserId() != null)
                    builder.append("&user_id" + "=" + URLEncoder.encode(MyOffersManager.getUserId(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (params != null && !params.isEmpty()) {
                    for (String key : params.keySet()) {
                        builder.append("&" + key + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return builder.toString();
        }

        /**
         * Same scheme as the builders above, without package_name: app_key, device_id, the
         * optional user_id, then the extra pairs.
         */
        private String getRewardsParams(Context context, Map<String, String> params) {
            StringBuilder builder = new StringBuilder();

            try {
                builder.append("app_key" + "=" + URLEncoder.encode(MyOffersManager.getApiKey(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //noinspection ConstantConditions
                builder.append("&device_id" + "=" + URLEncoder.encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //noinspection ConstantConditions
                if (MyOffersManager.getUserId() != null)
                    builder.append("&user_id" + "=" + URLEncoder.encode(MyOffersManager.getUserId(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (params != null && !params.isEmpty()) {
                    for (String key : params.keySet()) {
                        builder.append("&" + key + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return builder.toString();
        }

        /**
         * The body starts with package_name and has no app_key; device_id and the extra pairs
         * follow.
         */
        private String getInstallParams(Context context, Map<String, String> params) {
            StringBuilder builder = new StringBuilder();

            try {
                builder.append("package_name" + "=" + URLEncoder.encode(context.getPackageName(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //noinspection ConstantConditions
                builder.append("&device_id" + "=" + URLEncoder.encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (params != null && !params.isEmpty()) {

                    for (String key : params.keySet()) {
                        builder.append("&" + key + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return builder.toString();
        }

        /**
         * Picks the builder by comparing this constant's path with each known path. Each of the
         * four constants matches exactly one branch, so the result is null only if a builder
         * returns null.
         */
        public String getParams(Context context, Map<String, String> params) {
            String requestParams = null;
            if (INIT.getLink().equals(link)) {
                requestParams = getInitParams(context, params);
            } else if (OFFERWALL.getLink().equals(link)) {
                requestParams = getOfferwallParams(context, params);
            } else if (REWARDS.getLink().equals(link)) {
                requestParams = getRewardsParams(context, params);
            } else if (INSTALL.getLink().equals(link)) {
                requestParams = getInstallParams(context, params);
            }
            if (MyOffersManager.isDebug())
                Log.d(MyOffersManager.TAG, "PARAMS: " + requestParams);
            return requestParams;
        }
    }

}
