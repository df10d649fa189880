/*
 * Links and unlinks runtime signals to receptors across components, driven by a JSON array of
 * junction objects that each name a sender, signal, receiver and receptor. For every entry with
 * all four keys, the sender and receiver components are found by comparing those ids, ignoring
 * case, with each component's onUidRequested value. The signal and receptor ids are then looked up
 * on those components, and the receptor is added to or removed from the signal. Entries whose
 * lookups fail are skipped without error, and no state is kept between calls.
 */
package com.zentetix.miacore.junctions;

import com.zentetix.miacore.components.base.MIABaseComponent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIAJunctionProcessor
{
    /**
     * A null or empty argument makes this a no-op. Link and unlink differ only in the final call,
     * so a change to the lookup steps has to be made in both.
     */
    public void linkJunctions(JSONArray junctions, ArrayList<MIABaseComponent> componentExplorer)
    {
        if (junctions == null) {
            return ;
        }
        if (componentExplorer == null) {
            return ;
        }
        if (junctions.length() == 0) {
            return ;
        }
        if (componentExplorer.size() == 0) {
            return ;
        }
        for (int i = 0; i < junctions.length(); i++)
        {
            // optJSONObject yields null for an entry that is not an object, and isJunctionValid
            // then rejects it, so mixed arrays pass through harmlessly.
            JSONObject junction = junctions.optJSONObject(i);
            if (isJunctionValid(junction)) {
                MIABaseComponent sender = getSender(junction, componentExplorer);
                MIABaseComponent receiver = getReceiver(junction, componentExplorer);
                if (sender != null) {
                    if (receiver != null)
                    {
                        Signal.Runtime signal = getSignal(junction, sender);
                        Receptor.Runtime receptor = getReceptor(junction, receiver);
                        if (signal != null) {
                            if (receptor != null) {
                                signal.addReceptorExpl(receptor);
                            }
                        }
                    }
                }
            }
        }
    }

    public void unlinkJunctions(JSONArray junctions, ArrayList<MIABaseComponent> componentExplorer)
    {
        if (junctions == null) {
            return ;
        }
        if (componentExplorer == null) {
            return ;
        }
        if (junctions.length() == 0) {
            return ;
        }
        if (componentExplorer.size() == 0) {
            return ;
        }
        for (int i = 0; i < junctions.length(); i++)
        {
            JSONObject junction = junctions.optJSONObject(i);
            if (isJunctionValid(junction)) {
                MIABaseComponent sender = getSender(junction, componentExplorer);
                MIABaseComponent receiver = getReceiver(junction, componentExplorer);
                if (sender != null) {
                    if (receiver != null)
                    {
                        Signal.Runtime signal = getSignal(junction, sender);
                        Receptor.Runtime receptor = getReceptor(junction, receiver);
                        if (signal != null) {
                            if (receptor != null) {
                                signal.removeReceptorExpl(receptor);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only checks that the four keys are present. An empty string or an id that names nothing
     * still passes, and is dropped later when its lookup returns null.
     */
    public boolean isJunctionValid(JSONObject junction)
    {
        if (junction == null) {
            return false;
        }
        if (junction.optString("sender", null) == null) {
            return false;
        }
        else if (junction.optString("signal", null) == null) {
            return false;
        }
        else if (junction.optString("receiver", null) == null) {
            return false;
        }
        else if (junction.optString("receptor", null) == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first non-null component whose uid equals the sender id, ignoring case, so with
     * duplicate uids the earliest in the list wins. Returns null for no match or an invalid
     * junction.
     */
    private MIABaseComponent getSender(JSONObject junction, ArrayList<MIABaseComponent> componentExplorer)
    {
        if (!isJunctionValid(junction)) {
            return null;
        }
        for (MIABaseComponent componentBase : componentExplorer)
        {
            if (componentBase != null) {
                if (componentBase.onUidRequested().equalsIgnoreCase(junction.optString("sender"))) {
                    return componentBase;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getSender, keyed on the receiver id instead.
     */
    private MIABaseComponent getReceiver(JSONObject junction, ArrayList<MIABaseComponent> componentExplorer)
    {
        if (!isJunctionValid(junction)) {
            return null;
        }
        for (MIABaseComponent componentBase : componentExplorer)
        {
            if (componentBase != null) {
                if (componentBase.onUidRequested().equalsIgnoreCase(junction.optString("receiver"))) {
                    return componentBase;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for an invalid junction or a missing sender; otherwise returns whatever the
     * sender's getSignalExplById gives for the signal id.
     */
    private Signal.Runtime getSignal(JSONObject junction, MIABaseComponent sender)
    {
        if (!isJunctionValid(junction)) {
            return null;
        }
        if (sender == null) {
            return null;
        }
        return sender.getSignalExplById(junction.optString("signal"));
    }

    /**
     * Mirrors getSignal, asking the receiver for the receptor id.
     */
    private Receptor.Runtime getReceptor(JSONObject junction, MIABaseComponent receiver)
    {
        if (!isJunctionValid(junction)) {
            return null;
        }
        if (receiver == null) {
            return null;
        }
        return receiver.getReceptorExplById(junction.optString("receptor"));
    }
}
