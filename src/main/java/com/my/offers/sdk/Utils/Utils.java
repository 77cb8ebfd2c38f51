/*
 * Stateless helpers for views and the system: a touch listener that dims a pressed control,
 * network and installed-package checks, and dp-to-pixel conversion.
 */
package com.my.offers.sdk.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class Utils {

    /**
     * Dims a control while the finger is down. It returns false, so the touch goes on to the
     * view and its click still fires.
     */
    public static final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.6f);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1f);
            }
            return false;
        }
    };

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isInstalledApp(Context context, String packageName) {
        try {
            // Flags 0 asks only for basic package info; a missing package throws, which means not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int dpToPx(int dp, DisplayMetrics metrics) {
        // Rounds to the nearest pixel: 12 dp at density 1.33 is 15.96, which gives 16 px.
        return Math.round(dp * metrics.density);
    }
}
