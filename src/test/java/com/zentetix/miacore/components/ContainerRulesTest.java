/*
 * Checks rules that every screen relies on, starting from ListJobTest.listScreen's description.
 * The first test appends a component with a non-numeric margin and one with an unknown type. It
 * expects the list to load anyway and neither id to be registered in the container. It also
 * dispatches a getValue message to the data source and expects its load URL back. The second test
 * loads a caching section online, switches the test server offline and reopens it, expecting
 * cached rows. A section without caching must show its no-data view instead.
 */
package com.zentetix.miacore.components;

import static com.zentetix.miacore.components.ComponentsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the screens rest on: a broken component does not block the others, unknown names are skipped, the data source answers getValue with its URL and, with a cache, shows its last answer offline. */
@RunWith(RobolectricTestRunner.class)
public class ContainerRulesTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * Picks the MIABaseContainer out of the activity's fragments. The cast needs the activity to
     * be a ComponentContainer. If no such fragment exists, get throws and the test fails.
     */
    private static MIABaseContainer container(Activity screen) {
        return (MIABaseContainer) ((ComponentContainer) screen).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MIABaseContainer).findFirst().get();
    }

    @Test
    public void aComponentWithABadMarginOrAnUnknownNameIsDroppedAndTheListStillLoads() throws Exception {
        // The data source GETs ITEMS with category=music, so only music rows are expected.
        JSONObject screenDescription = ListJobTest.listScreen(new JSONObject().put("api", new JSONObject().put("method", "GET")
                .put("end_point", ITEMS).put("args", new JSONObject().put("category", "music"))));
        JSONArray components = screenDescription.getJSONArray("components");
        // margin_left is a word instead of a number, and this component is expected to be dropped.
        components.put(component("simple_text", "broken", null, new JSONObject().put("text", "Broken")
                .put("layout_params", new JSONObject().put("margin_left", "ten"))));
        // No component type has this name, so it is expected to be skipped.
        components.put(component("no_such_component", "ghost", null, null));
        AppDriver.addSections(section("cc_rules", "Rules", screenDescription));
        Activity screen = AppDriver.openSection("cc_rules");
        // At least 8 items means the music rows arrived despite the two bad components.
        waitFor(() -> list(screen) != null && list(screen).getAdapter().getItemCount() >= 8, "the music rows");
        assertTrue(shows(screen, "Blue Note Club"));
        MIABaseContainer container = container(screen);
        // A dropped component is looked up by id and must give null, not a half-built component.
        assertEquals(null, container.getComponentById("broken"));
        assertEquals(null, container.getComponentById("ghost"));

        // a value asked of the data source is the URL it loads, with its parameters
        com.zentetix.miacore.components.models.MessageModel ask = new com.zentetix.miacore.components.models.MessageModel();
        ask.setTrigger_event("getValue");
        // The message goes to the component with id "ds", and its answer comes back directly as
        // the return value.
        Object value = container.getDispatcher().dispatchMessage("ds", ask);
        // The value must be a String that starts with the endpoint and carries category=music from
        // the args. The value itself is shown as the failure message.
        assertTrue(String.valueOf(value), value instanceof String && ((String) value).startsWith(ITEMS) && ((String) value).contains("category=music"));
    }

    @Test
    public void aCachingDataSourceShowsItsLastAnswerWhenTheNetworkFailsAndTheErrorViewWithout() throws Exception {
        // Only cc_cached gets this caching block, with the httpReadOnly provider and path
        // "places". cc_plain has none.
        JSONObject caching = new JSONObject().put("provider", "httpReadOnly").put("args", new JSONObject().put("path", "places"));
        AppDriver.addSections(section("cc_cached", "Cached", ListJobTest.listScreen(new JSONObject().put("caching", caching)
                        .put("api", new JSONObject().put("method", "GET").put("end_point", ITEMS)))),
                section("cc_plain", "Plain", ListJobTest.listScreen(new JSONObject()
                        .put("api", new JSONObject().put("method", "GET").put("end_point", ITEMS).put("args", new JSONObject().put("category", "food"))))));
        Activity first = AppDriver.openSection("cc_cached");
        // More than 10 items means a full page loaded while online, which gives the cache its
        // answer.
        waitFor(() -> list(first) != null && list(first).getAdapter().getItemCount() > 10, "the first page");

        // From here on, requests to the test server fail.
        StubServerListener.call("POST", "/__stub/offline?on=true", null);
        // The section is reopened as a new activity from NavigationFactory's intent for the same
        // instance id.
        Activity again = com.zentetix.miacore.testsupport.AppDriver.open(com.zentetix.miacore.core.NavigationFactory.getInstance()
                .getIntentByInstance(org.robolectric.RuntimeEnvironment.getApplication(), "cc_cached"));
        waitFor(() -> list(again) != null && list(again).getAdapter().getItemCount() > 10, "the cached page");
        assertTrue(shows(again, "Alpine Cafe"));
        // Rows came from the cache, so the no-data message must not appear.
        assertTrue(!shows(again, "Nothing here yet"));

        Activity plain = com.zentetix.miacore.testsupport.AppDriver.open(com.zentetix.miacore.core.NavigationFactory.getInstance()
                .getIntentByInstance(org.robolectric.RuntimeEnvironment.getApplication(), "cc_plain"));
        // Without caching, the failed load ends in the no-data view.
        waitFor(() -> shows(plain, "Nothing here yet"), "the error view");
    }
}
