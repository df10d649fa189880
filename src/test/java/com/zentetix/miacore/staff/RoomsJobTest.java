/*
 * Walks the room booking flow on Robolectric. The search screen gets a city back from the city
 * search screen, adds a guest and lists hotels; then a hotel's rooms open and the first room is
 * reserved with a card. Robolectric records started activities without running them, so the test
 * builds each screen from the intent the previous one started and relays results with
 * receiveResult. The final checks read the reservation the stub server stored, and the server is
 * reset after the test.
 */
package com.zentetix.miacore.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.CreditCardFormActivity;
import com.zentetix.miacore.core.HotelListActivity;
import com.zentetix.miacore.core.ReservationActivity;
import com.zentetix.miacore.core.RoomsListActivity;
import com.zentetix.miacore.core.SearchRoomViewActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search rooms by city, dates and guests; the hotels found, a hotel's rooms, a card reservation the stand-in confirms. */
@RunWith(RobolectricTestRunner.class)
public class RoomsJobTest {

    @After
    public void reset() throws Exception {
        // Resetting the stub server after every test keeps one test's stored reservations and
        // added sections out of the next.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void searchFindsHotelsAndRoomsAndReservesARoomWithACard() throws Exception {
        Activity search = StaffTestSupport.openSection("SearchRoomActivity", "rooms_1");

        // the city comes back from the city search screen
        search.findViewById(R.id.search).performClick();
        // The tap starts the city screen for a result, so the intent is taken from the shadow to
        // build that screen and answer it later.
        Intent cityIntent = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(SearchRoomViewActivity.class.getName(), cityIntent.getComponent().getClassName());
        Activity city = AppDriver.open(cityIntent);
        EditText typed = (EditText) city.findViewById(R.id.search);
        typed.setText("Milano");
        typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action alone ends the city screen with result code 100; no list
        // row is tapped.
        assertEquals(100, shadowOf(city).getResultCode());
        // Relaying the result by hand plays the return to the search screen, whose field then
        // shows the typed city.
        shadowOf(search).receiveResult(cityIntent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        assertEquals("Milano", ((TextView) search.findViewById(R.id.search)).getText().toString());

        search.findViewById(R.id.personPlus).performClick();
        // One tap on plus turns the starting count of 1 into 2, and that value travels to the
        // hotel list as the pax string extra.
        assertEquals("2", ((TextView) search.findViewById(R.id.personCountDisplay)).getText().toString());
        search.findViewById(R.id.search_btn).performClick();
        Intent hotelsIntent = shadowOf(search).getNextStartedActivity();
        assertEquals(HotelListActivity.class.getName(), hotelsIntent.getComponent().getClassName());
        assertEquals("2", hotelsIntent.getStringExtra("pax"));

        Activity hotels = AppDriver.open(hotelsIntent);
        ListView hotelList = StaffTestSupport.list(hotels);
        // waitForRows waits for the asynchronous load and returns the row count, here the two
        // hotels for the city.
        assertEquals(2, Lists.waitForRows(hotelList, 2));
        assertEquals("Hotel Duomo", Lists.column(hotelList, "title").get(0));
        // Item positions include header views, so the first hotel sits at getHeaderViewsCount();
        // the click starts its rooms list for a result, carrying property_id 101.
        hotelList.performItemClick(null, hotelList.getHeaderViewsCount(), 0);
        Intent roomsIntent = shadowOf(hotels).getNextStartedActivityForResult().intent;
        assertEquals(RoomsListActivity.class.getName(), roomsIntent.getComponent().getClassName());
        assertEquals("101", roomsIntent.getStringExtra("property_id"));

        Activity rooms = AppDriver.open(roomsIntent);
        ListView roomList = StaffTestSupport.list(rooms);
        assertEquals(2, Lists.waitForRows(roomList, 2));
        assertEquals("Double room", Lists.column(roomList, "title").get(0));
        // The reserve button lives inside each row's view, so the adapter builds row 0's view and
        // its button is clicked.
        Lists.rows(roomList).getView(0, null, roomList).findViewById(R.id.reserver_button).performClick();
        Intent cardIntent = shadowOf(rooms).getNextStartedActivityForResult().intent;
        assertEquals(CreditCardFormActivity.class.getName(), cardIntent.getComponent().getClassName());

        Activity card = AppDriver.open(cardIntent);
        Spinner types = (Spinner) card.findViewById(R.id.card_type);
        // The card type spinner fills after a server reply, so this polls up to 50 times, 100 ms
        // each, until the adapter has items.
        for (int i = 0; i < 50 && (types.getAdapter() == null || types.getAdapter().getCount() == 0); i++) AppDriver.idle(100);
        assertEquals(3, types.getAdapter().getCount());
        // The price comes from the chosen room and is shown with a euro sign after the amount.
        assertEquals("240 \u20ac", ((TextView) card.findViewById(R.id.price)).getText().toString());
        ((EditText) card.findViewById(R.id.card_number)).setText("4111111111111111");
        ((EditText) card.findViewById(R.id.name)).setText("Anna");
        ((EditText) card.findViewById(R.id.surname)).setText("Rossi");
        ((EditText) card.findViewById(R.id.expire)).setText("12/29");
        ((EditText) card.findViewById(R.id.ccv)).setText("123");
        ((EditText) card.findViewById(R.id.phone)).setText("+39 333 1234567");
        ((EditText) card.findViewById(R.id.mail)).setText("anna.rossi@example.com");
        card.findViewById(R.id.next).performClick();
        // Submitting books in the background; waitForStartedActivity idles the looper until the
        // confirmation screen is started.
        Intent confirmation = AppDriver.waitForStartedActivity(card);
        assertEquals(ReservationActivity.class.getName(), confirmation.getComponent().getClassName());

        // The booking is checked in the reservations the stub server stored, not on the screen.
        JSONArray reservations = StaffTestSupport.data().getJSONArray("reservations");
        assertEquals(1, reservations.length());
        assertEquals("1012", reservations.getJSONObject(0).getString("room_id"));
        assertEquals("Anna Rossi", reservations.getJSONObject(0).getString("guestname"));
        // The total may come back as 240.0, so a trailing .0 is stripped before comparing.
        assertEquals("240", reservations.getJSONObject(0).getString("total").replaceAll("\\.0$", ""));
        // The test never sets dates, so only the check-in's shape is checked: a four-digit year, a
        // two-digit month and a day of one or two digits.
        assertTrue(reservations.getJSONObject(0).getString("checkin").matches("\\d{4}-\\d{2}-\\d{1,2}"));
    }
}
