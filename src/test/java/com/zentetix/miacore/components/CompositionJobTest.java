/*
 * Exercises how component screens combine: a page controller whose pages are other sections, and a
 * segue to another instance that returns a result. It also covers a segue from a data-source row
 * that passes the row as context, a container loaded into a host, and a split view of two
 * containers. Each test registers sections built with ComponentsTestSupport, opens the top one and
 * waits for text. Rendering and stub server calls finish only after idle time. Junctions wire
 * component signals to receptors, and the stub server is reset after each test.
 */
package com.zentetix.miacore.components;

import static com.zentetix.miacore.components.ComponentsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Composition: a segue to an instance and back with its result, a segue from a list row with the row as context, a pager whose pages are other sections, a container loaded into a host, a split view. */
@RunWith(RobolectricTestRunner.class)
public class CompositionJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    private static JSONObject textScreen(String text) throws Exception {
        // A one-component description showing the given text; a value such as
        // $mia.context.subtitle is filled from the screen's context, as the row test checks.
        return description(new JSONArray().put(component("simple_text", "text", null, new JSONObject().put("text", text))), null);
    }

    @Test
    public void pagerShowsEachSectionAsAPageAndMovesBetweenThem() throws Exception {
        // Two pages in order, each naming a registered section by instance_id; weight 1 with
        // height 0 lets the pager take the remaining height.
        JSONObject pager = component("page_controller", "pages", null, new JSONObject()
                .put("controller_sequence", new JSONArray()
                        .put(new JSONObject().put("instance_id", "cc_first").put("controller_title", "First"))
                        .put(new JSONObject().put("instance_id", "cc_second").put("controller_title", "Second")))
                .put("layout_params", new JSONObject().put("weight", "1").put("height", "0")));
        AppDriver.addSections(section("cc_first", "First", textScreen("First page text")), section("cc_second", "Second", textScreen("Second page text")),
                section("cc_pages", "Pages", description(new JSONArray()
                        .put(component("std_navbar_styler", "navbar", null, new JSONObject().put("title", "Pages"))).put(pager), null)));
        Activity screen = AppDriver.openSection("cc_pages");
        // The pager, its adapter and the first page's text are awaited together, since pages are
        // filled after the screen opens.
        waitFor(() -> find(screen.getWindow().getDecorView(), ViewPager.class) != null
                && find(screen.getWindow().getDecorView(), ViewPager.class).getAdapter() != null && shows(screen, "First page text"), "the first page");
        ViewPager pages = find(screen.getWindow().getDecorView(), ViewPager.class);
        // One page per controller_sequence entry.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("Pages", ((TextView) screen.findViewById(R.id.navbar_label_title)).getText().toString());
        // The second page's section is expected on screen only after this move.
        pages.setCurrentItem(1);
        waitFor(() -> shows(screen, "Second page text"), "the second page");
    }

    @Test
    public void aSegueOpensTheInstanceWhoseResultComesBackOnReturn() throws Exception {
        // The picker's button makes its own field emit its text, and that value goes to the
        // container's result_send receptor, which returns it to the screen that opened the picker.
        JSONObject picker = description(new JSONArray().put(component("text_button", "box", null, null)), new JSONArray()
                .put(junction("box", "button_press", "box", "textfield_emitText"))
                .put(junction("box", "textfield_value", "container", "container.result_send")));
        // The asking screen: the navbar button with id pick performs the segue to cc_picker, and
        // the segue's s_on_dismiss signal writes the returned value into the answer field.
        AppDriver.addSections(section("cc_picker", "Picker", picker), section("cc_ask", "Ask", description(new JSONArray()
                .put(component("std_navbar_styler", "navbar", null, new JSONObject().put("title", "Ask")
                        .put("right_buttons", new JSONArray().put(new JSONObject().put("id", "pick").put("icon", "f054")))))
                .put(component("text_button", "answer", null, null))
                .put(component("segue_to_instance", "go", null, new JSONObject().put("ctrl_instance_id", "cc_picker"))),
                new JSONArray().put(junction("navbar", "navbar.button.pick.pressed", "go", "segue.perform"))
                        .put(junction("go", "s_on_dismiss", "answer", "textfield_setText")))));
        AppDriver.startFromSplash(null);
        // Built with an ActivityController rather than opened through AppDriver, so the test can
        // pause and resume it by hand around the picker.
        ActivityController<ComponentContainer> ask = Robolectric.buildActivity(ComponentContainer.class,
                NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "cc_ask")).setup();
        // Waits until the single right navbar button, pick, is in place.
        waitFor(() -> ((ViewGroup) ask.get().findViewById(R.id.navbar_container_right)).getChildCount() == 1, "the asking screen");
        ((ViewGroup) ask.get().findViewById(R.id.navbar_container_right)).getChildAt(0).performClick();
        // The asker is paused as the picker comes to the front, so the later resume is when it
        // takes the result.
        ask.pause();

        // The picker is built from the intent the asker started.
        ActivityController<ComponentContainer> pick = Robolectric.buildActivity(ComponentContainer.class, AppDriver.waitForStartedActivity(ask.get())).setup();
        waitFor(() -> pick.get().getWindow().getDecorView().findViewWithTag("button") != null, "the picker");
        ((EditText) pick.get().getWindow().getDecorView().findViewWithTag("textfield")).setText("Blue");
        // The text is set before the press, so textfield_emitText sends Blue as the result.
        pick.get().getWindow().getDecorView().findViewWithTag("button").performClick();
        ((ViewGroup) pick.get().findViewById(R.id.navbar_container_left)).getChildAt(0).performClick();
        // The left navbar button must have finished the picker.
        assertTrue(pick.get().isFinishing());
        pick.pause();
        // Resuming the asker is the point where the dismissed segue's value reaches the answer
        // field.
        ask.resume();
        waitFor(() -> shows(ask.get(), "Blue"), "the picked answer");
    }

    @Test
    public void aSegueFromADataSourceRowShowsTheRowAsTheInstancesContext() throws Exception {
        // Cell binding: each item's title field fills the cell's headline label.
        JSONObject cell = new JSONObject().put("name", "row").put("template", "MIASimpleCell").put("descriptor", new JSONArray()
                .put(new JSONObject().put("field", "title").put("target", "headlineLabel").put("type", "string")));
        // cc_row shows only its context's subtitle, so its text reveals which row it received.
        AppDriver.addSections(section("cc_row", "Row", textScreen("$mia.context.subtitle")), section("cc_rows", "Rows", description(new JSONArray()
                .put(component("data_source", "ds", null, new JSONObject().put("api", new JSONObject().put("method", "GET").put("end_point", ITEMS))))
                .put(component("list_view", "list", "ds", new JSONObject().put("bindings", new JSONArray().put(cell))
                        .put("layout_params", new JSONObject().put("weight", "1").put("height", "0"))))
                .put(component("segue_to_instance", "go", "ds", new JSONObject().put("ctrl_instance_id", "cc_row"))), null)));
        Activity screen = AppDriver.openSection("cc_rows");
        // Waits for the view holder at adapter position 1, the second row, to be laid out.
        waitFor(() -> list(screen) != null && list(screen).findViewHolderForAdapterPosition(1) != null, "the rows");
        list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The segue targets ds, so the clicked row becomes the context of the opened cc_row
        // screen.
        Activity row = AppDriver.open(AppDriver.waitForStartedActivity(screen));
        waitFor(() -> !AppDriver.visibleText(row).isEmpty(), "the row's screen");
        // The whole visible text must be just that row's subtitle.
        assertEquals(List.of("Music, street 2"), AppDriver.visibleText(row));
    }

    @Test
    public void aLoadedContainerIsPresentedInsideTheHost() throws Exception {
        JSONObject inner = textScreen("Inner container text");
        // A press loads the inner description as a ComponentContainer, and the loader's did_load
        // signal presents it in the host below.
        AppDriver.addSections(section("cc_host", "Host", description(new JSONArray()
                .put(component("text_button", "box", null, new JSONObject().put("layout_params", new JSONObject().put("height", "50"))))
                .put(component("container_loader", "loader", null, new JSONObject().put("controller_class", "ComponentContainer").put("build_args", inner)))
                .put(component("controller_host", "host", null, new JSONObject().put("layout_params", new JSONObject().put("weight", "1").put("height", "0")))),
                new JSONArray().put(junction("box", "button_press", "loader", "container_loader.load"))
                        .put(junction("loader", "container_loader.did_load", "host", "controller_host.present")))));
        Activity screen = AppDriver.openSection("cc_host");
        waitFor(() -> screen.getWindow().getDecorView().findViewWithTag("button") != null, "the host screen");
        // Nothing of the inner container is shown before the press, so its appearance comes from
        // the junctions.
        assertTrue(!shows(screen, "Inner container text"));
        screen.getWindow().getDecorView().findViewWithTag("button").performClick();
        waitFor(() -> shows(screen, "Inner container text"), "the inner container");
    }

    @Test
    public void aContainerLoadedAgainKeepsTheContextTheLoaderWasGiven() throws Exception {
        // On each press the field's text passes through the context adapter, keyed as subtitle,
        // into the loader's context; the loader then loads and emits, and its container signal
        // presents the result in the host.
        AppDriver.addSections(section("cc_shelf", "Shelf", description(new JSONArray()
                .put(component("text_button", "box", null, new JSONObject().put("layout_params", new JSONObject().put("height", "50"))))
                .put(component("context_adapter", "adapter", null, new JSONObject().put("key", "subtitle")))
                .put(component("container_loader", "loader", null, new JSONObject().put("controller_class", "ComponentContainer")
                        .put("build_args", textScreen("$mia.context.subtitle"))))
                .put(component("controller_host", "host", null, new JSONObject().put("layout_params", new JSONObject().put("weight", "1").put("height", "0")))),
                new JSONArray().put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "adapter", "adapt"))
                        .put(junction("adapter", "emit", "loader", "container_loader.context"))
                        .put(junction("box", "button_press", "loader", "container_loader.load"))
                        .put(junction("box", "button_press", "loader", "container_loader.emit"))
                        .put(junction("loader", "container_loader.container", "host", "controller_host.present")))));
        Activity screen = AppDriver.openSection("cc_shelf");
        waitFor(() -> screen.getWindow().getDecorView().findViewWithTag("button") != null, "the shelf screen");
        ((EditText) screen.getWindow().getDecorView().findViewWithTag("textfield")).setText("Blue");
        // One press sets the context, loads the container and presents it.
        screen.getWindow().getDecorView().findViewWithTag("button").performClick();
        // the field and the loaded container both show it
        waitFor(() -> AppDriver.visibleText(screen).stream().filter("Blue"::equals).count() == 2, "the loaded container with its context");

        // loaded again: the new container shows the same context
        screen.getWindow().getDecorView().findViewWithTag("button").performClick();
        // A second press builds a new container, and the idle time lets it replace the old one.
        AppDriver.idle(500);
        // Still exactly two Blue texts, the field and the reloaded container, so the context was
        // kept and the old container is not shown beside the new one.
        assertEquals(AppDriver.visibleText(screen).toString(), 2, AppDriver.visibleText(screen).stream().filter("Blue"::equals).count());
    }

    @Test
    public void splitViewShowsBothContainersAroundItsTrack() throws Exception {
        // The split view takes both container descriptions as JSON strings, not nested objects.
        AppDriver.addSections(section("cc_split", "Split", description(new JSONArray()
                .put(component("mia.split_view", "split", null, new JSONObject()
                        .put("background_container", textScreen("Map side").toString())
                        .put("foreground_container", textScreen("List side").toString())
                        .put("layout_params", new JSONObject().put("weight", "1").put("height", "0")))), null)));
        Activity screen = AppDriver.openSection("cc_split");
        // Both sides must be on screen at the same time.
        waitFor(() -> shows(screen, "Map side") && shows(screen, "List side"), "both containers");
    }
}
