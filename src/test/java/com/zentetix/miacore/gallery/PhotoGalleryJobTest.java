/*
 * Robolectric tests for the gallery and video sections. One test opens the photo grid, taps a
 * cell, and opens the pager intent it started. It then opens a video detail, taps its picture, and
 * checks that the view intent carries the stub's video URL. Finally it starts the full-screen
 * player with that URL. A second test checks that a video detail still shows its name when the
 * border-radius setting is a decimal string. The after-step resets the stub.
 */
package com.zentetix.miacore.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.FullScreenPlayerActivity;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.PhotoGalleryViewPagerActivity;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A gallery section's grid, the full-screen pager at the tapped photo, the video player. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void gridOpensPagerAtTappedPhotoAndPlayerPlaysVideoUrl() throws Exception {
        // Two sections: a photo gallery keyed by uniqid, and a video detail keyed by uniqueid and
        // gid.
        GalleryTestSupport.addSections(GalleryTestSupport.row("PhotoGalleryGridActivity", "gallery_1", "Our place").put("uniqid", "gal_1"),
                GalleryTestSupport.row("VideoDetailActivity", "video_1", "Videos").put("uniqueid", "vid_1").put("gid", "vgal_1"));
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();

        Intent section = NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "gallery_1");
        Activity grid = AppDriver.open(section);
        // The GridView sits inside the pull-to-refresh wrapper; cells load in the background, so
        // the loop polls for three.
        GridView cells = ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
        for (int i = 0; i < 100 && (cells.getAdapter() == null || cells.getAdapter().getCount() < 3); i++) AppDriver.idle(100);
        assertEquals(3, cells.getAdapter().getCount());

        // Taps position 1, the second photo. The started intent is read from the grid's shadow and
        // opened by hand.
        cells.performItemClick(null, 1, 1);
        Intent pagerIntent = shadowOf(grid).getNextStartedActivity();
        assertEquals(PhotoGalleryViewPagerActivity.class.getName(), pagerIntent.getComponent().getClassName());
        Activity pager = AppDriver.open(pagerIntent);
        ViewPager photos = (ViewPager) pager.findViewById(R.id.galley_view_pager);
        for (int i = 0; i < 100 && photos.getAdapter() == null; i++) AppDriver.idle(100);
        assertEquals(3, photos.getAdapter().getCount());
        // The pager opens at the tapped index. Its label is index + 1 of count, so index 1 of 3
        // reads "2 of 3".
        assertEquals(1, photos.getCurrentItem());
        AppDriver.idle(300);
        // The label is checked only after a further idle.
        assertTrue(AppDriver.visibleText(pager).toString(), AppDriver.visibleText(pager).contains("2 of 3"));

        // the video section: its detail, whose picture plays the video
        Activity video = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "video_1"));
        for (int i = 0; i < 100 && !AppDriver.visibleText(video).contains("A tour of the house"); i++) AppDriver.idle(100);
        assertTrue(AppDriver.visibleText(video).toString(), AppDriver.visibleText(video).contains("A tour of the house"));
        // Tapping the picture starts an ACTION_VIEW intent whose data must equal the videourl the
        // stub returns for vid_1.
        video.findViewById(R.id.pic).performClick();
        Intent watch = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        String videoUrl = watch.getDataString();
        assertEquals(GalleryTestSupport.get("/v2/getvideos.php?uniqid=vid_1").getString("videourl"), videoUrl);
        Intent play = new Intent(RuntimeEnvironment.getApplication(), FullScreenPlayerActivity.class).putExtra("videoUrl", videoUrl);
        // setup() drives the player through create, start and resume with the URL extra.
        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class, play).setup().get();
        PlayerView view = (PlayerView) player.findViewById(R.id.player_view);
        // The player's current media item must point at the same URL.
        assertEquals(videoUrl, view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        view.findViewById(R.id.exo_fullscreen_icon).performClick();
        // The fullscreen icon returns result code 500 and finishes the player.
        assertEquals(500, shadowOf(player).getResultCode());
        assertTrue(player.isFinishing());
    }

    @Test
    public void aVideoDetailShowsItsContentWithADecimalBorderRadiusSetting() throws Exception {
        // The border radius is sent as the decimal string "4.5" rather than a number.
        StubServerListener.call("POST", "/__stub/patch?name=settings", "{\"settings\":{\"app_std_border_radius\":\"4.5\"}}");
        GalleryTestSupport.addSections(GalleryTestSupport.row("VideoDetailActivity", "video_1", "Videos").put("uniqueid", "vid_1").put("gid", "vgal_1"));
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();
        Activity video = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "video_1"));
        TextView name = (TextView) video.findViewById(R.id.name);
        // Polls up to about ten seconds until the name view is shown.
        for (int i = 0; i < 100 && !name.isShown(); i++) AppDriver.idle(100);
        assertTrue(name.isShown());
        assertEquals("A tour of the house", name.getText().toString());
    }
}
