/*
 * Routes messages from the container to registered components and tracks which components have not
 * yet reported ready. Each registration lists its uid as not ready until onComponentReady removes
 * it. When that list empties, the controller is told once and the list is dropped, so later
 * registrations are no longer tracked. Messages go out by uid, by target uid, or to the children
 * of a given component JSON. They are delivered only while the container is enabled, unless
 * FORCE_ARRIVAL is passed to dispatchMessage.
 */
package com.zentetix.miacore.components;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.listeners.ComponentListener;
import com.zentetix.miacore.components.listeners.ControllerListener;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MIADispatcher implements DispatcherListener {

    public static class Options {
        public static final String FORCE_ARRIVAL = "FORCE_ARRIVAL";
    }


    /**
     * Keyed by uid exactly as given, while the dispatch and unregister methods compare uids
     * ignoring case.
     */
    private HashMap<String, MIAComponentInfo> items;
    private MIABaseContainer miaBaseContainer;
    private ControllerListener controllerListener;
    /**
     * Set to null once every registered component has reported ready, which also marks that the
     * ready notice has been sent.
     */
    private ArrayList<String> componentsNotReady;


    public MIADispatcher(MIABaseContainer baseContainer, ControllerListener controllerListener) {
        miaBaseContainer = baseContainer;
        this.controllerListener = controllerListener;
        this.items = new HashMap<>();
        this.componentsNotReady = new ArrayList<>();
    }

    /**
     * A call with a null uid, name or listener is ignored. Registering the same uid again replaces
     * its info and, until the container is ready, queues the uid once more as not ready.
     */
    public void registerComponent(String uid, String name, String targetUid, ComponentListener componentListener) {
        if ( uid == null || name == null || componentListener == null )
            return;

        MIAComponentInfo componentInfo = new MIAComponentInfo(uid, name, targetUid, componentListener);
        items.put(uid, componentInfo);
        if (componentsNotReady != null)
            componentsNotReady.add(uid);
    }

    /**
     * @return true when a component of that uid was registered.
     */
    public boolean unregisterComponent(String uid) {
        if ( uid == null || items == null )
            return false;

        Map.Entry<String, MIAComponentInfo> entry = null;

        // Matching ignores case, so "Btn1" removes an entry registered as "btn1". The method
        // returns right after the removal, so the iterator is never advanced over the changed map.
        for (Iterator<Map.Entry<String, MIAComponentInfo>> it = items.entrySet().iterator(); it.hasNext(); ) {
            entry = it.next();

            if ( !entry.getKey().equalsIgnoreCase(uid))
                continue;

            items.remove(entry.getKey());

            return true;
        }
        return false;
    }

    public void onComponentReady(String uid) {
        if ( uid == null || componentsNotReady == null )
            return;

        // A uid registered more than once appears more than once, so every copy is removed.
        while ( componentsNotReady.contains(uid) ) {
            componentsNotReady.remove(uid);
        }

        Logger.onChannel(Channel.DEBUG, "# component \"" + uid + "\" is ready: " + componentsNotReady.size() + " remaining : " + getBoh());

        // With uids a and b registered, ready(a) leaves one remaining and ready(b) triggers
        // onComponentsReady. Later ready calls return early because the list is null.
        if ( componentsNotReady.size() == 0 && controllerListener != null ) {
            controllerListener.onComponentsReady();
            componentsNotReady = null;
        }
    }

    /**
     * Joins the pending uids with commas for the debug log, for example "a,b".
     */
    private String getBoh() {
        String ret = "";

        if ( componentsNotReady == null || componentsNotReady.size() == 0 )
            return ret;

        for ( int i = 0; i < componentsNotReady.size(); i++ ) {
            if ( ret.length() > 0 ) {
                ret = ret.concat(",");
            }

            ret = ret.concat(componentsNotReady.get(i));
        }

        return ret;
    }

    @Override
    public Object dispatchMessage(String uid, Object data, String... options) {
        ArrayList<String> _options = getOptions(options);

        // Only FORCE_ARRIVAL is looked at; it lets a message through while the container is
        // disabled.
        if ( !miaBaseContainer.isEnabled() && !_options.contains(Options.FORCE_ARRIVAL))
            return null;

        if ( items == null )
            return null;

        if ( items.size() == 0 )
            return null;

        if ( uid == null )
            return null;

        // A null payload is never delivered.
        if ( data == null )
            return null;

        // The first registered component whose uid matches, ignoring case, receives the message,
        // and its reply is returned.
        for ( MIAComponentInfo info : items.values() ) {
            if ( info == null )
                continue;

            if ( info.getUid().equalsIgnoreCase(uid) ) {
                return info.getComponentListener().onMessageReceived(info.getUid(), info.getName(), data);
            }
        }

        return null;
    }

    @Override
    public Object dispatchMessageToAllTargeting(String targetUid, Object data, String... options) {
        if ( !miaBaseContainer.isEnabled() )
            return null;

        if ( items == null )
            return null;

        if ( items.size() == 0 )
            return null;

        if ( targetUid == null )
            return null;

        // Collects the non-null replies of every component whose target uid matches, ignoring
        // case. With no match, the result is an empty list rather than null.
        ArrayList<Object> ret = new ArrayList<Object>();

        for ( MIAComponentInfo info : items.values() ) {
            if ( info == null )
                continue;

            if ( targetUid.equalsIgnoreCase(info.getTargetUid()) ) {
                Object componentRet = info.getComponentListener().onMessageReceived(info.getUid(), info.getName(), data);
                if ( componentRet != null )
                    ret.add(componentRet);
            }
        }

        return ret;
    }

    @Override
    public Object dispatchMessageToAllChilds(JSONObject component, Object data, String... options) {
        if ( !miaBaseContainer.isEnabled() )
            return null;

        if ( component == null )
            return null;

        if ( component.optJSONArray("components") == null )
            return null;

        MIABaseComponent floor = miaBaseContainer.getComponentById(component.optString("uid"));

        if ( floor == null )
            return null;

        // Children are found by comparing each registered component's parent uid, ignoring case,
        // with this component's uid. The JSON "components" array only decides whether to look at
        // all.
        if ( component.optJSONArray("components").length() > 0 ) {
            ArrayList<Object> ret = new ArrayList<>();

            for ( MIAComponentInfo info : items.values() ) {
                MIABaseComponent candidate = miaBaseContainer.getComponentById(info.getUid());
                if ( candidate != null && candidate.onParentUidRequested().equalsIgnoreCase(floor.onUidRequested()) ) {
                    Object componentRet = info.getComponentListener().onMessageReceived(info.getUid(), info.getName(), data);
                    if ( componentRet != null )
                        ret.add(componentRet);
                }
            }

            return ret;
        }

        return null;
    }

    public ArrayList<String> getOptions(String... input) {
        ArrayList<String> ret = new ArrayList<>();

        if ( input != null && input.length > 0) {
            for ( int i = 0; i < input.length; i++ ) {
                String option = input[i];

                if ( option == null )
                    continue;

                // The input length is already known to be positive here, so each non-null option
                // is kept.
                if ( input.length > 0 )
                    ret.add(option);
            }
        }

        return ret;
    }

}
