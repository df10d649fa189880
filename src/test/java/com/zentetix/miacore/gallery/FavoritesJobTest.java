/*
 * Robolectric tests for the favourites section. Each test appends a FavoritesListsTabActivity row
 * to the stub's settings, then starts the app from the splash. It saves favourites straight
 * through SQLiteHelper and opens the section by its instance id through NavigationFactory.
 * Robolectric's TabHost keeps the tab specs without starting their activities, so each tab's
 * content intent is opened by hand. The after-step resets the stub.
 */
package com.zentetix.miacore.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.appcompat.app.AlertDialog;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.SQLiteHelper;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Favourites: a tab per active section, a saved news item listed, opened, then removed. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void savedItemListedOpenedAndRemoved() throws Exception {
        // One style object serves both the normal and the selected step-control item.
        JSONObject style = new JSONObject().put("background-color", "#ffffff").put("text-color", "#333333")
                .put("border-color", "#cccccc").put("border-width", 1).put("roundness", 0.5).put("font-family", "");
        // legacy_args is a JSON string nested inside the args object, whereas components is real
        // JSON. active_sections lists news and staff, which decides which tabs exist.
        JSONObject args = new JSONObject()
                .put("legacy_args", new JSONObject().put("active_sections", new JSONArray().put("news").put("staff")).toString())
                .put("components", new JSONArray().put(new JSONObject().put("name", "mia.step_control").put("args", new JSONObject()
                        .put("styles", new JSONObject().put("items", new JSONObject().put("normal", style).put("selected", style)))
                        .put("item-spacing", 8).put("localize", 0))));
        // controller_args is stored as the string form of the whole args object.
        GalleryTestSupport.addSections(GalleryTestSupport.row("FavoritesListsTabActivity", "fav_1", "Favourites").put("controller_args", args.toString()));
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();

        // what a news detail saves when its star is tapped: its extras
        SQLiteHelper db = SQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        JSONObject news = new JSONObject().put("uniqueid", "news_7").put("title", "Summer festival").put("subtitle", "In the old town");
        // The first save returns true. A second save of the same uniqueid in the same section
        // returns false, so no duplicate row is added.
        assertTrue(db.addFavorites(news, "news"));
        assertFalse(db.addFavorites(news, "news"));

        Activity favourites = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "fav_1"));
        // one tab per active section (Robolectric's TabHost keeps the specs without starting their activities)
        TabHost tabs = (TabHost) favourites.findViewById(android.R.id.tabhost);
        // Tab tags follow the section kind, not the tab's position. The second tab, staff, is
        // "tab9", and no "tab2" exists.
        TabHost.TabSpec newsTab = shadowOf(tabs).getSpecByTag("tab1");
        TabHost.TabSpec staffTab = shadowOf(tabs).getSpecByTag("tab9");
        assertNotNull(newsTab);
        assertNotNull(staffTab);
        assertNull(shadowOf(tabs).getSpecByTag("tab2"));

        // The news tab's list shows only the single saved item.
        Activity newsList = AppDriver.open(shadowOf(newsTab).getContentAsIntent());
        ListView list = (ListView) newsList.findViewById(R.id.favorites_list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppDriver.visibleText(newsList).toString(), AppDriver.visibleText(newsList).contains("Summer festival"));

        // The row view is built fresh from the adapter for the click. The started intent is read
        // from the application's shadow.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.zentetix.miacore.core.NewsDetailActivity", detail.getComponent().getClassName());
        assertEquals("news_7", detail.getStringExtra("uniqueid"));
        // Opening from the list flags the detail with from_favorite "yes" and passes the saved
        // uniqueid.
        assertEquals("yes", detail.getStringExtra("from_favorite"));

        // The long-click listener is called directly with a null view. Confirming the dialog
        // deletes the favourite, and the emptied list is hidden.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertFalse(db.isFavoriteExist("news_7", "news"));
        assertEquals(View.GONE, list.getVisibility());

        Activity staffList = AppDriver.open(shadowOf(staffTab).getContentAsIntent());
        // Nothing was saved under staff, so its list is hidden from the start.
        assertEquals(View.GONE, staffList.findViewById(R.id.favorites_list_view).getVisibility());
    }

    @Test
    public void aSavedItemIsListedWithoutABorderRadiusSetting() throws Exception {
        // The border-radius setting is sent as JSON null.
        StubServerListener.call("POST", "/__stub/patch?name=settings",
                new JSONObject().put("settings", new JSONObject().put("app_std_border_radius", JSONObject.NULL)).toString());
        GalleryTestSupport.addSections(GalleryTestSupport.row("FavoritesListsTabActivity", "fav_1", "Favourites").put("controller_args",
                new JSONObject().put("legacy_args", new JSONObject().put("active_sections", new JSONArray().put("news")).toString()).toString()));
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();
        SQLiteHelper db = SQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        // This favourite carries only a uniqueid and a title, with no subtitle.
        assertTrue(db.addFavorites(new JSONObject().put("uniqueid", "news_8").put("title", "Winter market"), "news"));

        Activity favourites = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "fav_1"));
        TabHost.TabSpec newsTab = shadowOf((TabHost) favourites.findViewById(android.R.id.tabhost)).getSpecByTag("tab1");
        Activity newsList = AppDriver.open(shadowOf(newsTab).getContentAsIntent());
        // The list still shows the item when the border-radius setting is null.
        assertEquals(1, ((ListView) newsList.findViewById(R.id.favorites_list_view)).getAdapter().getCount());
        assertTrue(AppDriver.visibleText(newsList).toString(), AppDriver.visibleText(newsList).contains("Winter market"));
    }

    @Test
    public void aTabWhoseTitleHasNoStringResourceOpensItsListAsATabChild() throws Exception {
        StubServerListener.call("POST", "/__stub/patch?name=settings",
                new JSONObject().put("settings", new JSONObject().put("app_std_news_view_title", "Saved stories")).toString());
        GalleryTestSupport.addSections(GalleryTestSupport.row("FavoritesListsTabActivity", "fav_1", "Favourites").put("controller_args",
                new JSONObject().put("legacy_args", new JSONObject().put("active_sections", new JSONArray().put("news")).toString()).toString()));
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();

        // the news title "Saved stories" names no string resource
        Activity favourites = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "fav_1"));
        TabHost.TabSpec newsTab = shadowOf((TabHost) favourites.findViewById(android.R.id.tabhost)).getSpecByTag("tab1");
        Activity newsList = AppDriver.open(shadowOf(newsTab).getContentAsIntent());
        // Both checks must hold for the news list opened from the tab.
        assertTrue(NavigationHelper.isTabContainer(newsList));
        assertTrue(NavigationHelper.isChildContainer(newsList));
    }
}
