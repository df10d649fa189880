/*
 * Checks the biography section. After startup over wifi its contact buttons appear, its text is
 * loaded into a WebView, and a contact button starts an intent with a URI.
 * UIService.showActionDialog then shows an AchievementDialog, refuses a second dialog while the
 * first is open, and after it is dismissed no achievement flag is left on the screen's intent. A
 * second test sets the biography image to null and checks that the screen still shows its text.
 * Sections are added through GalleryTestSupport, and @After resets the backend.
 */
package com.zentetix.miacore.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AchievementDialog;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The biography section (text, contact buttons) and an award shown by the UI service over it. */
@RunWith(RobolectricTestRunner.class)
public class BiographyJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void biographyShownThenAchievementDialog() throws Exception {
        GalleryTestSupport.addSections(GalleryTestSupport.row("BiographyActivity", "bio_1", "About us"));
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();
        Activity bio = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "bio_1"));
        ViewGroup contacts = (ViewGroup) bio.findViewById(R.id.contacts_button);
        // Contact buttons are added after the data loads, so the test polls until the container
        // has children.
        for (int i = 0; i < 100 && contacts.getChildCount() == 0; i++) AppDriver.idle(100);
        assertTrue(AppDriver.visibleText(bio).toString(), AppDriver.visibleText(bio).contains("+39 055 123456"));
        assertEquals(4, contacts.getChildCount());   // phone, e-mail, website, Skype: the empty second phone has none
        // The biography text goes through loadDataWithBaseURL, whose last data the WebView shadow
        // keeps.
        assertTrue(shadowOf((WebView) bio.findViewById(R.id.text)).getLastLoadDataWithBaseURL().data.contains("A family business since 1962"));

        // Child 3 is the fourth contact button; its intent data is a URI built from the contact
        // value.
        contacts.getChildAt(3).performClick();
        Intent skype = shadowOf(bio).getNextStartedActivity();
        assertEquals("skype:norrania.info?call", skype.getDataString());

        // The activity argument is null; true means the dialog was shown.
        assertTrue(UIService.showActionDialog(null, "You reached level 2", "50", "zoom_animation", "award_box_view", new JSONObject()));
        AppDriver.idle(200);
        Dialog award = ShadowDialog.getLatestDialog();
        assertTrue(award instanceof AchievementDialog && award.isShowing());
        assertEquals("You reached level 2", ((TextView) award.findViewById(R.id.titleLabel)).getText().toString());
        // The points label starts with the points value and a space, then further text.
        assertTrue(((TextView) award.findViewById(R.id.pointsLabel)).getText().toString().startsWith("50 "));
        // Returns false while the first dialog is still showing.
        assertFalse(UIService.showActionDialog(null, "Another", "10", "", "award_box_view", new JSONObject()));
        award.findViewById(R.id.continueButton).performClick();
        AppDriver.idle(100);
        assertFalse(award.isShowing());
        // After continue, the screen's intent no longer carries achievement_dialog_on.
        assertFalse(bio.getIntent().hasExtra("achievement_dialog_on"));
    }

    @Test
    public void biographyWithoutAnImageStillShows() throws Exception {
        // Sets the biography image to null in the backend's gallery data before the section is
        // added and opened.
        StubServerListener.call("POST", "/__stub/patch?name=gallery", "{\"biography\":{\"image\":null}}");
        GalleryTestSupport.addSections(GalleryTestSupport.row("BiographyActivity", "bio_1", "About us"));
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();
        Activity bio = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "bio_1"));
        // Polls up to 10 s for the contact text instead of the contact buttons.
        for (int i = 0; i < 100 && !AppDriver.visibleText(bio).contains("+39 055 123456"); i++) AppDriver.idle(100);
        assertTrue(AppDriver.visibleText(bio).toString(), AppDriver.visibleText(bio).contains("+39 055 123456"));
    }
}
