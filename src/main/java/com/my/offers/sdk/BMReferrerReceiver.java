/*
 * Logs each received broadcast in readable form, then turns on debug mode, queues an INSTALL
 * request with no extra data and starts this app's service by action so the request gets sent.
 */
package com.my.offers.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class BMReferrerReceiver extends BroadcastReceiver {
    /**
     * Formats the action, the data string and each extra as key=value; a null intent gives an
     * empty string.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return "";
        }

        StringBuilder bundleString = new StringBuilder();
        bundleString.append("action: ");
        bundleString.append(intent.getAction());
        bundleString.append(" data: ");
        bundleString.append(intent.getDataString());
        bundleString.append(" extras: ");
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                bundleString.append(key + "=" + intent.getExtras().get(key) + " ");
            }
        }
        return bundleString.toString();
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        try {
            // decode throws IllegalArgumentException on a malformed percent sequence in the text;
            // only this log line is skipped.
            Log.d(MyOffersManager.TAG, "BMReferrerReceiver: " + URLDecoder.decode(intentToString(intent), "utf-8"));
	} catch (UnsupportedEncodingException | IllegalArgumentException e) {
		e.printStackTrace();
	}
        MyOffersManager.setDebug(true);
        SendService.addAction(new BaseModel(BaseModel.RequestType.INSTALL, (Map) null));
        Intent startIntent = new Intent(MyOffersManager.ServiceAction);
        // Setting the package keeps the action-based service intent within this app.
        startIntent.setPackage(context.getPackageName());
        context.startService(startIntent);
    }
}
