/*
 * Drives the comments screen of event ev_1. It lists 2 comments, and a send while logged out
 * starts LoginViewActivity; after a token is saved, a reopened screen posts, replies, deletes its
 * own comment after confirmation and reports another. Rows are found by comment text through the
 * adapter's UserCommentModel items. tap clicks a row's wrapper to open its action dialog, press
 * looks up a button by label in the latest dialog's view tree, and rowText joins all texts of one
 * row. The second test checks that after a reply is sent, the next message becomes a new comment
 * instead of another reply. @After clears the backend and the logged-in user.
 */
package com.zentetix.miacore.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.LoginViewActivity;
import com.zentetix.miacore.core.UserCommentWrapper;
import com.zentetix.miacore.core.UserCommentsActivity;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An event's comments: list, login asked before posting, post, reply, delete own, report abuse. */
@RunWith(RobolectricTestRunner.class)
public class CommentsJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
        // the user store is a static singleton that would carry this login into the next test
        UserData.getInstance(RuntimeEnvironment.getApplication()).deleteUserData();
        // Clearing the static field makes the next getInstance build a fresh store.
        UserData.instance = null;
    }

    @Test
    public void listPostReplyDeleteAndReport() throws Exception {
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();
        // CONTENT_ID and SECTION_ID select whose comments the screen loads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserCommentsActivity.class)
                .putExtra(UserCommentsActivity.CONTENT_ID, "ev_1").putExtra(UserCommentsActivity.SECTION_ID, "events");
        Activity screen = AppDriver.open(intent);
        ListView list = (ListView) screen.findViewById(R.id.comments_list);
        assertEquals(2, waitForCount(list, 2));

        // logged out: sending asks for the login first
        ((EditText) screen.findViewById(R.id.message)).setText("Hello from the app");
        screen.findViewById(R.id.send_comment).performClick();
        // The login start is read from the application's shadow, not from the screen's.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginViewActivity.class.getName(), login.getComponent().getClassName());

        // after logging in, back on the comments (the list now marks her own comments)
        UserData.getInstance(screen).save(UserData.KEY_TOKEN, "tok-anna");
        // Reopened so that the screen reads the saved token when it starts.
        screen = AppDriver.open(intent);
        list = (ListView) screen.findViewById(R.id.comments_list);
        assertEquals(2, waitForCount(list, 2));
        ((EditText) screen.findViewById(R.id.message)).setText("Hello from the app");
        screen.findViewById(R.id.send_comment).performClick();
        // The posted comment brings the count to 3.
        assertEquals(3, waitForCount(list, 3));
        assertNotNull(row(list, "Hello from the app"));

        // reply to Marco's comment: its row then shows the reply
        tap(list, "Great evening, see you next year!");
        // press looks up the Reply button in the action dialog that tap opened.
        press("Reply");
        ((EditText) screen.findViewById(R.id.message)).setText("Thanks Marco");
        screen.findViewById(R.id.send_comment).performClick();
        // The reply shows inside the parent row, not as a new row, so the test polls that row's
        // texts.
        for (int i = 0; i < 100 && !rowText(list, "Great evening, see you next year!").contains("Thanks Marco"); i++) AppDriver.idle(100);
        assertTrue(rowText(list, "Great evening, see you next year!").contains("Thanks Marco"));

        // delete her own comment, after confirming
        tap(list, "Hello from the app");
        press("Delete");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, waitForCount(list, 2));

        // report Marco's comment
        tap(list, "Great evening, see you next year!");
        press("Report abuse");
        Dialog report = latestDialog();
        ((EditText) report.findViewById(R.id.message)).setText("Spam");
        report.findViewById(R.id.report).performClick();
        // The confirmation text is read from the message view of the dialog that answerDialog
        // returns.
        TextView message = (TextView) AppDriver.answerDialog().findViewById(android.R.id.message);
        assertEquals("Thank you, your report has been sent", message.getText().toString());
    }

    @Test
    public void aMessageSentAfterAReplyIsPostedAsANewComment() throws Exception {
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();
        // The token is saved before the screen opens, so no login step follows.
        UserData.getInstance(RuntimeEnvironment.getApplication()).save(UserData.KEY_TOKEN, "tok-anna");
        Activity screen = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserCommentsActivity.class)
                .putExtra(UserCommentsActivity.CONTENT_ID, "ev_1").putExtra(UserCommentsActivity.SECTION_ID, "events"));
        ListView list = (ListView) screen.findViewById(R.id.comments_list);
        assertEquals(2, waitForCount(list, 2));
        tap(list, "Great evening, see you next year!");
        press("Reply");
        ((EditText) screen.findViewById(R.id.message)).setText("Thanks Marco");
        screen.findViewById(R.id.send_comment).performClick();
        for (int i = 0; i < 100 && !rowText(list, "Great evening, see you next year!").contains("Thanks Marco"); i++) AppDriver.idle(100);

        ((EditText) screen.findViewById(R.id.message)).setText("Who is coming on Sunday?");
        screen.findViewById(R.id.send_comment).performClick();
        // 3, not 2: a reply adds no row, so the extra row shows that the new text became a
        // top-level comment.
        assertEquals(3, waitForCount(list, 3));
        assertNotNull(row(list, "Who is coming on Sunday?"));
    }

    private static int waitForCount(ListView list, int count) throws Exception {
        // Waits up to 10 s for an adapter with exactly count items, then returns the actual count
        // so the assert reports what was reached.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != count); i++) AppDriver.idle(100);
        return list.getAdapter().getCount();
    }

    private static View row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convertView builds a new row view for that item, so matching
            // also works for rows off screen.
            if (text.equals(((UserCommentWrapper.UserCommentModel) adapter.getItem(i)).getText())) return adapter.getView(i, null, list);
        }
        // Null when no comment has that text; tap and rowText expect a match.
        return null;
    }

    private static String rowText(ListView list, String text) {
        StringBuilder out = new StringBuilder();
        collect(row(list, text), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A '|' follows each TextView's text so that texts from separate views stay apart.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private static void tap(ListView list, String text) throws Exception {
        // commentSingleWrapper is the part of the row whose click opens the action dialog.
        row(list, text).findViewById(R.id.commentSingleWrapper).performClick();
        AppDriver.idle(100);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the action of the shown action dialog with that label. */
    private static void press(String label) throws Exception {
        View root = latestDialog().getWindow().getDecorView();
        Button button = find(root, label);
        assertNotNull("no action " + label, button);
        button.performClick();
        AppDriver.idle(100);
    }

    private static Button find(View view, String label) {
        // contentEquals compares the label with the button's CharSequence text directly.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first search; the first matching button wins.
                Button b = find(((ViewGroup) view).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }
}
