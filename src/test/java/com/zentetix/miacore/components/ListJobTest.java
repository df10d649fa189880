/*
 * listScreen builds the description that ContainerRulesTest and SearchJobTest reuse. Its
 * components are a navbar, a data source "ds" with the caller's args, and a list bound to ds with
 * pull-to-refresh, load-more and header children. A no-data view and a detail segue to cc_place
 * are both tied to ds. The first test pages to the end, refreshes and opens a row's detail. The
 * second covers the offline error view, a tap that reloads, and an empty result.
 */
package com.zentetix.miacore.components;

import static com.zentetix.miacore.components.ComponentsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** A list backed by a data source, its header, paging, pull to refresh, detail, empty and error views. */
@RunWith(RobolectricTestRunner.class)
public class ListJobTest {

    /**
     * Clears the offline switch and other server state after each test.
     */
    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * dsArgs becomes the data source's args unchanged, so callers choose api, args and caching.
     * Component order is navbar 0, ds 1, list 2, empty 3, detail 4, and SearchJobTest relies on
     * index 0.
     */
    static JSONObject listScreen(JSONObject dsArgs) throws Exception {
        // Each row copies its item's title and subtitle into the MIASimpleCell template's two
        // labels.
        JSONObject binding = new JSONObject().put("name", "row").put("template", "MIASimpleCell").put("descriptor", new JSONArray()
                .put(new JSONObject().put("field", "title").put("target", "headlineLabel").put("type", "string"))
                .put(new JSONObject().put("field", "subtitle").put("target", "subheadLabel").put("type", "string")));
        // The header fills label0 from its own "data" object ("All places"), not from the data
        // source.
        JSONObject header = new JSONObject().put("name", "header").put("template", "HeaderTmpl1").put("descriptor", new JSONArray()
                .put(new JSONObject().put("field", "title").put("target", "label0")));
        // The third argument "ds" binds the list to the data source. Its children add pull to
        // refresh, loading on scroll and the header row.
        JSONObject list = component("list_view", "list", "ds", new JSONObject().put("bindings", new JSONArray().put(binding)))
                .put("components", new JSONArray()
                        .put(component("list_pull_refresh", "ptr", null, null))
                        .put(component("list_continuous_load", "more", null, null))
                        .put(component("list_header", "hdr", null, new JSONObject().put("bindings", new JSONArray().put(header))
                                .put("data", new JSONObject().put("title", "All places")))));
        // Height 0 with weight 1 makes the list take the height the other components leave.
        list.getJSONObject("args").put("layout_params", new JSONObject().put("weight", "1").put("height", "0"));
        return description(new JSONArray()
                .put(component("std_navbar_styler", "navbar", null, new JSONObject().put("title", "Places")))
                .put(component("data_source", "ds", null, dsArgs))
                .put(list)
                .put(component("no_data_view", "empty", null, new JSONObject().put("data_source_uid", "ds")
                        .put("no_data_message", "Nothing here yet")))
                .put(component("detail_segue", "detail", "ds", new JSONObject().put("instance_id", "cc_place"))), null);
    }

    @Test
    public void listShowsHeaderAndPagedRowsThenOpensTheTappedRowsDetail() throws Exception {
        // cc_place shows $mia.context.title, which is resolved from the context the detail segue
        // passes.
        AppDriver.addSections(section("cc_list", "Places", listScreen(new JSONObject().put("api",
                new JSONObject().put("method", "GET").put("end_point", ITEMS)))),
                section("cc_place", "Place", description(new JSONArray().put(component("simple_text", "name", null,
                        new JSONObject().put("text", "$mia.context.title"))), null)));
        Activity screen = AppDriver.openSection("cc_list");
        // More than 10 items means the first page has arrived.
        waitFor(() -> list(screen) != null && list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() > 10, "the first page");
        // The extra idle gives the header row time to bind before its text is checked.
        AppDriver.idle(300);
        assertTrue(AppDriver.visibleText(screen).toString(), shows(screen, "All places"));
        assertTrue(shows(screen, "Alpine Cafe"));
        assertTrue(shows(screen, "Places"));
        RecyclerView rows = list(screen);
        // The item count after page one, later compared with the count after the refresh.
        int firstPage = rows.getAdapter().getItemCount();

        // scrolled to the footer row: the next page is appended
        rows.scrollToPosition(firstPage - 1);
        // Scrolling to the last item, the load-more footer, must append more than 5 items.
        waitFor(() -> rows.getAdapter().getItemCount() > firstPage + 5, "the second page");
        // Exactly one request asked for page 2, so the scroll did not load it twice.
        assertEquals(1, requests("page=2").length());

        // the last page (EOF): all 25 rows after the header, the load-more footer row is gone
        rows.smoothScrollToPosition(rows.getAdapter().getItemCount() - 1);
        // smoothScrollToPosition only moves as the clock runs. This loop advances up to 100 × 20
        // ms = 2 s until the count is 26: the header plus 25 rows, with no footer.
        for (int i = 0; i < 100 && rows.getAdapter().getItemCount() != 26; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        waitFor(() -> rows.getAdapter().getItemCount() == 26, "the last page");

        // pulled down: the first page is asked again and replaces the rows, the spinner stops
        SwipeRefreshLayout pull = find(screen.getWindow().getDecorView(), SwipeRefreshLayout.class);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // The refresh is the fourth items.php request, after three page loads. The rows must drop
        // back to the first page's count and the spinner must stop.
        waitFor(() -> requests("items.php").length() == 4 && rows.getAdapter().getItemCount() == firstPage && !pull.isRefreshing(), "the reload");

        // a tap on a row opens its detail section with the row
        rows.scrollToPosition(0);
        AppDriver.idle(200);
        // Position 0 is the header, so position 2 is a data row.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent detail = AppDriver.waitForStartedActivity(screen);
        assertEquals(ComponentContainer.class.getName(), detail.getComponent().getClassName());
        assertEquals("cc_place", detail.getStringExtra("instance_id"));
        // components_context is a JSON string holding the tapped row, and its title must not be
        // empty.
        String title = new JSONObject(detail.getStringExtra("components_context")).optString("title");
        assertTrue(detail.getStringExtra("components_context"), title.length() > 0);
        // its simple text shows the row's $mia.context.title
        assertEquals(List.of(title), AppDriver.visibleText(AppDriver.open(detail)));
    }

    @Test
    public void failedLoadShowsTheErrorViewWhoseTapReloadsAndAnEmptyResultShowsItToo() throws Exception {
        AppDriver.addSections(section("cc_list", "Places", listScreen(new JSONObject().put("api",
                new JSONObject().put("method", "GET").put("end_point", ITEMS)))),
                section("cc_none", "Nothing", listScreen(new JSONObject().put("api",
                new JSONObject().put("method", "GET").put("end_point", ITEMS).put("args", new JSONObject().put("q", "no such place"))))));
        // The app is started from the splash before the server goes offline.
        AppDriver.startFromSplash(null);
        StubServerListener.call("POST", "/__stub/offline?on=true", null);
        AppDriver.network(true);
        Activity screen = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "cc_list"));
        // With the server offline, the no-data view serves as the error view and shows the same
        // message.
        waitFor(() -> shows(screen, "Nothing here yet"), "the error view");

        StubServerListener.call("POST", "/__stub/offline?on=false", null);
        // The message text's parent is what is tapped to reload.
        View message = ((View) findText(screen.getWindow().getDecorView(), "Nothing here yet").getParent());
        message.performClick();
        // The reload succeeds only if rows appear and the message goes away.
        waitFor(() -> list(screen).getAdapter().getItemCount() > 10 && !shows(screen, "Nothing here yet"), "the rows after the reload");

        Activity none = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "cc_none"));
        waitFor(() -> shows(none, "Nothing here yet"), "the empty view");
        // A space in the query may be encoded as "+" or "%20", so either form counts.
        assertTrue(requests("q=no+such+place").length() + requests("q=no%20such%20place").length() > 0);
    }
}
