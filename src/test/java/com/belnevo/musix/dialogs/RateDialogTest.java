package com.belnevo.musix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.belnevo.musix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rating, opened by the settings' rate button (playerController.showRateDialog(false, true)): a
 * low rating asks for a mail, and a too short mail asks for confirmation first.
 */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    private DialogHost host;

    private void rateTwoStarsAndWrite(String body) {
        ((RatingBar) host.view("tag_rate_dialog", "rating_bar")).setRating(2);
        host.view("tag_rate_dialog", "button2").performClick();
        ((EditText) host.view("tag_rate_dialog", "et_mail_body")).setText(body);
        host.view("tag_rate_dialog", "button2").performClick();
        DialogHost.settle();
    }

    @Test
    public void aShortComplaintIsConfirmedBeforeItIsSent() {
        host = new DialogHost();
        host.controller.showRateDialog(false, true);
        DialogHost.settle();
        rateTwoStarsAndWrite("bad");

        // The rate dialog gives way to the confirmation.
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_rate_dialog"));
        assertTrue(MainActivity.fragmentManager.findFragmentByTag("tag_confirm_dialog") != null);

        // "Back" brings the rate dialog again with the stars and the text kept.
        host.view("tag_confirm_dialog", "button2").performClick();
        DialogHost.settle();
        assertEquals(2, (int) ((RatingBar) host.view("tag_rate_dialog", "rating_bar")).getRating());
        assertEquals("bad", ((EditText) host.view("tag_rate_dialog", "et_mail_body")).getText().toString());

        // "Send" closes it and thanks the user.
        host.view("tag_rate_dialog", "button2").performClick();
        DialogHost.settle();
        host.view("tag_confirm_dialog", "button1").performClick();
        DialogHost.settle();
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_rate_dialog"));
        assertTrue(MainActivity.fragmentManager.findFragmentByTag("tag_thanks_rate_dialog") instanceof ThanksDialog);
        // A longer complaint is mailed at once, with the rating in the subject.
        host.controller.showRateDialog(false, true);
        DialogHost.settle();
        rateTwoStarsAndWrite("Tracks skip after a call");
        Intent mail = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(Rating 2)"));
    }
}
