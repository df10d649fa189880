/*
 * Checks the lc_card loyalty stamp card. Each test registers a cc_card section, starts the app
 * from the splash, stores a pin_form answer under dismissSegueData in the ObjectStore and then
 * opens the card. Results are read from the last card stored under lc_cards, where unlocked counts
 * the items whose unlock_date is not "0". The tests also look at the latest dialog and the visible
 * text.
 */
package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.zentetix.miacore.components.lccard.LCDialog;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.testsupport.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The loyalty stamp card; the pin screen's answer arrives as dismissSegueData. */
@RunWith(RobolectricTestRunner.class)
public class StampCardJobTest extends ComponentSetTestSupport {

    /**
     * Empty style objects for the cell root, its image view and its tag label.
     */
    private static JSONObject cellStyle() throws Exception {
        return new JSONObject().put("#", new JSONObject()).put("imageView", new JSONObject()).put("tagLabel", new JSONObject());
    }

    private static void addCardSection(int stamps) throws Exception {
        addCardSection(stamps, "stamp");
    }

    /**
     * The card accepts private_key 4321 as the pin, count sets the number of stamps, and
     * cell_identifier picks a cell style; only the stamp cell is defined, so any other identifier
     * has no definition.
     */
    private static void addCardSection(int stamps, String cellIdentifier) throws Exception {
        JSONObject titles = new JSONObject().put("add_title", "Add a stamp").put("ready_title", "Redeem").put("used_title", "Used");
        JSONObject lcArgs = new JSONObject()
                .put("main_style", new JSONObject().put("background-color", "#FFFFFF")
                        .put("redeem_button", new JSONObject().put("height", "48").put("titles", titles))
                        .put("popup", new JSONObject().put("data", new JSONObject().put("title", "Card complete")
                                .put("message", "Your card is full").put("button0_title", "Redeem now").put("button1_title", "Later"))))
                .put("user_data", new JSONObject().put("private_key", "4321"))
                .put("ui_configuration", new JSONObject().put("count", "" + stamps).put("cell_identifier", cellIdentifier))
                .put("styles", new JSONObject()
                        .put("cells", new JSONArray().put(new JSONObject().put("identifier", "stamp").put("nibname", "LCCellTmpl0")
                                .put("locked_style", cellStyle()).put("unlocked_style", cellStyle())))
                        .put("collection", new JSONObject().put("columns", "3"))
                        .put("redeem_button", new JSONObject().put("ready_style", new JSONObject().put("#", new JSONObject()))
                                .put("used_style", new JSONObject().put("#", new JSONObject()))));
        JSONObject description = description(new JSONArray().put(new JSONObject().put("name", "lc_card").put("uid", "card")
                        .put("args", new JSONObject().put("lc_args", lcArgs))));
        AppDriver.addSections(section("cc_card", "Card", description));
    }

    /** Starts the app (whose start clears dismiss data), lets the pin screen answer, then opens the card. */
    private static Activity openWithPinAnswer(String pin, int stamps) throws Exception {
        AppDriver.startFromSplash(null);
        // The network is turned on before the card opens and reads its answer.
        AppDriver.network(true);
        // The stamp count is stored as a string, as the pin form hands it over.
        new ObjectStore(RuntimeEnvironment.getApplication()).store("dismissSegueData",
                new JSONObject().put("pin_form", new JSONObject().put("pin", pin).put("number_of_stamps", "" + stamps)).toString());
        return AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "cc_card"));
    }

    private static JSONObject storedCard() throws Exception {
        // Takes the last card in the stored array; a missing lc_cards value makes the JSONArray
        // constructor throw.
        JSONArray cards = new JSONArray(new ObjectStore(RuntimeEnvironment.getApplication()).get("lc_cards", String.class));
        return cards.getJSONObject(cards.length() - 1);
    }

    private static int unlocked(JSONObject card) {
        int n = 0;
        JSONArray items = card.optJSONArray("unlocked_items");
        // An unlock_date of "0" marks a locked slot, and an item with no unlock_date reads ""
        // through optString, so it counts as unlocked.
        for (int i = 0; i < items.length(); i++) if (!"0".equals(items.optJSONObject(i).optString("unlock_date"))) n++;
        return n;
    }

    @Test
    public void theRightPinAddsStampsAndTheLastOneOffersTheRedeem() throws Exception {
        addCardSection(3);
        Activity screen = openWithPinAnswer("4321", 3);
        AppDriver.idle(500);
        JSONObject card = storedCard();
        // Three stamps on a three-stamp card fill it, so redeemed reads "1", the LCDialog popup
        // shows, and the Redeem title appears.
        assertEquals(3, unlocked(card));
        assertEquals("1", card.optString("redeemed"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LCDialog && dialog.isShowing());
        assertTrue(AppDriver.visibleText(screen).contains("Redeem"));
    }

    @Test
    public void aCardWhoseCellHasNoDefinitionStillShowsItsStamps() throws Exception {
        addCardSection(3, "no_such_cell");
        Activity screen = openWithPinAnswer("4321", 1);
        AppDriver.idle(500);
        // A cell identifier with no definition must still add the stamp and show the add title.
        assertEquals(1, unlocked(storedCard()));
        assertTrue(AppDriver.visibleText(screen).contains("Add a stamp"));
    }

    @Test
    public void aWrongPinIsRefusedAndAddsNothing() throws Exception {
        addCardSection(5);
        Activity screen = openWithPinAnswer("0000", 2);
        AppDriver.idle(500);
        // The wrong pin unlocks nothing, and the dialog shown is not the card's own LCDialog.
        assertEquals(0, unlocked(storedCard()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing() && !(dialog instanceof LCDialog));
        assertTrue(AppDriver.visibleText(screen).contains("Add a stamp"));
    }
}
