/*
 * Stores the callback type as an int in the app's private "settings" preferences. setCallback
 * writes with apply, which returns before the value reaches disk. getCallback returns 1 when no
 * value has been stored.
 */
package com.my.offers.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    private static final String BASE_NAME = "settings";
    private static final String CALLBACK = "callback";

    public PrefManager() {
    }

    public static void setCallback(Context context, int callback){
        SharedPreferences sharedPref = context.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt(CALLBACK, callback);
        edit.apply();
    }

    public static int getCallback(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getInt(CALLBACK, 1);
    }
}
