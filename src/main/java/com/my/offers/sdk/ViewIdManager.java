/*
 * Hands out ids from View.generateViewId, so each call returns a different id.
 */
package com.my.offers.sdk;

import android.view.View;

/**
 * Ids for the views that the SDK builds in code.
 */
public class ViewIdManager {

    /**
     * An id that no other view uses, aapt's ids included.
     */
    public static int getNewId() {
        return View.generateViewId();
    }
}
