/*
 * Drives one container section end to end under Robolectric through AppDriver. The home
 * description holds a navbar with one right button, a text and a segue component, and a junction
 * links the button's pressed event to the segue. Settings are patched on the test server to menu
 * navigation before the section opens. The test then checks the drawer, taps the right button,
 * follows the started intent into a child container and expects a back button there. reset runs
 * after the test, so that patch does not reach later tests.
 */
package com.zentetix.miacore.components;

import static com.zentetix.miacore.components.ComponentsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A container screen with its navigation bar (title, menu button opening the drawer, right buttons), a segue from a right button. */
@RunWith(RobolectricTestRunner.class)
public class ContainerJobTest {

    /**
     * Runs after every test, so settings patches and switches posted by one test are cleared
     * before the next one starts.
     */
    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * Component order is navbar, intro text, then the segue. The single junction is the only link
     * in this description from the right button "next" to the segue's perform.
     */
    static JSONObject homeScreen() throws Exception {
        return description(new JSONArray()
                .put(component("std_navbar_styler", "navbar", null, new JSONObject().put("title", "Home")
                        .put("right_buttons", new JSONArray().put(new JSONObject().put("id", "next").put("icon", "f054")))))
                .put(component("simple_text", "intro", null, new JSONObject().put("text", "Welcome to the sample app")))
                .put(component("segue_to_instance", "go", null, new JSONObject().put("ctrl_instance_id", "cc_about"))),
                new JSONArray().put(junction("navbar", "navbar.button.next.pressed", "go", "segue.perform")));
    }

    /** Draws frames while the clock moves on, so that an animation settles (Robolectric draws none by itself). */
    private static void frames(Activity activity) {
        // A 10x10 bitmap is enough because nothing is read from the pixels. Drawing only has to
        // happen so that animation steps are taken.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // 40 rounds of 20 ms move the clock by 800 ms in all, with one draw after each step.
        for (int i = 0; i < 40; i++) {
            // idleFor advances the paused main looper's clock and runs whatever falls due in that
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void navbarShowsTitleMenuButtonAndRightButtonWhoseTapOpensTheLinkedSectionWithABackButton() throws Exception {
        AppDriver.addSections(section("cc_home", "Home", homeScreen()));
        // navigation_t is set to menu before the section opens, which is why the navbar is
        // expected to carry a left menu button and a drawer.
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("settings", new JSONObject().put("navigation_t", "menu")).toString());
        Activity home = AppDriver.openSection("cc_home");
        // waitFor polls until the condition holds. The second argument names what was awaited.
        waitFor(() -> shows(home, "Welcome to the sample app"), "the home screen");
        assertEquals("Home", ((TextView) home.findViewById(R.id.navbar_label_title)).getText().toString());

        // menu navigation: the left button opens the drawer with the sections
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        ((ViewGroup) home.findViewById(R.id.navbar_container_left)).getChildAt(0).performClick();
        // The click only starts the drawer's open animation. Without these frames, isDrawerOpen
        // would be read before the animation settles.
        frames(home);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT) && shows(home, "About us"));
        // Passing false closes the drawer without animation, so the navbar is usable again without
        // drawing more frames.
        drawer.closeDrawer(Gravity.LEFT, false);
        ViewGroup right = home.findViewById(R.id.navbar_container_right);
        // One entry in right_buttons gives exactly one child here.
        assertEquals(1, right.getChildCount());

        right.getChildAt(0).performClick();
        // The segue is expected to start a new activity, and the intent it started is returned for
        // inspection.
        Intent about = AppDriver.waitForStartedActivity(home);
        assertEquals(ComponentContainer.class.getName(), about.getComponent().getClassName());
        // The instance_id extra carries the ctrl_instance_id given in the segue's args.
        assertEquals("cc_about", about.getStringExtra("instance_id"));
        // Reading the extra through get and String.valueOf lets the check pass whether it was
        // stored as a boolean or as the string "true".
        assertEquals("true", String.valueOf(about.getExtras().get("isChild")));

        Activity child = AppDriver.open(about);
        // The child's navbar title switches to the linked section's title once it has loaded.
        waitFor(() -> "About us".equals(((TextView) child.findViewById(R.id.navbar_label_title)).getText().toString()), "the linked section");
        ViewGroup left = child.findViewById(R.id.navbar_container_left);
        // In the child, the left container must hold a visible first view, the back button, where
        // the home screen had its menu button.
        assertTrue(left.getChildCount() > 0 && left.getChildAt(0).getVisibility() == View.VISIBLE);
    }
}
