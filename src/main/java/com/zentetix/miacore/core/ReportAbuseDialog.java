/*
 * A dialog without a title, holding a message field and two buttons, set up in onCreate from
 * report_abuse_layout. Report passes the typed text, the tag and the dialog to the listener and
 * leaves closing to it. Close calls the listener's close callback, or dismisses the dialog itself
 * when no listener is set.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.zentetix.miacore.R;

/**
 * Asks why a comment is reported; Report hands the text and the tag (the comment) to the listener.
 */
public class ReportAbuseDialog extends Dialog {

    public interface OnReportAbuseListener {
        void onReportListener(String message, Object tag, Dialog instance);

        void onCloseListener(Dialog instance);
    }

    private OnReportAbuseListener listener;
    /**
     * Both the tag and the listener can be set any time before a button is pressed, and a tag
     * never set is passed on as null.
     */
    private Object tag;

    public ReportAbuseDialog(Context context) {
        super(context);
        // A window feature must be requested before content is set, which is why this runs in the
        // constructor rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setOnReportAbuseListener(OnReportAbuseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_abuse_layout);
        final EditText message = (EditText) findViewById(R.id.message);
        findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open after Report, so dismissing it is up to the listener. With
                // no listener, Report does nothing.
                if (listener != null) listener.onReportListener(message.getText().toString(), tag, ReportAbuseDialog.this);
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCloseListener(ReportAbuseDialog.this);
                else dismiss();
            }
        });
    }
}
