/*
 * Checks that the tutorial screen opens from two entry points and keeps its content. One test
 * patches a section's tutorial_key so its navbar button starts TutorialActivity. Another sets the
 * navigation to a drawer menu and adds a tutorial section whose controller_args are the tutorial
 * setting read from the stub's settings. Both open the started intent and check the ViewPager's
 * pages. A third test builds the activity directly with those pages and recreates it.
 */
package com.zentetix.miacore.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.TutorialActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The tutorial, from the navbar button (the setting named by tutorial_key) or a menu row: its pages, paged, the close button where set. */
@RunWith(RobolectricTestRunner.class)
public class TutorialJobTest {

    @After
    public void resetBackend() throws Exception {
        // Posts the stub's reset after each test so the next one starts from its initial data.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void navbarButtonOpensTheTutorialPagesNamedByTheSectionsTutorialKey() throws Exception {
        // news_tutorial names the setting whose pages the button shows; the assertions below
        // expect two of them, Welcome first and Stay in touch second.
        Navigation.patchSection("news_1", "tutorial_key", "news_tutorial");
        Activity news = Navigation.openSection("news_1");
        Navigation.drain(news);
        news.findViewById(R.id.tutorialButton).performClick();
        Intent started = AppDriver.waitForStartedActivity(news);
        assertEquals(TutorialActivity.class.getName(), Navigation.className(started));

        Activity tutorial = AppDriver.open(started);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(AppDriver.visibleText(tutorial).contains("Welcome"));
        // Passing false jumps without the smooth scroll, and the idle lets the second page lay out
        // before its text is read.
        pager.setCurrentItem(1, false);
        AppDriver.idle(200);
        assertTrue(AppDriver.visibleText(tutorial).contains("Stay in touch"));
    }

    @Test
    public void menuTutorialRowOpensItsPagesWithTheCloseButtonThatCloses() throws Exception {
        // Switches the navigation type to the menu so the added tutorial section is reached as a
        // drawer row, tapped below by its text Tour.
        Navigation.patch("navigation_t", "menu");
        // controller_args carries the pages the settings hold under news_tutorial, so the row
        // opens the same two pages as the navbar button.
        AppDriver.addSections(new JSONObject().put("android_controller", "TutorialViewController").put("instance_id", "tutorial_1")
                .put("title_key", "tutorial_title").put("main_category", "Info")
                .put("controller_args", new JSONObject(StubServerListener.call("GET", "/getsettings.php", null))
                        .getJSONObject("settings").getString("news_tutorial")));
        Activity root = Navigation.start();
        // The root starts the news screen, which is opened here so that its drawer can be used.
        Activity news = AppDriver.open(AppDriver.waitForStartedActivity(root));
        Navigation.drain(news);
        ((DrawerLayout) news.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        AppDriver.idle(200);
        Navigation.tap(news, "Tour");
        Intent started = AppDriver.waitForStartedActivity(news);
        assertEquals(TutorialActivity.class.getName(), Navigation.className(started));

        Activity tutorial = AppDriver.open(started);
        assertEquals(2, ((ViewPager) tutorial.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(AppDriver.visibleText(tutorial).contains("Welcome"));
        // When the tutorial is opened from a menu row, the close button is shown, and its click
        // finishes the activity.
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.close).getVisibility());
        tutorial.findViewById(R.id.close).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aTutorialPageKeepsItsTextWhenTheScreenIsRecreated() throws Exception {
        // The app is started from the splash before the activity is built by hand with the
        // tutorial pages as controller_args.
        AppDriver.startFromSplash(null);
        String pages = new JSONObject(StubServerListener.call("GET", "/getsettings.php", null)).getJSONObject("settings").getString("news_tutorial");
        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("controller_args", pages)).setup();
        AppDriver.idle(200);
        assertTrue(AppDriver.visibleText(tutorial.get()).contains("Welcome"));
        // a rotation: the pages come back from their saved state
        tutorial.recreate();
        AppDriver.idle(200);
        assertTrue(AppDriver.visibleText(tutorial.get()).toString(), AppDriver.visibleText(tutorial.get()).contains("Welcome"));
    }
}
