/*
 * Plays one session of a host game against a local OffersApiServer to show the SDK working end to
 * end, printing what the wall shows instead of asserting. Plain HTTP from the SDK goes to the
 * server through the JVM proxy properties, and AsyncTask background work runs inline. SendService
 * intents are run by hand, so apart from the server the session stays on the test thread. The
 * order is init and onResume, sending what they queued, opening the wall from the intent that
 * showOfferWall started, and printing its tabs. Game time then passes before onPause and the
 * server stop.
 */
package com.my.offers.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.offers.sdk.BMOfferWall;
import com.my.offers.sdk.MyOffersManager;
import com.my.offers.sdk.R;
import com.my.offers.sdk.SendService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import offersapi.OffersApiServer;

/**
 * The game's part, played under Robolectric against the offers API stand-in:
 * mvn test -Dtest=GameExample [-Doffers=path/to/offers.json]
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        // The offers file comes from the offers system property, else stubs/offers.json; the
        // server answers /get-offers with its bytes.
        OffersApiServer api = new OffersApiServer(Paths.get(System.getProperty("offers", "stubs/offers.json")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start() binds a free loopback port, and because the server routes by path alone, any
        // host the SDK names reaches it.
        System.setProperty("http.proxyPort", String.valueOf(api.start()));
        // Background work of the SDK's AsyncTasks runs in line, as soon as it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        MyOffersManager.setDebug(true);
        MyOffersManager.init(game, "example-key", "player-1");
        MyOffersManager.onResume(game);
        runStartedServices(game);

        MyOffersManager.showOfferWall();
        // Robolectric only records started activities, so the wall is built here from the intent
        // that showOfferWall sent.
        Intent wallIntent = shadowOf(game.getApplication()).getNextStartedActivity();
        BMOfferWall wall = Robolectric.buildActivity(BMOfferWall.class, wallIntent).setup().get();
        // Runs the main-thread work queued so far, so that what the wall posted has run before its
        // tabs are printed.
        shadowOf(Looper.getMainLooper()).idle();
        printTabs(wall);

        // The reward check is due 2 s after init and onResume: let 3 s of the game's time pass.
        for (int i = 0; i < 30; i++) {
            // The real sleep gives the server thread time to answer, while idleFor moves the
            // paused main looper's clock, which does not advance on its own; 30 steps of 100 ms
            // make the 3 s.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        MyOffersManager.onPause();
        api.stop();
    }

    /**
     * Drains the started services one at a time, running each intent through SendService on this
     * thread; a service started while one is handled is picked up by the same loop.
     */
    private static void runStartedServices(Activity game) {
        Intent intent;
        while ((intent = shadowOf(game.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(SendService.class, intent).create().handleIntent();
        }
    }

    private static void printTabs(BMOfferWall wall) {
        List<ListView> tabs = new ArrayList<>();
        findLists(wall.getWindow().getDecorView(), tabs);
        // Titles pair with lists in the order findLists finds them, so the first list is taken as
        // the all-offers tab and the second as the extra one; a third list would index past this
        // array.
        String[] titles = {BMOfferWall.offersResult.all_task_title, BMOfferWall.offersResult.extra_task_title};
        for (int t = 0; t < tabs.size(); t++) {
            ListAdapter adapter = tabs.get(t).getAdapter();
            System.out.println("Tab \"" + titles[t] + "\": " + adapter.getCount() + " offers");
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, tabs.get(t));
                System.out.println("  " + text(row, R.id.app_name) + " | " + text(row, R.id.app_description)
                        + " | " + text(row, R.id.cost) + " " + text(row, R.id.currency_name));
            }
        }
    }

    /**
     * Collects ListViews depth-first in view order; a ListView's own children are not searched,
     * because it matches the first branch.
     */
    private static void findLists(View view, List<ListView> lists) {
        if (view instanceof ListView) {
            lists.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /**
     * Assumes the row has a TextView with this id; otherwise findViewById gives null and the call
     * throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
