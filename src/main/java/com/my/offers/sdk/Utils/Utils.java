/*
 * Static helpers for converting between dp and pixels, telling the screen size class and checking
 * network state, plus a shared touch listener that dims a view while it is pressed.
 */
package com.my.offers.sdk.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Набор утилит для работы с SDK
 */
public class Utils {
	private static final String TAG = "Utils";
	/**
	 * Uses the system display metrics rather than a context's, and truncates the result: at
	 * density 1.5, both 45 px and 46 px give 30.
	 */
	public static int pxToDp(int px) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		return (int) (px / displayMetrics.density);
	}

	/**
	 * Same density multiplication as TypedValue.applyDimension, using the metrics the caller
	 * passes in.
	 */
	public static int dpToPx(float dp, DisplayMetrics metrics) {
		return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, metrics );
	}

	/**
	 * Truncates rather than rounds: 3 dp at density 1.5 is 4.5 and comes back as 4.
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		return (int) (dp * displayMetrics.density);
	}

	public static boolean isTablet(Context context) {
		// Masks out the size bits of screenLayout. Only LARGE and XLARGE count as a tablet; SMALL,
		// NORMAL and UNDEFINED do not.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	public static boolean isWiFi(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo.State wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

		// A Wi-Fi link that is still connecting already counts as Wi-Fi.
		return wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING;
	}
	/**
	 * Returns false for a null context, for no active network, and for any exception from the
	 * connectivity query. Each call logs the result at debug level.
	 */
	public static boolean isOnline(Context context) {
		boolean ret = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			try {
				ret = cm.getActiveNetworkInfo() != null
						&& cm.getActiveNetworkInfo().isConnectedOrConnecting();
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		Log.d(TAG, "isOnline: " + ret);

		return ret;
	}

	/**
	 * Returning false leaves the event unconsumed, so the view's own click handling still runs and
	 * only the alpha changes. ACTION_OUTSIDE and ACTION_CANCEL also restore full opacity, so the
	 * view does not stay dimmed when a press ends without ACTION_UP.
	 */
	public static View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setAlpha(0.8f);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
				view.setAlpha(1.0f);
			}
			return false;
		}
	};
}
