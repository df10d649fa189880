/*
 * Robolectric tests that drive the comments screen against the stub server. Each test starts the
 * app from the splash, fills in the network type names, and seeds or relies on comments held by
 * the stub. It then opens UserCommentsActivity for one content id in the "events" section and
 * polls the list adapter until it reaches the expected size. The after-step empties both the stub
 * and the static user store, so comments and tokens from one test never reach the next.
 */
package com.zentetix.miacore.gallery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.UserCommentWrapper;
import com.zentetix.miacore.core.UserCommentsActivity;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The comment list's paging (older pages put above) and a post the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class CommentsRulesTest {

    /**
     * Runs before every test. connectWifi is called once the app has started; its lifecycle
     * callback also covers the comments activity each test opens afterwards.
     */
    @Before
    public void start() throws Exception {
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();
    }

    @After
    public void reset() throws Exception {
        // Drops every comment the test posted, so each test seeds its own twelve from nothing.
        StubServerListener.call("POST", "/__stub/reset", null);
        // the user store is a static singleton that would carry this login into the next test
        UserData.getInstance(RuntimeEnvironment.getApplication()).deleteUserData();
        // deleteUserData only clears the stored values. Nulling the field means the next test's
        // getInstance call cannot hand back this object.
        UserData.instance = null;
    }

    /**
     * Every test here uses the "events" section; only the content id varies.
     */
    private static Activity open(String contentId) throws Exception {
        return AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserCommentsActivity.class)
                .putExtra(UserCommentsActivity.CONTENT_ID, contentId).putExtra(UserCommentsActivity.SECTION_ID, "events"));
    }

    /**
     * Polls up to 100 times with idle(100) between checks, about ten seconds, until an adapter
     * exists and holds exactly count rows. It returns the real count, so the caller's assertEquals
     * reports the actual number when the wait runs out.
     */
    private static int waitForCount(ListView list, int count) throws Exception {
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != count); i++) AppDriver.idle(100);
        return list.getAdapter().getCount();
    }

    private static String text(ListView list, int position) {
        // Every adapter item is expected to be a UserCommentModel; any other type would throw
        // ClassCastException here.
        return ((UserCommentWrapper.UserCommentModel) list.getAdapter().getItem(position)).getText();
    }

    @Test
    public void loadMoreAddsTheOlderPageAboveUntilTheEnd() throws Exception {
        // Seeds Comment 1 to Comment 12 in that order as tok-marco. The "+" in the query string is
        // an encoded space.
        for (int i = 1; i <= 12; i++) {
            StubServerListener.call("GET", "/v2/comments/postcomment.php?token=tok-marco&section=events&contentid=ev_2&text=Comment+" + i, null);
        }
        Activity screen = open("ev_2");
        ListView list = (ListView) screen.findViewById(R.id.comments_list);
        // The first page holds the newest ten of twelve, oldest at the top. 12 − 10 = 2 are held
        // back, so row 0 is Comment 3 and row 9 is Comment 12.
        assertEquals(10, waitForCount(list, 10));
        assertEquals("Comment 3", text(list, 0));
        assertEquals("Comment 12", text(list, 9));
        View more = screen.findViewById(R.id.reaload_button);
        assertEquals(View.VISIBLE, more.getVisibility());

        // Loading more puts the two held-back comments above the others: 12 rows, Comment 1 at row
        // 0. The button hides because nothing older is left.
        more.performClick();
        assertEquals(12, waitForCount(list, 12));
        assertEquals("Comment 1", text(list, 0));
        assertEquals("Comment 12", text(list, 11));
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void aPostAfterLoadingMoreReloadsTheNewestPageWithTheNewCommentAndPagingGoesOn() throws Exception {
        for (int i = 1; i <= 12; i++) {
            StubServerListener.call("GET", "/v2/comments/postcomment.php?token=tok-marco&section=events&contentid=ev_2&text=Comment+" + i, null);
        }
        // The new comment is posted as a different user than the seeded ones.
        UserData.getInstance(RuntimeEnvironment.getApplication()).save(UserData.KEY_TOKEN, "tok-anna");
        Activity screen = open("ev_2");
        ListView list = (ListView) screen.findViewById(R.id.comments_list);
        assertEquals(10, waitForCount(list, 10));
        View more = screen.findViewById(R.id.reaload_button);
        more.performClick();
        assertEquals(12, waitForCount(list, 12));

        ((EditText) screen.findViewById(R.id.message)).setText("Comment 13");
        screen.findViewById(R.id.send_comment).performClick();
        // After the post the list drops the loaded older page and shows the newest ten of
        // thirteen. Rows 0 to 9 are Comment 4 to Comment 13, and the button shows again because
        // three older comments remain.
        assertEquals(10, waitForCount(list, 10));
        assertEquals("Comment 4", text(list, 0));
        assertEquals("Comment 13", text(list, 9));
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        // The next page brings all 13, with Comment 1 at the top and no more to load.
        assertEquals(13, waitForCount(list, 13));
        assertEquals("Comment 1", text(list, 0));
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void refusedPostShowsTheServerMessageAndKeepsTheList() throws Exception {
        // The stub answers a post made with this token with an error message instead of accepting
        // it.
        UserData.getInstance(RuntimeEnvironment.getApplication()).save(UserData.KEY_TOKEN, "expired-token");
        Activity screen = open("ev_1");
        ListView list = (ListView) screen.findViewById(R.id.comments_list);
        // ev_1 already holds two comments in the stub's data; none are seeded here.
        assertEquals(2, waitForCount(list, 2));
        ((EditText) screen.findViewById(R.id.message)).setText("Anyone there?");
        screen.findViewById(R.id.send_comment).performClick();
        AppDriver.idle(300);
        // The error is a framework AlertDialog; its text is read from the standard message view.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please log in first", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The refused post neither adds a row nor reloads the list away.
        assertEquals(2, list.getAdapter().getCount());
    }
}
