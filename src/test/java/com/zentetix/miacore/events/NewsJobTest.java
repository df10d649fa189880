/*
 * Checks the news screens. In a multi-location setup the location popup reloads the list with one
 * place's news, and a row opens NewsDetailActivity with the right fields. A news item with an
 * empty image shows the app icon. A one-tier section whose category name has a space lists only
 * that category, and a category picked after a second page replaces the list instead of extending
 * it. Settings and news data are patched in the backend before the screen opens, and the @After
 * reset undoes those patches.
 */
package com.zentetix.miacore.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.NewsDetailActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** The news list with its location filter, and a news detail. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void locationFilterReloadsTheNewsOfThatPlaceAndARowOpensItsDetail() throws Exception {
        // Turns on multi-location mode; the test then expects the changePlace control to be
        // visible in the list header.
        StubServerListener.call("POST", "/__stub/patch?name=settings", "{\"settings\":{\"app_std_is_multilocation_app\":\"YES\"}}");
        JSONArray rows = EventsTestSupport.data().getJSONArray("news");
        // Empties the first news item's image so its row has to show the placeholder.
        rows.getJSONObject(0).put("image", "");
        EventsTestSupport.patch("news", rows);
        Activity news = AppDriver.openSection("news_1");
        ListView list = EventsTestSupport.list(news);
        assertEquals(10, Lists.waitForRows(list, 10));
        // a news without a picture shows the list's placeholder: the app's icon
        int first = Lists.column(list, "title").indexOf(rows.getJSONObject(0).getString("title")) + list.getHeaderViewsCount();
        Drawable placeholder = ((ImageView) list.getChildAt(first - list.getFirstVisiblePosition()).findViewById(R.id.smallpic)).getDrawable();
        // sameAs compares the two bitmaps pixel by pixel, since the drawables are separate
        // objects.
        assertTrue(((BitmapDrawable) placeholder).getBitmap().sameAs(((BitmapDrawable) news.getDrawable(it.norrania.norrania.R.mipmap.ic_launcher)).getBitmap()));

        // tableHeader is a field of the activity, read through reflection.
        View changePlace = ((View) ReflectionHelpers.getField(news, "tableHeader")).findViewById(R.id.changePlace);
        assertEquals(View.VISIBLE, changePlace.getVisibility());
        // Clicks up to 50 times until a popup exists, since an early click may not open one yet.
        for (int i = 0; i < 50 && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == null; i++) {
            changePlace.performClick();
            AppDriver.idle(100);
        }
        ListView places = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Harbour", places.getAdapter().getItem(1));
        // Picks item 1, Harbour.
        places.performItemClick(null, 1, 1);

        // The Harbour location has 5 news items in the backend data.
        assertEquals(5, Lists.waitForRows(list, 5));
        List<String> titles = Lists.column(list, "title");
        assertTrue(titles.toString(), titles.contains("Ferry timetable for winter") && !titles.contains("New tram line opens"));
        // The reload sends location_id=loc_harbour to getnews.php.
        assertTrue(StubServerListener.requests("getnews.php").stream().anyMatch(u -> u.contains("location_id=loc_harbour")));

        // The position equal to the header count is the first data row; the id passed is 0.
        list.performItemClick(list.getChildAt(1), list.getHeaderViewsCount(), 0);
        Intent open = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), open.getComponent().getClassName());
        Activity detail = AppDriver.open(open);
        // The detail fills its fields asynchronously, so the test polls until the name is
        // non-empty.
        for (int i = 0; i < 100 && ((TextView) detail.findViewById(R.id.name)).getText().length() == 0; i++) AppDriver.idle(100);
        assertEquals("Harbour festival programme", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertEquals("Culture", ((TextView) detail.findViewById(R.id.category)).getText().toString());
    }

    @Test
    public void oneTierSectionWithASpacedCategoryNameShowsThatCategorysNews() throws Exception {
        EventsTestSupport.addSections(new JSONObject().put("android_controller", "NewsListActivity").put("instance_id", "news_city")
                .put("category", "City life").put("category_type", "one"));
        ListView list = EventsTestSupport.list(AppDriver.openSection("news_city"));
        // 6 rows, all carrying the category name with the space, "City life".
        assertEquals(6, Lists.waitForRows(list, 6));
        assertEquals(List.of("City life"), Lists.column(list, "category").stream().distinct().collect(Collectors.toList()));
    }

    @Test
    public void aCategoryPickedAfterAPageLoadReplacesTheList() throws Exception {
        Activity news = AppDriver.openSection("news_1");
        ListView list = EventsTestSupport.list(news);
        assertEquals(10, Lists.waitForRows(list, 10));
        Lists.scrollToEnd(list);
        // Page 1 holds 10 rows and page 2 adds 2.
        assertEquals(12, Lists.waitForRows(list, 12));
        Lists.pickCategory(news, "Culture");
        // 6 Culture rows, not 6 added to the 12 already shown, so picking a category replaces the
        // list; the count is read at once, with no wait.
        assertEquals(6, Lists.count(list));
        assertEquals(List.of("Culture"), Lists.column(list, "category").stream().distinct().collect(Collectors.toList()));
    }
}
