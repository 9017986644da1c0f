/*
 * Each getter names one image file and goes through decode, which reads it as a class-path
 * resource beside this class and keeps the Bitmap in a static map, so later calls return the same
 * instance.
 */
package com.my.offers.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's images, decoded once each from the image files shipped beside this class.
 */
public class ImageManager {

    /**
     * Shared by all callers and touched only inside the synchronized decode.
     */
    private static final Map<String, Bitmap> decoded = new HashMap<>();

    public static Bitmap getCloseImageBitmap() {
        return decode("close.png");
    }

    public static Bitmap getRefreshBitmap() {
        return decode("refresh.png");
    }

    public static Bitmap getButtonCreditBitmap() {
        return decode("button_credit.png");
    }

    public static Bitmap getCoinsBackBitmap() {
        return decode("coins_back.png");
    }

    public static Bitmap getPlaceholderBitmap() {
        return decode("placeholder.png");
    }

    /**
     * Synchronized on the class, so two threads can't decode or store the same file at once. A
     * null from decodeStream is stored but looks like a miss, so that file is decoded again on the
     * next call.
     */
    private static synchronized Bitmap decode(String name) {
        Bitmap bitmap = decoded.get(name);
        if (bitmap != null) {
            return bitmap;
        }
        InputStream input = ImageManager.class.getResourceAsStream(name);
        try {
            bitmap = BitmapFactory.decodeStream(input);
            decoded.put(name, bitmap);
            return bitmap;
        } finally {
            try {
                // Closed whether or not decoding threw; a failing close is only printed.
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
