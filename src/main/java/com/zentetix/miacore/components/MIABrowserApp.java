package com.zentetix.miacore.components;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

/***
 * {@kind }MIABrowserApp
 * {@icon fontawesome::external-link}
 * {@dsc Browser-based application component which opens a URL in an external browser.}
 * {@category Application}
 */
@Receptors({
        @Receptor({"r_open_url_string", "onOpenUrlString"}),
        @Receptor({"r_open", "onOpenApp"}),
        @Receptor({"r_url_string", "onSetUrlString"}),
})

public class MIABrowserApp extends MIABaseComponent {

    // Set only by r_url_string and read only by r_open; r_open_url_string does not touch it.
    private String web_url_string;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        this.componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String trigger_event, String uiid, Object message) {
        return null;
    }

    /***
     *
     * Action signal handler {@link #onOpenUrlString} accepts type of {@source r_open_url_string}
     *
     */
    private void onOpenUrlString(final Object inputObject) {

        // Only String input opens anything; anything else is ignored without a signal.
        if (inputObject != null && inputObject instanceof String) {

            Intent browserIntent =
                    new Intent(Intent.ACTION_VIEW);
            // Uri.parse does not validate the string; a URI that no installed app handles opens
            // nothing.
            browserIntent.setData(Uri.parse(inputObject.toString()));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                // No installed app can open this URI; nothing is opened.
            }
        }
    }


    /***
     *
     * Action signal handler {@link #onSetUrlString} accepts type of {@source r_url_string}
     *
     */
    private void onSetUrlString(final Object inputObject) {

        if (inputObject != null && inputObject instanceof String) {

            // Only stores the URL; nothing opens until r_open. Non-string input keeps the previous
            // value.
            web_url_string = inputObject.toString();
        }
    }

    /***
     *
     * Action signal handler {@link #onOpenApp} accepts type of {@source r_open}
     *
     */
    private void onOpenApp(final Object inputObject) {

        // r_open before any r_url_string does nothing.
        if (web_url_string == null)
            return;

        Intent browserIntent =
                new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(web_url_string));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            // No installed app can open this URI; nothing is opened.
        }
    }
}
