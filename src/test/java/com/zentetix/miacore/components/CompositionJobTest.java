package com.zentetix.miacore.components;

import static com.zentetix.miacore.components.ComponentsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: composition: a pager whose pages are other sections, a container loaded into a host, a split view. */
@RunWith(RobolectricTestRunner.class)
public class CompositionJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    private static JSONObject textScreen(String text) throws Exception {
        return description(new JSONArray().put(component("simple_text", "text", null, new JSONObject().put("text", text))), null);
    }

    @Test
    public void pagerShowsEachSectionAsAPageAndMovesBetweenThem() throws Exception {
        JSONObject pager = component("page_controller", "pages", null, new JSONObject()
                .put("controller_sequence", new JSONArray()
                        .put(new JSONObject().put("instance_id", "cc_first").put("controller_title", "First"))
                        .put(new JSONObject().put("instance_id", "cc_second").put("controller_title", "Second")))
                .put("layout_params", new JSONObject().put("weight", "1").put("height", "0")));
        addSections(section("cc_first", "First", textScreen("First page text")), section("cc_second", "Second", textScreen("Second page text")),
                section("cc_pages", "Pages", description(new JSONArray()
                        .put(component("std_navbar_styler", "navbar", null, new JSONObject().put("title", "Pages"))).put(pager), null)));
        Activity screen = open("cc_pages");
        waitFor(() -> find(screen.getWindow().getDecorView(), ViewPager.class) != null
                && find(screen.getWindow().getDecorView(), ViewPager.class).getAdapter() != null && shows(screen, "First page text"), "the first page");
        ViewPager pages = find(screen.getWindow().getDecorView(), ViewPager.class);
        assertEquals(2, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        waitFor(() -> shows(screen, "Second page text"), "the second page");
    }

    @Test
    public void aLoadedContainerIsPresentedInsideTheHost() throws Exception {
        JSONObject inner = textScreen("Inner container text");
        addSections(section("cc_host", "Host", description(new JSONArray()
                .put(component("text_button", "box", null, new JSONObject().put("layout_params", new JSONObject().put("height", "50"))))
                .put(component("container_loader", "loader", null, new JSONObject().put("controller_class", "ComponentContainer").put("build_args", inner)))
                .put(component("controller_host", "host", null, new JSONObject().put("layout_params", new JSONObject().put("weight", "1").put("height", "0")))),
                new JSONArray().put(junction("box", "button_press", "loader", "container_loader.load"))
                        .put(junction("loader", "container_loader.did_load", "host", "controller_host.present")))));
        Activity screen = open("cc_host");
        waitFor(() -> screen.getWindow().getDecorView().findViewWithTag("button") != null, "the host screen");
        assertTrue(!shows(screen, "Inner container text"));
        screen.getWindow().getDecorView().findViewWithTag("button").performClick();
        waitFor(() -> shows(screen, "Inner container text"), "the inner container");
    }

    @Test
    public void splitViewShowsBothContainersAroundItsTrack() throws Exception {
        addSections(section("cc_split", "Split", description(new JSONArray()
                .put(component("mia.split_view", "split", null, new JSONObject()
                        .put("background_container", textScreen("Map side").toString())
                        .put("foreground_container", textScreen("List side").toString())
                        .put("layout_params", new JSONObject().put("weight", "1").put("height", "0")))), null)));
        Activity screen = open("cc_split");
        waitFor(() -> shows(screen, "Map side") && shows(screen, "List side"), "both containers");
    }
}
