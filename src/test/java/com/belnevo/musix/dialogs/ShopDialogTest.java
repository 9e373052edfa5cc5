/*
 * Opens the shop through the buy button after the trial has ended and checks that it cannot be
 * cancelled and that its second button replaces it with the trial-end dialog. The test and the app
 * share state through MainActivity's static fields: encodedExpiry, backgroundLoader and
 * fragmentManager.
 */
package com.belnevo.musix.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.preference.TopButtonsPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shop, opened by the settings' and the menu's buy button (TopButtonsPreference.onBuyClicked).
 */
@RunWith(RobolectricTestRunner.class)
public class ShopDialogTest {

    @After
    public void tearDown() {
        // JUnit does not reset static fields between tests, so the expiry is cleared here to keep
        // the ended trial from reaching later tests.
        MainActivity.encodedExpiry = "";
    }

    @Test
    public void afterTheTrialTheShopClosesOnlyIntoTheTrialEndDialog() {
        DialogHost host = new DialogHost();
        // The trial ended (the expiry is a past time), and the store has not answered.
        MainActivity.encodedExpiry = Base64.encodeToString("1000".getBytes(), Base64.DEFAULT);
        MainActivity.backgroundLoader = null;

        TopButtonsPreference.onBuyClicked();
        DialogHost.settle();
        ItemListDialog shop = (ItemListDialog) MainActivity.fragmentManager.findFragmentByTag("tag_item_list_dialog");
        // A non-cancelable dialog ignores back and outside taps, so the button is the only way out
        // of the shop.
        assertFalse(shop.isCancelable());

        host.view("tag_item_list_dialog", "button2").performClick();
        DialogHost.settle();
        assertTrue(MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog") instanceof EndDialog);
        // The two checks together show that the end dialog replaced the shop rather than opening
        // on top of it.
        assertTrue(MainActivity.fragmentManager.findFragmentByTag("tag_item_list_dialog") == null);
    }
}
