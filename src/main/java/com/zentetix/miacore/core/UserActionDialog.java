/*
 * Rebuilds its buttons on every show() from the current comment and canReply, so setComment and
 * setCanReply must be called before show. An action button does not close the dialog but passes
 * its code, the comment and this dialog to the listener, which decides whether to dismiss it. A
 * close button is always added last and only dismisses.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;

/**
 * The actions on a tapped comment: reply (2), show all replies (3), report abuse (4) on others'
 * comments, delete (5) on one's own; each is handed to the listener with the comment.
 */
public class UserActionDialog extends Dialog {

    public interface OnUserActionListener {
        void onActionPressed(int action, UserCommentWrapper.UserCommentModel comment, UserActionDialog instance);
    }

    public static final int ACTION_REPLY = 2;
    public static final int ACTION_SHOW_ALL = 3;
    public static final int ACTION_REPORT_ABUSE = 4;
    public static final int ACTION_DELETE = 5;

    private OnUserActionListener listener;
    private UserCommentWrapper.UserCommentModel comment;
    /**
     * Defaults to false, so without setCanReply only delete or report abuse is offered.
     */
    private boolean canReply = false;

    public UserActionDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setOnUserActionListener(OnUserActionListener listener) {
        this.listener = listener;
    }

    public void setComment(UserCommentWrapper.UserCommentModel comment) {
        this.comment = comment;
    }

    public void setCanReply(boolean canReply) {
        this.canReply = canReply;
    }

    @Override
    public void show() {
        LinearLayout actions = new LinearLayout(getContext());
        actions.setOrientation(LinearLayout.VERTICAL);
        // With no comment set, only the close button is shown.
        if (comment != null) {
            if (canReply) {
                addAction(actions, R.string.user_action_reply, ACTION_REPLY);
                // Show all appears only when replying is allowed and the comment has at least one
                // reply.
                if (comment.getReplies() != null && comment.getReplies().getCount() > 0) {
                    addAction(actions, R.string.user_action_show_all, ACTION_SHOW_ALL);
                }
            }
            // Exactly one of delete or report abuse is offered: an owned value of 1 gives delete,
            // and any other value gives report abuse.
            if (comment.getOwned() == 1) {
                addAction(actions, R.string.user_action_delete, ACTION_DELETE);
            } else {
                addAction(actions, R.string.user_action_report_abuse, ACTION_REPORT_ABUSE);
            }
        }
        Button close = new Button(getContext());
        close.setText(R.string.user_action_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        actions.addView(close);
        // setContentView replaces the layout from any earlier show, so showing the dialog again
        // does not duplicate buttons.
        setContentView(actions);
        super.show();
    }

    private void addAction(LinearLayout actions, int label, final int action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The comment is read at click time, so a setComment after show changes what
                    // the listener receives.
                    listener.onActionPressed(action, comment, UserActionDialog.this);
                }
            }
        });
        actions.addView(button);
    }
}
