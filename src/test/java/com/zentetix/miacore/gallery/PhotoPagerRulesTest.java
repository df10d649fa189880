/*
 * Robolectric tests for the full-screen photo pager and an empty gallery. The pager is opened
 * directly with the extras of each caller. A detail sends image names plus the tapped name, and a
 * gallery view sends URLs, a position and a flag that hides the grid button. The empty gallery
 * gal_9 is added before the app starts in every test. The after-step resets the stub.
 */
package com.zentetix.miacore.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.PhotoGalleryGridActivity;
import com.zentetix.miacore.core.PhotoGalleryViewPagerActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The full-screen pager as each caller opens it (a detail's names with the tapped one, a gallery
 * view's URLs), and a gallery section whose gallery has no photos.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPagerRulesTest {

    @Before
    public void start() throws Exception {
        // gal_9 holds no photos in the stub's data; only the empty-gallery test opens it.
        GalleryTestSupport.addSections(GalleryTestSupport.row("PhotoGalleryGridActivity", "gallery_9", "Nothing yet").put("uniqid", "gal_9"));
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();
    }

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void detailNamesOpenAtTheTappedImageAndOfferTheGrid() throws Exception {
        // CopyOnWriteArrayList is Serializable, so putExtra stores it through the Serializable
        // overload.
        CopyOnWriteArrayList<String> names = new CopyOnWriteArrayList<>(Arrays.asList("a.jpg", "b.jpg", "c.jpg"));
        Activity pager = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), PhotoGalleryViewPagerActivity.class)
                .putExtra("imageList", names).putExtra("image", "c.jpg"));
        ViewPager photos = (ViewPager) pager.findViewById(R.id.galley_view_pager);
        assertEquals(3, photos.getAdapter().getCount());
        // The "image" extra picks the start page by name: c.jpg is index 2, shown as "3 of 3".
        assertEquals(2, photos.getCurrentItem());
        assertTrue(AppDriver.visibleText(pager).contains("3 of 3"));

        View grid = pager.findViewById(R.id.gallery_gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        grid.performClick();
        Intent cells = shadowOf(pager).getNextStartedActivity();
        assertEquals(PhotoGalleryGridActivity.class.getName(), cells.getComponent().getClassName());
        // The grid receives the same names as a string list extra. List equality compares
        // elements, so the list types may differ.
        assertEquals(new ArrayList<>(names), cells.getStringArrayListExtra("imageList"));
    }

    @Test
    public void emptyGalleryShowsTheNoDataView() throws Exception {
        Activity grid = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "gallery_9"));
        View noData = grid.findViewById(R.id.eView);
        // Polls up to about ten seconds for the no-data view, which shows once the empty result
        // has arrived.
        for (int i = 0; i < 100 && noData.getVisibility() != View.VISIBLE; i++) AppDriver.idle(100);
        assertEquals(View.VISIBLE, noData.getVisibility());
        // An empty gallery hides the grid itself.
        assertEquals(View.GONE, grid.findViewById(R.id.pull_refresh_grid).getVisibility());
    }

    @Test
    public void galleryViewUrlsOpenAtPositionWithoutGrid() throws Exception {
        CopyOnWriteArrayList<String> urls = new CopyOnWriteArrayList<>(Arrays.asList("https://content.example/cdn/x/1.jpg", "https://content.example/cdn/x/2.jpg"));
        Activity pager = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), PhotoGalleryViewPagerActivity.class)
                .putExtra("imageUrls", urls).putExtra("position", 1).putExtra("hide_grid_button", true).putExtra("title", "Our place"));
        ViewPager photos = (ViewPager) pager.findViewById(R.id.galley_view_pager);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(1, photos.getCurrentItem());
        assertEquals(View.GONE, pager.findViewById(R.id.gallery_gridview).getVisibility());
    }
}
