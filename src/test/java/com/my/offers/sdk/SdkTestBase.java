/*
 * Sets up a fresh world before each test and tears it down afterwards. The world is a local offers
 * API server loaded from a JSON file, with proxy properties that point the SDK's HTTP at it,
 * AsyncTasks run inline, a fixed ANDROID_ID, System.out captured and the SDK's statics reset.
 * Helpers filter recorded requests by path, read the lines printed for the game, run queued send
 * services, advance the paused main looper and find views by type or shown text.
 */
package com.my.offers.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import offersapi.OffersApiServer;

/**
 * Joins the SDK as the game and Android do: the offers API stand-in on loopback reached through
 * the proxy setting, the services Android would start run by Robolectric, and what reaches the
 * Unity stand-in read from its output. The SDK's statics outlive a test, so each test starts clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected Application app;
    protected OffersApiServer api;
    /**
     * Holds the captured System.out; unityMessages reads the game's lines from it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;

    @Before
    public void startSdkWorld() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with the sample offers; startApiWith swaps in a changed copy.
        startApi(Paths.get("stubs/offers.json"));
        // Runs each AsyncTask's background work on the calling thread, so loads need no waiting on
        // other threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The tests expect this value as the device_id and as the fallback user id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        systemOut = System.out;
        // Autoflush is on, so each printed line reaches the buffer at once.
        System.setOut(new PrintStream(out, true));
        // The SDK's statics keep their values from earlier tests, so each one is reset here.
        SendService.isRun = false;
        MyOffersManagerBase.setDebug(false);
        MyOffersManager.instance.wasClick = false;
        BMOfferWall.offersResult = null;
        BMOfferWall.hidedApps.clear();
    }

    @After
    public void stopSdkWorld() {
        // Cancels pending reward checks so that none fires during the next test.
        MyOffersManager.onPause();
        // whatever a test left queued is sent now, so the next test starts with an empty queue
        Robolectric.buildIntentService(SendService.class, new Intent()).create().handleIntent();
        System.setOut(systemOut);
        api.stop();
    }

    protected void startApi(Path offersFile) throws IOException {
        // Stops the previous server, so startApiWith never leaves two running.
        if (api != null) {
            api.stop();
        }
        api = new OffersApiServer(offersFile);
        // The SDK's plain HTTP requests go through this proxy, which is the local server on the
        // port that start returns.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.start()));
    }

    /** The sample offers file with one text replaced, for the cases the sample doesn't hold. */
    protected void startApiWith(String sample, String replacement) throws IOException {
        Path file = Files.createTempFile("offers", ".json");
        // String.replace changes every occurrence, not only the first.
        Files.writeString(file, Files.readString(Paths.get("stubs/offers.json")).replace(sample, replacement));
        startApi(file);
    }

    protected List<String> requests(String path) {
        List<String> found = new ArrayList<>();
        for (String request : api.requests) {
            // Entries read "path params"; requiring the space keeps "/init" from matching a longer
            // path such as "/init-x".
            if (request.startsWith(path + " ")) {
                found.add(request);
            }
        }
        return found;
    }

    protected List<String> unityMessages() {
        List<String> found = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("Unity <- ")) {
                found.add(line.substring("Unity <- ".length()));
            }
        }
        return found;
    }

    protected void runStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, and any service started while one
        // is being handled is picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(SendService.class, intent).create().handleIntent();
        }
    }

    protected void advance(long millis) {
        // Moves the paused looper's clock forward, running every message that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** For the work MyOffersManager.onResume does on a thread of its own. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 20 ms apart (about two seconds), idling the main looper between
        // checks; the final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected BMOfferWall openWall() {
        MyOffersManager.init(app, "key-1", "user-1");
        // Runs the services that init started, so the /init request is sent before the wall opens.
        runStartedServices();
        MyOffersManager.showOfferWall();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup drives the activity through create, start and resume; the idle then delivers the
        // loader's result and the fragment transactions.
        BMOfferWall wall = Robolectric.buildActivity(BMOfferWall.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return wall;
    }

    /** The two tabs' lists, type 1 first. */
    protected static List<ListView> lists(BMOfferWall wall) {
        List<View> found = new ArrayList<>();
        // With no text filter, hidden lists are collected too, in tree order, so the list of the
        // first-added fragment comes first.
        find(wall.getWindow().getDecorView(), ListView.class, null, found);
        List<ListView> lists = new ArrayList<>();
        for (View view : found) {
            lists.add((ListView) view);
        }
        return lists;
    }

    /** The first shown TextView (or Button) whose text starts with the given one. */
    protected static TextView text(View root, String start) {
        List<View> found = new ArrayList<>();
        find(root, TextView.class, start, found);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    /**
     * Walks depth-first, parents before children. With a text filter, a view must be shown and is
     * cast to TextView, so the type must be TextView or a subclass.
     */
    protected static void find(View view, Class<?> type, String textStart, List<View> found) {
        if (type.isInstance(view) && (textStart == null
                || (view.isShown() && ((TextView) view).getText().toString().startsWith(textStart)))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, textStart, found);
            }
        }
    }
}
