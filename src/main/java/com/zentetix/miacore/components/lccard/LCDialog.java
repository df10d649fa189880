/*
 * Holds the pop-up's texts, click listeners and styles in fields set through setters; onCreate
 * reads them once to fill the layout. So every setter must run before the dialog is first shown,
 * and later calls don't change views already bound. Views with no text are hidden, and styling
 * runs only when a styles object was given.
 */
package com.zentetix.miacore.components.lccard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;

import org.json.JSONObject;

/**
 * The pop-up shown when a stamp card is full: a title, a message and two buttons. Styles are
 * rules keyed "#" (the box), "title", "message", "button0" and "button1".
 */
public class LCDialog extends Dialog {

    private String title;
    private String message;
    private String button0;
    private String button1;
    private View.OnClickListener button0Listener;
    private View.OnClickListener button1Listener;
    private JSONObject styles;

    public LCDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before any findViewById, or the lookups in bindText find no
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lcdialog);
        bindText(R.id.title, title);
        bindText(R.id.message, message);
        // bindText returns the view so the listener can be attached in the same step; a null
        // listener leaves that button without a click action.
        bindText(R.id.button0, button0).setOnClickListener(button0Listener);
        bindText(R.id.button1, button1).setOnClickListener(button1Listener);
        if (styles != null) {
            // The "#" rule styles the popup container as a whole.
            MIAStyler.bindStyle(getContext(), findViewById(R.id.popup), styles.optJSONObject("#"));
            MIAStyler.bindStyle(getContext(), findViewById(R.id.title), styles.optJSONObject("title"));
            MIAStyler.bindStyle(getContext(), findViewById(R.id.message), styles.optJSONObject("message"));
            MIAStyler.bindStyle(getContext(), findViewById(R.id.button0), styles.optJSONObject("button0"));
            MIAStyler.bindStyle(getContext(), findViewById(R.id.button1), styles.optJSONObject("button1"));
        }
    }

    // A missing text hides its view.
    private TextView bindText(int id, String text) {
        TextView view = findViewById(id);
        view.setText(text);
        // A null or empty text gives GONE; for example, if setButton1 is never called, the second
        // button is hidden.
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Only stores the text for the title view filled in onCreate.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButton0(String button0) {
        this.button0 = button0;
    }

    public void setButton1(String button1) {
        this.button1 = button1;
    }

    public void setButton0Listener(View.OnClickListener listener) {
        this.button0Listener = listener;
    }

    public void setButton1Listener(View.OnClickListener listener) {
        this.button1Listener = listener;
    }

    public void setStyles(JSONObject styles) {
        this.styles = styles;
    }
}
