/*
 * Schedules alarms that broadcast to this receiver, which on each broadcast calls
 * MyOffersManager.onResume with its context. setAlarm arms one wall-clock alarm; setRepeatAlarm
 * first cancels the alarm for the same action, then arms a repeating one whose first firing and
 * period both equal the delay.
 */
package com.my.offers.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TaskCheckReceiver extends BroadcastReceiver {
    private final String TAG = "TaskCheckReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        MyOffersManager.onResume(context);
    }

    public static void setAlarm(Context context, int delayInMilliseconds) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intenttoreceive = new Intent(context, TaskCheckReceiver.class);
        // Same component, action and request code 0 each call, so a new one-shot alarm replaces
        // the previous one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intenttoreceive, 0);
        // RTC counts wall-clock time and does not wake the device; a delay of 60000 fires about a
        // minute from now.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delayInMilliseconds, pendingIntent);
    }

    public static void setRepeatAlarm(Context context, String action, int delayInMilliseconds) {
        // Cancels by an equal PendingIntent, so only the alarm for this action string is removed.
        stopAlarm(context, action);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intenttoreceive = new Intent(context, TaskCheckReceiver.class);
        intenttoreceive.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intenttoreceive, 0);
        // With a delay of 300000 the first broadcast comes after five minutes, then every five
        // minutes.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delayInMilliseconds, delayInMilliseconds, pendingIntent);
    }

    private static void stopAlarm(Context context, String action) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intenttoreceive = new Intent(context, TaskCheckReceiver.class);
        intenttoreceive.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intenttoreceive, 0);
        am.cancel(pendingIntent);
    }
}
