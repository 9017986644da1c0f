/*
 * The public fields carry the JSON key names, snake case included, so Gson fills them by name
 * without annotations; OfferItem holds one offer of the data list.
 */
package com.my.offers.sdk.Models;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The /get-offers answer, filled by Gson.
 */
public class OffersResult {
    public int mode;
    public List<OfferItem> data;
    public String currency;
    public int callback;
    public String bottom_text;
    public String all_task_title;
    public String extra_task_title;

    /**
     * loadedIcon is transient, which Gson skips, so it is never read from JSON and stays null
     * until code sets it.
     */
    public static class OfferItem {
        public String title;
        public String description;
        public int price;
        public String icon;
        public String package_name;
        public int type;
        public String url;
        public String developer_name;
        public String task_title;
        public String task_description;
        public String key_word;
        /**
         * The downloaded icon, kept in memory only.
         */
        public transient Bitmap loadedIcon;
    }
}
