package com.zentetix.miacore.components;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

@Receptors({
        @Receptor({"r_recipient","onRecipient"}),
        @Receptor({"r_open","onOpen"}),
        @Receptor({"r_open_recipient","onOpenRecipient"})
})
public class MIAMailApp extends MIABaseComponent {

    public MIAMailApp() {
    }

    // Kept between calls, and null until a String recipient arrives.
    private String recipient = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //retain the Fragment
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String trigger_event, String callerId, Object message) {
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }


    private void onRecipient(Object msg) {
        // Messages that are not Strings are ignored.
        if (null != msg && msg instanceof String) {
            recipient = msg.toString();
        }
    }

    private void onOpenRecipient(Object msg) {
        if (null != msg && msg instanceof String) {
            // Stores the address first so the URI onOpen builds uses it, and later calls still see it.
            onRecipient(msg);
            onOpen(null);
        }
    }

    private void onOpen(Object msg) {
        // ACTION_SENDTO with a mailto URI targets email apps. The address is appended as
        // given; with none set yet the mail app opens with no address.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (recipient != null ? recipient : "")));
        startActivity(emailIntent);
    }

}
