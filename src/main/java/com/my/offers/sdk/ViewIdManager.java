package com.my.offers.sdk;

import android.view.View;

/**
 * Ids for the views that OffersFragment builds in code, so they can be laid out relative to each
 * other. The platform hands out ids that never meet aapt's 0x7f... ones.
 */
public class ViewIdManager {

    public static int getNewId() {
        // View.generateViewId exists from API 17 on and gives a fresh id on each call.
        return View.generateViewId();
    }
}
