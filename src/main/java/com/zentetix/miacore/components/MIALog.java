/*
 * Runs without a UI and writes to the debug log channel on three receptors. Two of them write
 * fixed greetings, and the third writes the message it receives.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

@Receptors({
        @Receptor({"log.hello","logHello"}),
        @Receptor({"log.bye","logBye"}),
        @Receptor({"log.string","logString"})
})
public class MIALog extends MIABaseComponent {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //retain the Fragment
        setRetainInstance(true);
        // The component has no view to wait for, so it is ready right after creation.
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


    private void logHello(Object msg) {
        Logger.onChannel(Channel.DEBUG, "# MIALog : Hello! Welcome in MIALog Component !");
    }

    private void logBye(Object msg) {
        Logger.onChannel(Channel.DEBUG, "# MIALog : Bye bye! See you soon !");
    }

    private void logString(Object msg) {
        // The message is joined into the text by string conversion, so "hi" logs as # MIALog : log
        // "hi" and a null message logs as "null".
        Logger.onChannel(Channel.DEBUG, "# MIALog : log \"" + msg + "\"");
    }

}
