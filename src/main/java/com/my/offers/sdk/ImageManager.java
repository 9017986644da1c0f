package com.my.offers.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's images, decoded from the image files shipped beside this class.
 */
public class ImageManager {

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

    private static Bitmap decode(String name) {
        InputStream input = ImageManager.class.getResourceAsStream(name);
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
