/*
 * Tests the check that turns imported install offers into completions. Choosing an offer in the
 * wall stores an InstallAppTask and schedules an alarm. When the check runs, a task whose package
 * is now installed is reported once to /offer/complete and removed, a task older than
 * EXPIRED_TIME_TASK is removed unreported, and any other task stays. The last test checks that
 * setting the repeating alarm again replaces it and leaves the one-shot alarm alone.
 */
package com.my.offers.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.my.offers.sdk.Models.InstallAppTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

public class TaskCheckTest extends SdkTestBase {

    /**
     * Registers the package with Robolectric's package manager so that the SDK sees it as
     * installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void installOfAnImportedOfferIsReportedWhenTheAlarmFires() throws Exception {
        ListView all = lists(openWall()).get(0);
        shadowOf(all).performItemClick(1);
        text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Earn 80 coins").performClick();

        assertEquals(1, new DBHelper(app).getTasks().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Due CHECK_DELAY after the click; the 1000 ms slack covers the time between scheduling
        // and this read.
        assertEquals(System.currentTimeMillis() + OffersFragment.CHECK_DELAY, alarm.triggerAtTime, 1000);

        install("com.example.wordhunt");
        alarms().fireAlarm(alarm);
        // Firing the alarm does not run the service itself, so this waits until handling the alarm
        // has started one and then runs it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices();

        assertEquals(Collections.singletonList("/offer/complete device_id=device-1&package_name=com.example.wordhunt"),
                requests("/offer/complete"));
        assertTrue(new DBHelper(app).getTasks().isEmpty());
    }

    @Test
    public void installedTaskCompletesExpiredIsDroppedOtherStays() {
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();
        DBHelper db = new DBHelper(app);
        long now = System.currentTimeMillis();
        db.addTask(new InstallAppTask("com.example.installed", now));
        // 1 ms past expiry and not installed, so it is dropped without a completion.
        db.addTask(new InstallAppTask("com.example.expired", now - MyOffersManagerBase.EXPIRED_TIME_TASK - 1));
        // 60 s short of expiry and not installed, so it is the only task kept.
        InstallAppTask waiting = new InstallAppTask("com.example.waiting", now - MyOffersManagerBase.EXPIRED_TIME_TASK + 60000);
        db.addTask(waiting);
        install("com.example.installed");

        MyOffersManager.instance.checkImportedTasks();
        runStartedServices();

        List<String> completes = requests("/offer/complete");
        assertEquals(1, completes.size());
        assertTrue(completes.get(0).endsWith("package_name=com.example.installed"));
        assertEquals(Collections.singletonList(waiting), db.getTasks());
    }

    @Test
    public void repeatAlarmReplacesItsEarlierOneAndLeavesTheOneShot() {
        TaskCheckReceiver.setAlarm(app, 1000);
        TaskCheckReceiver.setRepeatAlarm(app, "check", 60000);
        TaskCheckReceiver.setRepeatAlarm(app, "check", 60000);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // One one-shot plus one repeating alarm: the second setRepeatAlarm with the same name
        // replaced the first instead of adding a third.
        assertEquals(2, scheduled.size());
        assertEquals(60000, scheduled.get(1).interval);
    }
}
