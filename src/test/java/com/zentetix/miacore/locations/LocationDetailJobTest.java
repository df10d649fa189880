/*
 * Drives the app to a location's detail screen and checks what it shows and what each of its
 * buttons starts. openDetail opens the locations_1 section, waits for its rows, taps the row with
 * the given name and opens the activity that tap starts. It then idles until the name view has
 * text. button picks a child of a container view by position, since the detail's link, contact,
 * favourite and share buttons are children of such containers. The single test patches the
 * settings before opening, then clicks each button in turn and checks the intent or effect.
 */
package com.zentetix.miacore.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.SQLiteHelper;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** A location's detail from its row: fields and pictures, internal links, contacts, favourite, share. */
@RunWith(RobolectricTestRunner.class)
public class LocationDetailJobTest {

    /**
     * Resets the stub server after each test, so the next test does not start from what this one
     * patched.
     */
    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /** Opens the locations section and taps the row of that name. */
    static FragmentActivity openDetail(String name) throws Exception {
        // locations_1 must be one of the sections in the settings, and its activity hosts the
        // locations list.
        Activity places = AppDriver.openSection("locations_1");
        ListView list = LocationsTestSupport.list(places);
        // Waits for three rows before reading names, since indexOf returns -1 for a name not yet
        // loaded.
        Lists.waitForRows(list, 3);
        // The index is the adapter's row index; tapRow adds the header count to turn it into a
        // list position.
        LocationsTestSupport.tapRow(list, Lists.column(list, "name").indexOf(name));
        // waitForStartedActivity returns the intent the tap started. It is cast to
        // FragmentActivity because the share check needs its support fragment manager.
        FragmentActivity detail = (FragmentActivity) AppDriver.open(AppDriver.waitForStartedActivity(places));
        // Polls at most 100 times with 100 ms idles, about ten seconds, until the name is filled.
        // It returns even if the name never comes, which leaves the assertions to fail.
        for (int i = 0; i < 100 && ((TextView) detail.findViewById(R.id.name)).getText().length() == 0; i++) AppDriver.idle(100);
        return detail;
    }

    /**
     * The index is the order of the buttons inside the container, for example 0 for the phone and
     * 1 for mail in the contacts container.
     */
    static View button(Activity detail, int container, int index) {
        return ((ViewGroup) detail.findViewById(container)).getChildAt(index);
    }

    @Test
    public void detailShowsTheLocationItsLinksAndContactsAct() throws Exception {
        // Patches the settings so the detail offers two internal links, news and events. The value
        // is a JSON array stored as a string inside the JSON, hence the doubled escapes.
        StubServerListener.call("POST", "/__stub/patch?name=settings", "{\"settings\":{\"available_internal_links\":\"[\\\"news\\\",\\\"events\\\"]\"}}");
        FragmentActivity detail = openDetail("City Centre");
        assertEquals("City Centre", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        List<String> text = AppDriver.visibleText(detail);
        // The detail shows the address and country in upper case, unlike the home screen's "Via
        // Roma 1".
        assertTrue(text.toString(), text.containsAll(List.of("VIA ROMA 1", "NORRANIA", "Website")));
        // Index 1 is the second getlocations.php request, the detail's own, which carries the
        // row's id as uniqid; index 0 is the list's request.
        assertTrue(StubServerListener.requests("getlocations.php").get(1).contains("uniqid=loc_centre"));

        // internal links: the location's news, filtered by it
        ViewGroup links = detail.findViewById(R.id.internal_links_button);
        assertEquals(View.VISIBLE, links.getVisibility());
        assertEquals(2, links.getChildCount());
        // The first link is news; clicking it starts the news list with the location id as its
        // filter.
        links.getChildAt(0).performClick();
        Intent news = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.zentetix.miacore.core.NewsListActivity", news.getComponent().getClassName());
        assertEquals("loc_centre", news.getStringExtra("location_id"));

        // contacts: call (after confirming, with the phone permission), mail, website, Skype
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
                "com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission.USE_SIP", "android.permission.PROCESS_OUTGOING_CALLS");
        // The first contact is the phone. It first shows a confirmation dialog, and only the
        // positive button starts the call, which is why the test waits for the started activity
        // here.
        button(detail, R.id.contacts_button, 0).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = AppDriver.waitForStartedActivity(detail);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number keeps its spaces inside the tel: URI.
        assertEquals("tel:+39 02 1234567", call.getDataString());
        button(detail, R.id.contacts_button, 1).performClick();
        Intent mail = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:centre@norrania.example", mail.getDataString());
        button(detail, R.id.contacts_button, 2).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        // The website opens inside the app: the address travels as a url extra, not as intent
        // data.
        assertEquals("https://content.example/places/centre.html", web.getStringExtra("url"));
        button(detail, R.id.contacts_button, 3).performClick();
        assertEquals("skype:norrania.centre?call", shadowOf(detail).getNextStartedActivity().getDataString());

        // The favourite is looked up in the SQLite store by the location's id and the type
        // locations.
        button(detail, R.id.add_to_favorites_button, 0).performClick();
        assertTrue(SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).isFavoriteExist("loc_centre", "locations"));

        button(detail, R.id.share_button, 0).performClick();
        // The share fragment is added asynchronously, so idling 300 ms lets the transaction run
        // before the fragment is looked up by its tag.
        AppDriver.idle(300);
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("ShareFragment"));
    }
}
