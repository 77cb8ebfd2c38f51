package com.my.offers.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;

public class SendServiceTest extends SdkTestBase {

    // J2
    @Test
    public void failedRequestIsSavedAndTheNextInitSendsItAgain() {
        api.failWith = 500;
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();
        String failed = requests("/init").get(0);

        api.failWith = 0;
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();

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
    }

    @Test
    public void offlineRequestIsSavedUnsent() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();

        assertTrue(api.requests.isEmpty());
        assertEquals(1, new DBHelper(app).getEvents().size());
    }
}
