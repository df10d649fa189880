/*
 * searchScreen extends listScreen with a sort button, a text field with a button, two search
 * components, a list sorter and two context adapters, all wired by junctions. A button press makes
 * the box emit its text, to_query wraps it under key q, and the search component begins a search.
 * The sort button shows the sorter, the chosen value is wrapped under key sort by to_sort, and it
 * is added to the data source's parameters. The test expects every reload to keep category=music
 * from the standing filter, and the search to keep the sort.
 */
package com.zentetix.miacore.components;

import static com.zentetix.miacore.components.ComponentsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.recycler.MIARecyclerViewAdapter;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A standing filter, sorting and searching reload the data source with their parameters. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    static JSONObject searchScreen() throws Exception {
        JSONObject list = ListJobTest.listScreen(new JSONObject().put("api", new JSONObject().put("method", "GET").put("end_point", ITEMS)));
        JSONArray components = list.getJSONArray("components");
        // Index 0 is listScreen's navbar. Its new right button "sort" is the source of the
        // navbar.button.sort.pressed event used below.
        components.getJSONObject(0).getJSONObject("args").put("right_buttons", new JSONArray().put(new JSONObject().put("id", "sort").put("icon", "f0dc")));
        components.put(component("text_button", "box", null, new JSONObject().put("layout_params", new JSONObject().put("height", "50"))))
                .put(component("context_adapter", "to_query", null, new JSONObject().put("key", "q")))
                .put(component("search", "search", null, new JSONObject().put("datasource_uid", "ds")
                        .put("datasource_filter_param_name", "q").put("default_filters", new JSONObject().put("q", ""))))
                .put(component("list_sorter", "sorter", null, new JSONObject().put("datasource_component_id", "ds")
                        .put("sorting_options", new JSONArray()
                                .put(new JSONObject().put("option", "Name").put("value", "title"))
                                .put(new JSONObject().put("option", "Price, highest first").put("value", "-price")))))
                .put(component("context_adapter", "to_sort", null, new JSONObject().put("key", "sort")));
        // a standing filter, declared before the data source so that it answers the first load too
        JSONArray withFilter = new JSONArray().put(component("search", "filter", null, new JSONObject().put("datasource_uid", "ds")
                .put("datasource_filter_param_name", "category").put("default_filters", new JSONObject().put("category", "music"))));
        // The filter has to be first, and JSONArray cannot insert at the front, so listScreen's
        // components are copied after it into a new array.
        for (int i = 0; i < components.length(); i++) withFilter.put(components.get(i));
        list.put("components", withFilter);
        // listScreen passed null junctions, so this array holds every junction of the screen.
        list.put("junctions", new JSONArray()
                .put(junction("box", "button_press", "box", "textfield_emitText"))
                .put(junction("box", "textfield_value", "to_query", "adapt"))
                .put(junction("to_query", "emit", "search", "search.begin_with_event"))
                .put(junction("navbar", "navbar.button.sort.pressed", "sorter", "list_sorter.show"))
                .put(junction("sorter", "list_sorter.send", "to_sort", "adapt"))
                .put(junction("to_sort", "emit", "ds", "data_source.add_parameters")));
        return list;
    }

    private static String title(Activity screen, int position) {
        // Reads the title straight from the adapter's data provider. Position 0 is the header, so
        // 1 is the first row.
        return ((MIARecyclerViewAdapter) list(screen).getAdapter()).getDataProvider().getDataByPosition(position).optString("title");
    }

    @Test
    public void sortingThenSearchingReloadTheListWithTheFilterAndBothParameters() throws Exception {
        AppDriver.addSections(section("cc_search", "Search", searchScreen()));
        Activity screen = AppDriver.openSection("cc_search");
        // the filter: music places only (8, one page: the header and the rows)
        waitFor(() -> list(screen) != null && list(screen).getAdapter().getItemCount() == 9, "the first page");
        assertEquals("Blue Note Club", title(screen, 1));

        ((ViewGroup) screen.findViewById(R.id.navbar_container_right)).getChildAt(0).performClick();
        AppDriver.idle(200);
        AlertDialog sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 is the second option, "Price, highest first", whose value is -price.
        sort.getListView().performItemClick(null, 1, 1);
        // The expected first row is asked of the server under the same parameters, so no title is
        // fixed in the test.
        String mostExpensive = new JSONObject(StubServerListener.call("GET", "/components/items.php?category=music&sort=-price", null))
                .getJSONArray("data").getJSONObject(0).getString("title");
        waitFor(() -> mostExpensive.equals(title(screen, 1)), "the rows by price");
        // Every items.php request must carry category=music, so the standing filter held through
        // the sort reload.
        assertTrue(requests("sort=-price").length() >= 2 && requests("category=music").length() == requests("items.php").length());

        ((EditText) screen.getWindow().getDecorView().findViewWithTag("textfield")).setText("jazz");
        screen.getWindow().getDecorView().findViewWithTag("button").performClick();
        // 2 items are the header and a single match.
        waitFor(() -> "Harbour Jazz".equals(title(screen, 1)) && list(screen).getAdapter().getItemCount() == 2, "the search result");
        JSONArray searched = requests("q=jazz");
        assertEquals(1, searched.length());
        // The one search request must still carry the chosen sort and the standing category.
        assertTrue(searched.getString(0), searched.getString(0).contains("sort=-price") && searched.getString(0).contains("category=music"));
    }
}
