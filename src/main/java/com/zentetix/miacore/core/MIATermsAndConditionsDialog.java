/*
 * A dialog without a title whose web view loads the URL given to setUrl each time show is called.
 * Each of the two buttons dismisses the dialog first and then reports onAccept or onClose to the
 * listener, if one is set.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.zentetix.miacore.R;

/**
 * The terms and conditions page (a URL) in a dialog with Accept and Close buttons.
 */
public class MIATermsAndConditionsDialog extends Dialog {

    public interface OnStateListener {
        void onAccept();

        void onClose();
    }

    private String url;
    private OnStateListener onStateListener;

    public MIATermsAndConditionsDialog(Context context) {
        super(context);
        // This must come before setContentView, because Android refuses window features once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.terms_and_conditions_layout);
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the listener runs, so anything the listener opens
                // appears after it.
                dismiss();
                if (onStateListener != null) onStateListener.onAccept();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onStateListener != null) onStateListener.onClose();
            }
        });
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOnStateListener(OnStateListener onStateListener) {
        this.onStateListener = onStateListener;
    }

    @Override
    public void show() {
        WebView page = (WebView) findViewById(R.id.miawebview);
        // A null or empty URL leaves the page as it was, so setUrl must be called before show for
        // a page to load.
        if (page != null && url != null && url.length() > 0) page.loadUrl(url);
        super.show();
    }
}
