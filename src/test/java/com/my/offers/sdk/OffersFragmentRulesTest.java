/*
 * Checks OffersFragment's rules without opening the wall: which offer types each fragment type
 * accepts, and how replaceTags with MyTagHandler renders list HTML as text.
 */
package com.my.offers.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Html;

import com.my.offers.sdk.OffersFragment.OffersTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OffersFragmentRulesTest {

    @Test
    public void eachOfferTypeFitsItsFragmentAndAnUnknownOneNone() {
        // Types 1, 2, 3, 10, 20 and 21 go to fragment 1 only and type 4 to fragment 2 only; an
        // unknown type maps to NONE, which fits neither.
        for (int type : new int[]{1, 2, 3, 10, 20, 21}) {
            assertTrue(OffersTypes.get(type).isFitToFragment(1));
            assertFalse(OffersTypes.get(type).isFitToFragment(2));
        }
        assertTrue(OffersTypes.get(4).isFitToFragment(2));
        assertFalse(OffersTypes.get(4).isFitToFragment(1));
        assertEquals(OffersTypes.NONE, OffersTypes.get(99));
        assertFalse(OffersTypes.NONE.isFitToFragment(1) || OffersTypes.NONE.isFitToFragment(2));
    }

    @Test
    public void listTagsBecomeBulletsAndNumbersAndTheWordsStay() {
        // Unordered items become bullets, with later ones indented by a tab; ordered items become
        // tab-indented numbers.
        assertEquals("Click the link to install\n\n\u2022 Install the app\n\t\u2022 Open it",
                fromHtml("<p>Click the link to install</p><ul><li>Install the app</li><li>Open it</li></ul>"));
        assertEquals("\t1. Copy the keyword\n\t2. Search for it", fromHtml("<ol><li>Copy the keyword</li><li>Search for it</li></ol>"));
    }

    private static String fromHtml(String description) {
        // MyTagHandler is an inner class, so it needs an OffersFragment instance; no image getter
        // is given.
        return Html.fromHtml(OffersFragment.replaceTags(description), null, new OffersFragment().new MyTagHandler()).toString();
    }
}
