/*
 * Unity build of the manager: one shared instance, reward checks gated on a live context, callback
 * equal to 1 and a user id, with rewards forwarded to Unity.
 */
package com.my.offers.sdk;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MyOffersManager extends MyOffersManagerBase {

    protected static MyOffersManager instance = new MyOffersManager();

    protected MyOffersManager() {}

    @Override
    protected void checkRewards() {
        if (wrContext != null && wrContext.get() != null && callback == 1 && userId != null) {
            super.checkRewards();
        }
    }

    @Override
    void sendReward(String jsonRewards) {
        Log.d(TAG, "UNITY");
        UnityPlayer.UnitySendMessage("MyOfferSDK", "onReward", "{\"rewards\":" + jsonRewards + "}");
    }
}
