/*
 * Checks how the SDK's send path handles server answers and failures. Each test triggers a request
 * with MyOffersManager.init, runs the services that init started, and then reads what the API
 * received and what DBHelper still holds as events. A 500 answer keeps the request for the next
 * init, and a 400 answer ends it with or without a body. A pass that can't open its database sends
 * nothing but loses nothing, and with no active network the request is stored unsent.
 */
package com.my.offers.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;

import org.junit.Test;

public class SendServiceTest extends SdkTestBase {

    @Test
    public void failedRequestIsSavedAndTheNextInitSendsItAgain() {
        api.failWith = 500;
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();
        String failed = requests("/init").get(0);

        api.failWith = 0;
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();

        // Three requests: the first init's failed one, then the second init's own request plus the
        // stored one sent again.
        assertEquals(3, requests("/init").size());
        assertTrue(requests("/init").contains(failed));
        assertTrue(new DBHelper(app).getEvents().isEmpty());
    }

    @Test
    public void badRequestAnswerEndsTheRequest() {
        api.failWith = 400;
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();

        assertEquals(1, requests("/init").size());
        assertTrue(new DBHelper(app).getEvents().isEmpty());

        // one without a body ends it too
        api.failBody = "";
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();
        // failWith is still 400, so only the missing body differs; the count grows by one, the new
        // request alone, and nothing is stored.
        assertEquals(2, requests("/init").size());
        assertTrue(new DBHelper(app).getEvents().isEmpty());
    }

    @Test
    public void aPassThatFailsLeavesItsRequestsForTheNextStart() {
        MyOffersManager.init(app, "key-1", "user-1");
        // a database of a later version, which this one can't open
        app.deleteDatabase("caa_events");
        // SQLiteOpenHelper's default onDowngrade throws, so the service's pass fails before
        // anything is sent.
        new SQLiteOpenHelper(app, "caa_events", null, 3) {
            @Override
            public void onCreate(SQLiteDatabase database) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase().close();
        runStartedServices();
        assertTrue(api.requests.isEmpty());

        app.deleteDatabase("caa_events");
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();
        // Two requests: the second init's own one and the one that the failed pass left behind.
        assertEquals(2, requests("/init").size());
    }

    @Test
    public void offlineRequestIsSavedUnsent() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the device is made to look offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();

        assertTrue(api.requests.isEmpty());
        assertEquals(1, new DBHelper(app).getEvents().size());
    }
}
