/*
 * Decodes named PNG resources that sit next to this class and caches each Bitmap in a static map,
 * so repeated calls for one name return the same instance.
 */
package com.my.offers.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The wall's own art: PNGs shipped beside this class, each decoded once and kept.
 */
public class ImageManager {

    private static final Map<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * Synchronized on the class, so concurrent first calls for a name decode it once. A name that
     * fails to decode is stored as null, which the check treats as absent, so the next call tries
     * again.
     */
    private static synchronized Bitmap get(String name) {
        Bitmap bitmap = bitmaps.get(name);
        if (bitmap == null) {
            try (InputStream input = ImageManager.class.getResourceAsStream(name)) {
                bitmap = BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bitmaps.put(name, bitmap);
        }
        return bitmap;
    }

    /** An offer's icon until its own has loaded. */
    public static Bitmap getPlaceholderBitmap() {
        return get("placeholder.png");
    }

    public static Bitmap getCloseImageBitmap() {
        return get("close.png");
    }

    public static Bitmap getCoinsBackBitmap() {
        return get("coins_back.png");
    }

    public static Bitmap getRefreshBitmap() {
        return get("refresh.png");
    }

    public static Bitmap getButtonCreditBitmap() {
        return get("button_credit.png");
    }
}
