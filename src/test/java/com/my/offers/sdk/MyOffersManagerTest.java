/*
 * Drives MyOffersManager as a game would and checks its reward cycle. Init reads the callback type
 * from preferences, queues an /init request and starts the send service. A /get-reward check runs
 * 2 seconds after init or resume when a user id exists and the callback type allows it, and a
 * reward reaches the game as an output line. After a click the check repeats at 30 seconds, and
 * onPause cancels any pending check.
 */
package com.my.offers.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

public class MyOffersManagerTest extends SdkTestBase {

    @Test
    public void initLoadsCallbackTypeQueuesInitAndStartsSendService() {
        PrefManager.setCallback(app, 2);

        MyOffersManager.init(app, "key-1", "user-1");

        assertEquals(2, MyOffersManagerBase.callback);
        // The intent is peeked rather than taken, so runStartedServices still finds and runs it.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(MyOffersManagerBase.ServiceAction, started.getAction());
        assertEquals(app.getPackageName(), started.getPackage());
        // The /init request is checked only after the service has run, because running it is what
        // sends the request.
        runStartedServices();
        String init = requests("/init").get(0);
        // Device model and timestamp are matched by prefix only, because their values vary.
        for (String param : new String[]{"app_key=key-1", "package_name=" + app.getPackageName(), "device_id=device-1",
                "user_id=user-1", "device_model=", "device_os=Android", "sdk_version=200", "app_version=1.0", "timestamp="}) {
            assertTrue(param + " in " + init, init.contains(param));
        }
    }

    @Test
    public void initWithoutUserFallsBackToAndroidId() {
        // An empty user id and a null one both fall back to the ANDROID_ID set up in SdkTestBase.
        MyOffersManager.init(app, "key-1", "");
        assertEquals("device-1", MyOffersManagerBase.getUserId());

        MyOffersManager.init(app, "key-1", null);
        assertEquals("device-1", MyOffersManagerBase.getUserId());
    }

    @Test
    public void creditedRewardReachesTheGameTwoSecondsAfterResume() throws Exception {
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();
        // Completes an offer for this package so that the following /get-reward has a reward to
        // report.
        assertTrue(new BaseModel(BaseModel.RequestType.COMPLETE,
                Collections.singletonMap("package_name", "com.example.puzzletown")).trySend(app));
        // Cancels the check scheduled by init, which leaves only the one that onResume schedules.
        MyOffersManager.onPause();

        MyOffersManager.onResume(app);
        // onResume schedules from its own thread, so the test waits until message 1 is queued
        // before moving the clock.
        waitFor(() -> MyOffersManager.instance.handler.hasMessages(1));
        // At 1900 ms nothing has arrived; 100 ms more reaches the 2000 ms delay and the reward is
        // delivered.
        advance(1900);
        assertTrue(unityMessages().isEmpty());
        advance(100);

        assertEquals(Collections.singletonList(
                "MyOfferSDK.onReward({\"rewards\":[{\"amount\":50,\"currency\":\"coins\",\"text\":\"For Puzzle Town\"}]})"),
                unityMessages());
        assertTrue(requests("/get-reward").get(0).contains("user_id=user-1"));
    }

    @Test
    public void errorAnswerSendsNothingToTheGame() {
        MyOffersManager.init(app, "key-1", "user-1");
        // Makes the API answer with status 500.
        api.failWith = 500;

        advance(2000);

        assertEquals(1, requests("/get-reward").size());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void noRewardCheckWithOtherCallbackTypeOrWithoutUser() {
        PrefManager.setCallback(app, 2);
        MyOffersManager.init(app, "key-1", "user-1");
        advance(3000);

        PrefManager.setCallback(app, 1);
        // With no ANDROID_ID and a null user id there is no user, so callback type 1 alone sends
        // nothing.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        MyOffersManager.init(app, "key-1", null);
        advance(3000);

        assertTrue(requests("/get-reward").isEmpty());
    }

    @Test
    public void afterAClickRewardsAreCheckedAgainAtThirtySeconds() {
        MyOffersManager.init(app, "key-1", "user-1");
        advance(2000);
        MyOffersManager.instance.wasClick = true;
        MyOffersManager.instance.checkRewards();

        // Init's check fired at 2000 ms. checkRewards, called at 2000 ms, adds one at 4000 ms,
        // which makes two. A third follows at 32000 ms, 30 seconds after the click.
        advance(2000);
        assertEquals(2, requests("/get-reward").size());
        advance(28000);
        assertEquals(3, requests("/get-reward").size());
    }

    @Test
    public void onPauseCancelsPendingChecks() {
        MyOffersManager.init(app, "key-1", "user-1");
        MyOffersManager.instance.wasClick = true;
        MyOffersManager.instance.checkRewards();

        MyOffersManager.onPause();
        // 31 seconds is past the 30-second mark, yet nothing is sent.
        advance(31000);

        assertTrue(requests("/get-reward").isEmpty());
    }

    @Test
    public void debugLogsRequestsParamsAndAnswers() {
        MyOffersManager.setDebug(true);
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();
        advance(2000);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MyOffersManagerBase.TAG);
        assertTrue(logged(logs, Log.DEBUG, "PARAMS: app_key=key-1"));
        assertTrue(logged(logs, Log.DEBUG, "request: " + BuildConfig.BASE_URL + "/init, Params: app_key=key-1"));
        assertTrue(logged(logs, Log.DEBUG, "/init answer: code: 200, text: ok"));
        // The empty /get-reward answer is logged at error level.
        assertTrue(logged(logs, Log.ERROR, "/get-reward answer: []"));
    }

    /**
     * True if any log item has the given level and its message starts with the given text.
     */
    private static boolean logged(List<ShadowLog.LogItem> logs, int type, String start) {
        for (ShadowLog.LogItem item : logs) {
            if (item.type == type && item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
