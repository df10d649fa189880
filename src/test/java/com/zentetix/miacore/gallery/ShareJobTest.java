/*
 * Robolectric test for the share panel of a news detail. It registers fake share targets with the
 * shadow package manager, then opens the news detail controller class by name. It opens the share
 * panel and finds each target's cell by its label. Tapping WhatsApp must start an ACTION_SEND to
 * that package whose text contains the news headline. The after-step resets the stub.
 */
package com.zentetix.miacore.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;


/** The share panel of a news detail lists the device's targets; the chosen one receives the text. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void panelListsTargetsAndTargetReceivesText() throws Exception {
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();
        // Intents registered here resolve to the given ResolveInfo entries in the device's package
        // manager.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // the device's apps: WhatsApp shares text, the mail app shares text and writes mails
        Intent shareText = new Intent(Intent.ACTION_SEND).setType("text/plain");
        packages.addResolveInfoForIntent(shareText, target("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp"));
        packages.addResolveInfoForIntent(shareText, target("com.example.mail", "com.example.mail.Compose", "Mail"));
        // Mail also answers mailto SENDTO intents, which WhatsApp does not.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "test@mail.example", null)),
                target("com.example.mail", "com.example.mail.Compose", "Mail"));

        // the news list opens a detail this way
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Factory.of(Controller.class).getControllerClass("NewsDetailViewController"))
                .putExtra("uniqueid", "n1").putExtra("isChild", true);
        Activity detail = AppDriver.open(intent);
        ViewGroup share = (ViewGroup) detail.findViewById(R.id.share_button);
        // The share button's content is added after loading, so the loop polls until it has a
        // child. That child is clicked, and the panel gets 1.5 seconds to appear.
        for (int i = 0; i < 100 && share.getChildCount() == 0; i++) AppDriver.idle(100);
        share.getChildAt(0).performClick();
        AppDriver.idle(1500);

        View panel = detail.findViewById(R.id.custom_share_panel_container);
        View whatsapp = cell(panel, "WhatsApp");
        assertNotNull(AppDriver.visibleText(detail).toString(), whatsapp);
        assertNotNull(cell(panel, "Mail"));
        // No Facebook target was registered, yet a Facebook cell must appear.
        assertNotNull(cell(panel, "Facebook"));   // the built-in Facebook share, the app not being installed

        whatsapp.performClick();
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The send intent is addressed to the WhatsApp package, not offered as a chooser.
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("New tram line opens"));
    }

    private static ResolveInfo target(String packageName, String activity, String label) {
        // The package is set on both the activity and its application. nonLocalizedLabel is the
        // text the panel shows as the label.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    /** The clickable cell of the share target with that label. */
    private static View cell(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return (View) view.getParent();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cell(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
