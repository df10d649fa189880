/*
 * Checks the rules and error paths behind the staff list, the room search and the card form. A
 * staff section with category_type one, added to the server settings, lists only its category, and
 * picking a category in the full list's popup filters both the rows and what a tap opens. The room
 * search clamps its guest count and refuses to search without a city. The card form shows one
 * error for empty fields and another when the server refuses the card, and nothing is stored
 * either way.
 */
package com.zentetix.miacore.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.CreditCardFormActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The rules the staff lists, the room search and the card form rest on, with their error paths. */
@RunWith(RobolectricTestRunner.class)
public class StaffRulesTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /** A one-tier section asks for its category by name; the category popup's pick is what taps open. */
    @Test
    public void oneTierCategoryIsSentByNameAndTheFilterPickIsWhatTapsOpen() throws Exception {
        // The added section names a category with category_type one, so its list shows only that
        // category's rows, four here.
        AppDriver.addSections(new JSONObject().put("android_controller", "StaffsListActivity").put("instance_id", "staff_t")
                .put("title_key", "app_name").put("main_category", "Club").put("category", "Therapists").put("category_type", "one"));
        Activity therapists = AppDriver.openSection("staff_t");
        ListView list = StaffTestSupport.list(therapists);
        assertEquals(4, Lists.waitForRows(list, 4));
        assertEquals("Giulia Verdi", Lists.column(list, "name").get(0));

        // A second section without a category lists every member, ten on the first page.
        Activity all = StaffTestSupport.openSection("StaffsListActivity", "staff_all");
        ListView allList = StaffTestSupport.list(all);
        assertEquals(10, Lists.waitForRows(allList, 10));
        all.findViewById(R.id.tvspinner_filter).performClick();
        AppDriver.idle(200);
        // The category popup is held in the activity's private window field, read by reflection to
        // reach its list.
        PopupWindow popup = ReflectionHelpers.getField(all, "window");
        ListView categories = (ListView) popup.getContentView();
        int therapistsRow = -1;
        // The row is found by its label, so the order of categories in the popup does not matter;
        // it stays -1 if the label is missing.
        for (int i = 0; i < categories.getCount(); i++) if ("Therapists".equals(categories.getItemAtPosition(i))) therapistsRow = i;
        categories.performItemClick(null, therapistsRow, therapistsRow);
        AppDriver.idle(300);
        assertEquals(4, Lists.count(allList));
        // After the pick only the four rows of that category remain, checked through their
        // category column.
        assertEquals("[Therapists, Therapists, Therapists, Therapists]", Lists.column(allList, "category").toString());
        String shown = Lists.column(allList, "uniqueid").get(0);
        allList.performItemClick(null, allList.getHeaderViewsCount(), Lists.rows(allList).getItemId(0));
        // The tap must open the filtered row's uniqueid, not the row that held that position
        // before filtering.
        assertEquals(shown, shadowOf(all).getNextStartedActivity().getStringExtra("uniqueid"));
    }

    /** Guests stay within 1-99; a search without a city shows an error and opens nothing. */
    @Test
    public void guestCountStaysWithinItsLimitsAndACityIsRequired() throws Exception {
        Activity search = StaffTestSupport.openSection("SearchRoomActivity", "rooms_r");
        TextView guests = (TextView) search.findViewById(R.id.personCountDisplay);
        // Minus at the start value leaves 1, the lower bound.
        search.findViewById(R.id.personMinus).performClick();
        assertEquals("1", guests.getText().toString());
        // 120 taps go past the upper bound, and the count stops at 99.
        for (int i = 0; i < 120; i++) search.findViewById(R.id.personPlus).performClick();
        assertEquals("99", guests.getText().toString());

        search.findViewById(R.id.search_btn).performClick();
        AppDriver.idle(200);
        // With no city chosen, the search button shows the missing-city alert instead of starting
        // the hotel list.
        assertEquals(search.getString(R.string.book_room_missing_city),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    /** A form with a field missing is not sent; a card the booking engine refuses stores nothing. */
    @Test
    public void cardFormChecksItsFieldsAndARefusedCardIsNotBooked() throws Exception {
        AppDriver.startFromSplash(null);
        AppDriver.network(true);
        // The card form is opened directly with room, property, date, price, guest and name
        // extras, after the app has started from its splash screen.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CreditCardFormActivity.class)
                .putExtra("room_id", "1021").putExtra("property_id", "102").putExtra("checkin_date", "2030-5-1")
                .putExtra("checkout_date", "2030-5-3").putExtra("price", "190").putExtra("pax", "2")
                .putExtra("hotel_name", "Navigli Inn").putExtra("room_name", "Double room");
        Activity card = AppDriver.open(intent);
        Spinner types = (Spinner) card.findViewById(R.id.card_type);
        for (int i = 0; i < 50 && types.getAdapter() == null; i++) AppDriver.idle(100);
        // The card types load from the server for this property, and two are expected here.
        assertEquals(2, types.getAdapter().getCount());

        card.findViewById(R.id.next).performClick();
        AppDriver.idle(200);
        // With every field empty, Next shows the generic error and sends nothing, so no
        // reservation is stored.
        assertEquals(card.getString(R.string.book_room_generic_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(StaffTestSupport.data().getJSONArray("reservations").length() == 0);

        ((EditText) card.findViewById(R.id.card_number)).setText("4111");
        ((EditText) card.findViewById(R.id.name)).setText("Anna");
        ((EditText) card.findViewById(R.id.expire)).setText("12/29");
        ((EditText) card.findViewById(R.id.ccv)).setText("123");
        ((EditText) card.findViewById(R.id.mail)).setText("anna.rossi@example.com");
        // With these fields filled the form is sent, the server refuses it, and the screen must
        // show the reservation error, start no confirmation and store nothing.
        card.findViewById(R.id.next).performClick();
        // answerDialog waits for a showing alert that is not a ProgressDialog, so the loading
        // dialog shown during the request is skipped.
        assertEquals(card.getString(R.string.book_room_reservation_error), shadowOf(AppDriver.answerDialog()).getMessage().toString());
        assertNull(shadowOf(card).getNextStartedActivity());
        assertEquals(0, StaffTestSupport.data().getJSONArray("reservations").length());
    }
}
