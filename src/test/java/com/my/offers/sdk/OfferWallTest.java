/*
 * Opens the wall through MyOffersManager with the sample offers, or a changed copy of them, and
 * checks what the user sees and what gets sent. This covers each tab's list, the titles and bottom
 * text, empty and failed loads, row fields and icon loading, the hide control, the details dialog
 * with its earn and copy actions, and hiding an offer. Views are found by their shown text, by
 * resource id, or by the exact Bitmap instance they draw, because much of the wall is built in
 * code.
 */
package com.my.offers.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.offers.sdk.Models.OffersResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OfferWallTest extends SdkTestBase {

    private static Bitmap bitmap(ImageView view) {
        // Throws ClassCastException if the view's drawable isn't a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Finds the first shown ImageView that draws this very Bitmap, or returns null if there is
     * none. This works because ImageManager hands out one cached instance per name.
     */
    private static ImageView shownImage(View root, Bitmap bitmap) {
        List<View> images = new ArrayList<>();
        find(root, ImageView.class, null, images);
        for (View image : images) {
            if (image.isShown() && ((ImageView) image).getDrawable() instanceof BitmapDrawable
                    && bitmap((ImageView) image) == bitmap) {
                return (ImageView) image;
            }
        }
        return null;
    }

    /**
     * Reads a row's TextView by resource id, unlike the base class's lookup by shown text.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the queued main-looper work, such as fragment transactions committed asynchronously
        // and posted load results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wallListsEachTypeInItsTabAndSavesTheCallbackType() throws Exception {
        // Replaces every "callback": 1 in the sample, so the answer carries callback type 2.
        startApiWith("\"callback\": 1", "\"callback\": 2");
        BMOfferWall wall = openWall();

        List<ListView> lists = lists(wall);
        // The sample holds three offers for the first tab and one for the second.
        assertEquals(3, lists.get(0).getAdapter().getCount());
        assertEquals(1, lists.get(1).getAdapter().getCount());
        assertEquals("Watch a trailer", ((OffersResult.OfferItem) lists.get(1).getAdapter().getItem(0)).title);
        View root = wall.getWindow().getDecorView();
        assertNotNull(text(root, "Complete offers to earn coins"));
        // The callback type from the answer is kept in preferences.
        assertEquals(2, PrefManager.getCallback(app));
        assertTrue(lists.get(0).isShown());
        assertFalse(lists.get(1).isShown());

        // Tab switches commit asynchronously, hence the idle before visibility is checked.
        text(root, "Videos").performClick();
        idle();
        assertFalse(lists.get(0).isShown());
        assertTrue(lists.get(1).isShown());
        text(root, "All tasks").performClick();
        idle();
        assertTrue(lists.get(0).isShown());
    }

    @Test
    public void wallNeedsInitFirst() {
        MyOffersManager.init(app, null, "user-1");
        MyOffersManager.showOfferWall();

        // With a null apiKey, showOfferWall starts no activity and logs the error.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag(MyOffersManagerBase.TAG).stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.equals("Wrong parameter: apiKey")));
    }

    @Test
    public void emptyAnswerShowsTheEmptyViewAndRefreshLoadsAgain() throws Exception {
        // Moves the offers out of data: "data": [ {...} ] becomes "data": [], "unused": [ {...} ],
        // so the list is empty.
        startApiWith("\"data\": [", "\"data\": [], \"unused\": [");
        BMOfferWall wall = openWall();
        View root = wall.getWindow().getDecorView();

        assertEquals(0, lists(wall).get(0).getAdapter().getCount());
        assertNotNull(text(root, "Sorry, but we don't have any"));
        // Clicking the refresh image triggers a second /get-offers request.
        shownImage(root, ImageManager.getRefreshBitmap()).performClick();
        idle();

        assertEquals(2, requests("/get-offers").size());
    }

    @Test
    public void failedLoadTellsTheUser() {
        api.failWith = 500;
        openWall();

        assertEquals("Check the Connection and Try Again", ShadowToast.getTextOfLatestToast());
        // A failed load leaves offersResult null.
        assertNull(BMOfferWall.offersResult);
    }

    @Test
    public void rowsShowOfferPriceCurrencyAndTheirIconOnceLoaded() {
        List<ListView> lists = lists(openWall());
        ListView all = lists.get(0);
        // A null convertView makes the adapter build a fresh row.
        View row = all.getAdapter().getView(0, null, all);
        assertEquals("Puzzle Town", text(row, R.id.app_name));
        assertEquals("Install and open the app", text(row, R.id.app_description));
        assertEquals("50", text(row, R.id.cost));
        assertEquals("coins", text(row, R.id.currency_name));
        // The third offer shows GET in place of a number.
        assertEquals("GET", text(all.getAdapter().getView(2, null, all), R.id.cost));
        assertEquals(View.VISIBLE, row.findViewById(R.id.hide_offer).getVisibility());

        // the hidden tab has bound no row yet: its icon shows the placeholder until it loads
        ListView videos = lists.get(1);
        // A 404 on the icon keeps the placeholder. Binding again with no failure loads the icon,
        // and the third binding reuses it, so only two icon requests are made.
        api.failWith = 404;
        View video = videos.getAdapter().getView(0, null, videos);
        idle();
        assertSame(ImageManager.getPlaceholderBitmap(), bitmap(video.findViewById(R.id.offer_icon)));
        api.failWith = 0;
        video = videos.getAdapter().getView(0, null, videos);
        idle();
        Bitmap icon = bitmap(video.findViewById(R.id.offer_icon));
        assertTrue(icon != ImageManager.getPlaceholderBitmap());
        videos.getAdapter().getView(0, null, videos);
        assertEquals(2, requests("/icons/video.png").size());
    }

    @Test
    public void lateIconLandsOnlyOnTheRowStillShowingItsOffer() {
        ListView all = lists(openWall()).get(0);
        OffersResult.OfferItem first = (OffersResult.OfferItem) all.getAdapter().getItem(0);
        // The second offer's icon was already loaded while the wall opened; the first offer's icon
        // is cleared to force a new load.
        Bitmap second = ((OffersResult.OfferItem) all.getAdapter().getItem(1)).loadedIcon;
        assertNotNull(second);
        first.loadedIcon = null;

        View row = all.getAdapter().getView(0, null, all);
        // the row is reused for the next offer before the first one's icon arrives
        all.getAdapter().getView(1, row, all);
        idle();

        // After the load finishes, the reused row still shows the second offer's icon, while the
        // late icon is stored on the first offer.
        assertSame(second, bitmap(row.findViewById(R.id.offer_icon)));
        assertNotNull(first.loadedIcon);
    }

    @Test
    public void hideControlOnlyWhenRejectIsOne() throws Exception {
        // Every "reject": 1 becomes 0, so the first offer has no hide control.
        startApiWith("\"reject\": 1", "\"reject\": 0");
        ListView all = lists(openWall()).get(0);

        View row = all.getAdapter().getView(0, null, all);

        assertEquals(View.GONE, row.findViewById(R.id.hide_offer).getVisibility());
    }

    @Test
    public void tapOpensDetailsAndEarnOpensTheOfferUrl() {
        ListView all = lists(openWall()).get(0);

        // Offer 2 opens its URL directly, without a dialog, while offer 0 opens the details.
        shadowOf(all).performItemClick(2);
        assertEquals("http://offers-api.example/out/103", shadowOf(app).getNextStartedActivity().getDataString());

        shadowOf(all).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View root = dialog.getWindow().getDecorView();
        for (String shown : new String[]{"Puzzle Town", "Example Games", "How to earn"}) {
            assertNotNull(shown, text(root, shown));
        }
        // The HTML list in the description is rendered with a bullet.
        assertTrue(text(root, "Click the link to install").getText().toString().contains("\u2022 Install the app"));
        // Earn opens the click URL with ACTION_VIEW, closes the dialog and sets wasClick, which
        // MyOffersManagerTest shows makes the reward checks repeat.
        text(root, "Earn 50 coins").performClick();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://offers-api.example/click/101", opened.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(MyOffersManager.instance.wasClick);
    }

    @Test
    public void keywordOfferCopiesItsKeywordAndEarnNotifiesThenOpensTheStore() {
        // Registers a launcher activity for the store package, so that the earn action has an app
        // to start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, store);
        ListView all = lists(openWall()).get(0);
        shadowOf(all).performItemClick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View root = dialog.getWindow().getDecorView();

        // Copy puts the keyword on the clipboard and confirms it with a toast.
        text(root, "Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("word hunt puzzle", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied: word hunt puzzle", ShadowToast.getTextOfLatestToast());

        // With a 500 answer, the earn action shows the connection toast and the dialog stays open.
        api.failWith = 500;
        text(root, "Earn 80 coins").performClick();
        idle();
        assertEquals("Check the Connection and Try Again", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // one without a body fails the same way
        api.failBody = "";
        text(root, "Earn 80 coins").performClick();
        idle();
        // Three toasts so far: the copy confirmation, then one for each failed earn.
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(dialog.isShowing());

        api.failWith = 0;
        text(root, "Earn 80 coins").performClick();
        idle();
        // Two failed /keyword/102 requests and one successful one; only the success starts the
        // store package and closes the dialog.
        assertEquals(3, requests("/keyword/102").size());
        assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeControlDismissesTheDetails() {
        ListView all = lists(openWall()).get(0);
        shadowOf(all).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // The close image is found by its cached bitmap.
        shownImage(dialog.getWindow().getDecorView(), ImageManager.getCloseImageBitmap()).performClick();

        assertFalse(dialog.isShowing());
    }

    @Test
    public void hideDialogRemovesTheOfferFromBothTabsAndCancelLeavesIt() {
        BMOfferWall wall = openWall();
        ListView all = lists(wall).get(0);
        View row = all.getAdapter().getView(0, null, all);

        row.findViewById(R.id.hide_offer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Why do you want to remove Puzzle Town", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // Cancel closes the dialog without starting the send service or changing the list.
        dialog.findViewById(R.id.cancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(3, all.getAdapter().getCount());

        row.findViewById(R.id.hide_offer).performClick();
        // Remove queues an /offer/disable request, which is sent once the service runs. The first
        // tab drops from three offers to two, and the second keeps its one.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        runStartedServices();
        idle();

        assertEquals(Collections.singletonList("/offer/disable app_key=key-1&device_id=device-1&offer_id=101"),
                requests("/offer/disable"));
        assertEquals(2, all.getAdapter().getCount());
        assertEquals(1, lists(wall).get(1).getAdapter().getCount());
    }
}
