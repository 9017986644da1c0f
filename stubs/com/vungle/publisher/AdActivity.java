package com.vungle.publisher;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Vungle SDK's full-screen ad, an ad service that can't be had here. It plays a
 * completed view through the listeners that were set and closes, so the screen that started it
 * pauses and resumes around the ad.
 */
public class AdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VunglePub.getInstance().play();
        finish();
    }
}
