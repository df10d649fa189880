/*
 * Shows map pins for the rows of a data source component and turns map events into signals.
 * onCreateView reads the settings from "args" and creates the map. The component reports itself
 * ready only when the map has loaded. Once all components are ready, it asks the data source for
 * rows, looking first in its own container and then in the parent. A dataChanged reply or
 * addAnnotationData stores the rows in ds_data and calls buildMap. buildMap sets the listeners,
 * creates one pin for each row that has a location, and starts the map. The marker callback reads
 * ds_data only when a marker is tapped, so it always sees the latest rows. The focus receptors
 * center the map and fire payloads that a navigation bar uses to switch its icon.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.policies.MIABaseBindingLocation;
import com.zentetix.miacore.components.policies.MIABaseMarkerViewBinder;
import com.zentetix.miacore.components.policies.MIADefaultLocationBinder;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.MIAMapFragment;
import com.zentetix.miacore.core.MIAMapView;
import com.zentetix.miacore.core.MIAMapViewItem;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"map_view.focus", "setFocus"}),
        @Receptor({"map_view.focus_pin", "setFocusOnPin"}),
        @Receptor({"map_view.focus_user_location", "setFocusOnUserLocation"}),
        @Receptor({"map_view.add_annotation_data", "addAnnotationData"})
})
@Signals({
        @Signal({"map_view.did_focus_user", "onDidFocusUser"}),
        @Signal({"map_view.did_focus_pin", "onDidFocusPin"}),
        @Signal({"map_view.did_deselect_annotation", "onDidDeselectAnnotation"}),
        @Signal({"map_view.did_select_annotation", "onDidSelectAnnotation"}),
        @Signal({"map_view.tap_accessory_view", "onTapAccessoryView"}),
        @Signal({"map_view.payload_to_location", "onPayloadToLocation"}),
        @Signal({"s_on_touchup", "onTouchup"})
})
public class MIAMapViewComponent extends MIABaseComponent implements MIAMapFragment.OnMapListener {

    // Sent as button_id in both focus payloads.
    private String navBarButtonId;
    // Used as the title once the map is focused on the user, so the button then offers pin focus.
    private String navBarIconFocusPin;
    // Used as the title once the map is focused on a pin, so the button then offers user focus.
    private String navBarIconFocusUser;
    private MIAMapView mapView = null;
    // Passed to initMapView; it stays false unless the arg parses to 1.
    private boolean showUserLocation = false;
    // Name of a drawable resource; empty means the default map_pin drawable is used.
    private String pin_image = "";
    private String annotation_binding = "";
    // First dispatcher target asked for the detail Intent when a marker is tapped.
    private String detailSegueId = null;
    // Name of the component that supplies the rows; it is looked up in this container and then in
    // the parent.
    private String dataSourceId = null;
    // Null until buildMap gets data; a rebuild with empty data keeps the binder from the previous
    // build.
    private MIABaseBindingLocation location_binder = null;
    // Rebuilt on every buildMap; it holds only the rows that resolved to a location.
    private ArrayList<MIAMapViewItem> positions = new ArrayList<>();
    private MIABaseMarkerViewBinder marker_binding;
    private JSONArray ds_data;
    boolean componentsReady = false;
    // onCreateView resets it to false, and onComponentsReady asks for data only while it is false.
    private boolean bound = false;

    public MIAMapViewComponent() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Each arg is read in its own try, so a missing "args" object does not stop the other
            // reads; optString gives "" for a missing key.
            navBarIconFocusUser = getComponent().optJSONObject("args").optString("nav_bar_icon_focus_user");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            navBarIconFocusPin = getComponent().optJSONObject("args").optString("nav_bar_icon_focus_pin");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            navBarButtonId = getComponent().optJSONObject("args").optString("nav_bar_button_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The arg is parsed as a number and counts only when it equals 1. "1" or "1.0" give
            // true, "0" gives false, and "" throws; the exception is caught and the field stays
            // false.
            showUserLocation = (Float.parseFloat(getComponent().optJSONObject("args").optString("show_user_location")) == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            pin_image = getComponent().optJSONObject("args").optString("pin_image");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            annotation_binding = getComponent().optJSONObject("args").optString("annotation_binding");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            detailSegueId = getComponent().optJSONObject("args").optString("detail_segue_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dataSourceId = getComponent().optJSONObject("args").optString("data_source_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView = new MIAMapView(getActivity());
        // This fragment is passed as the consumer of map events, which leads to onMapLoaded.
        mapView.createMapView(getActivity(), this); //context and consumer of mapReady event
        // Each new view starts with no rows, until a data reply arrives.
        ds_data = new JSONArray();
        bound = false;
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers with the container's dispatcher under this component's uid and name, together
        // with dataSourceId.
        getMiaBaseContainer().getDispatcher().registerComponent(onUidRequested(), onNameRequested(), dataSourceId, this);
        Logger.onChannel(Channel.DEBUG, "### LOCATION COMPONENT ASKING DATA WITH UID " + onUidRequested() + " ON INSTANCE " + getMiaBaseContainer().getInstanceId());
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void onMapLoaded() {
        // Readiness waits for the map to load, not for the view to be created.
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String trigger_event, String callerId, Object message) {
        //prepare temp data
        MessageModel data;
        if (message instanceof MessageModel) {
            data = (MessageModel) message;
        } else {
            data = new MessageModel();
        }
        //parse trigger event
        String event = data.getTrigger_event();
        if (event.equalsIgnoreCase("updateRegion")) {
            // Recenters the map on the current pins without rebuilding them.
            mapView.centerOnPins();

        } else if (event.equalsIgnoreCase("canMeasure")) {
            if (mapView != null) {
                mapView.setCanMeasure(Boolean.parseBoolean(data.getMessage().toString()));
            }
        } else if (event.equalsIgnoreCase("dataChanged")) {
            //catch the data from caller component
            JSONObject model = (JSONObject) data.getMessage();
            // A null model or one without a "data" array gives an empty list, so the map is
            // rebuilt with no pins.
            if (model != null && model.optJSONArray("data") != null) {
                ds_data = model.optJSONArray("data");
            } else {
                ds_data = new JSONArray();
            }
            buildMap();
        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        if (bound == false) {
            Logger.onChannel(Channel.DEBUG, "# LOCATION COMPONENT ON COMPONENTS READY!");
            componentsReady = true;
            // Always false here, so the extra info in both requests is the string "false".
            boolean canMeasure = false;
            //ask for data the binding attached to this component
            if (getMiaBaseContainer().getComponentById(dataSourceId) != null) {
                MessageModel model = new MessageModel();
                model.setTrigger_event("dataRequested");
                model.setExtra_info(Boolean.toString(canMeasure));
                try {
                    getDispatcher().dispatchMessage(dataSourceId, model);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (getMiaBaseContainer().getParent() != null && getMiaBaseContainer().getParent().getComponentById(dataSourceId) != null) {
                MessageModel model = new MessageModel();
                model.setTrigger_event("dataRequested");
                model.setExtra_info(Boolean.toString(canMeasure));
                //get the parent container
                try {
                    getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(dataSourceId, model);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void buildMap() {
        try {
            // The listener is replaced on every build, so only the newest one gets map events.
            mapView.setOnMapListener(new MIAMapView.OnMapListener() {

                @Override
                public void onClickListener(final View v, final LatLng destination, final LatLng source) {
                    // Fires on every tap; the route payload below follows only when both end
                    // points are known.
                    fireSignal("onTapAccessoryView", v);
                    if (destination != null && source != null) {
                        // The source coordinates go under slat and slng, and the destination under
                        // dlat and dlng.
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("slat", source.latitude);
                            obj.put("slng", source.longitude);
                            obj.put("dlat", destination.latitude);
                            obj.put("dlng", destination.longitude);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        fireSignal("onPayloadToLocation", obj);
                    }
                }

                @Override
                public void onAnnotationSelected(View v) {
                    fireSignal("onDidSelectAnnotation", v);
                }

                @Override
                public void onAnnotationUnselected(View v) {
                    fireSignal("onDidDeselectAnnotation", v);
                }

            });


                    // The marker loader is set only on the first build and then kept. It reads
                    // ds_data when a marker is tapped, so it uses the rows current at that moment.
                    if (mapView.getOnLoadMarkerView() == null) {
                mapView.setOnLoadMarkerView(new MIAMapView.OnLoadMarkerView() {

                    // Lives in the loader object, so a value found on one tap stays for later taps
                    // until it is overwritten.
                    Object legacy_args = null;

                    @Override
                    public Intent getMarkerIntent(int position) {
                        //retrieve the data
                        HashMap<String, Object> args = Utils.getBundleValues(getActivity());
                        // A controller_args extra given as a string is parsed as JSON, and its
                        // legacy_args entry is taken if present.
                        if (args.containsKey("controller_args") && args.get("controller_args") != null && (args.get("controller_args") instanceof String)) {
                            //try to get legacy args
                            try {
                                JSONObject controller_args = new JSONObject(args.get("controller_args").toString());
                                if (controller_args.has("legacy_args")) {
                                    legacy_args = controller_args.opt("legacy_args");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // A legacy_args extra given directly overrides the one found inside
                        // controller_args.
                        if (args.containsKey("legacy_args") && args.get("legacy_args") != null) {
                            legacy_args = args.get("legacy_args");
                        }
                        //create the payload
                        Intent intent = null;
                        //ask the surrounding component for the wanted component
                        MessageModel data = new MessageModel();
                        data.setTrigger_event("getIntent");
                        //pass the touched row as extra info
                        data.setExtra_info(ds_data.optJSONObject(position));
                        //emit the touchup position row signal
                        fireSignal("onTouchup", ds_data.optJSONObject(position));
                        // Three places are asked for the Intent, in order: detailSegueId in this
                        // container, then in the parent, then this component's target. The first
                        // non-null answer is used.
                        intent = (Intent) getDispatcher().dispatchMessage(detailSegueId, data);
                        if (intent == null) {
                            //ask in the parent
                            if (getMiaBaseContainer().getParent() != null && getMiaBaseContainer().getParent().getDispatcher() != null) {
                                intent = (Intent) getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(detailSegueId, data);
                            }
                        }
                        if (intent == null) {
                            intent = (Intent) getDispatcher().dispatchMessage(onTargetUidRequested(), data);
                        }
                        if (intent != null) {
                            //copy the row values into the intent
                            Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(ds_data.optJSONObject(position)), intent);
                            //copy the legacy args if exists
                            if (legacy_args != null) {
                                Utils.copyBundleValue("legacy_args", legacy_args, intent);
                            }
                            Utils.copyBundleValue("isChild", true, intent);
                        }
                        return intent;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fresh list is made on every build, so pins from earlier data are dropped.
        positions = new ArrayList<>();
        if (ds_data != null && ds_data.length() > 0) {
            location_binder = new MIADefaultLocationBinder(ds_data);
            location_binder = new MIADefaultLocationBinder(ds_data);
            for (int i = 0; i < ds_data.length(); i++) {
                //try to get location
                LatLng latlng = location_binder.getLocation(i);
                // Rows without a location are skipped, but list_position keeps the row index. If
                // only rows 0 and 2 have locations, two pins are made with positions 0 and 2.
                if (latlng != null) {
                    MIAMapViewItem mp = new MIAMapViewItem(latlng, null);
                    // Each pin gets its drawable from its own call to getMapPinBitmapDrawable.
                    mp.setMarkerIcon(getMapPinBitmapDrawable());
                    mp.setList_position(i);
                    positions.add(mp);
                }
            }
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs even when there are no rows, so an empty list clears the map's pins.
        mapView.initMapView(getActivity(), location_binder, ds_data, inflater, null, positions, showUserLocation);

    }

    private BitmapDrawable getMapPinBitmapDrawable() {
        if ((pin_image != null) && (pin_image.equalsIgnoreCase("") == false)) {
            try {
                String packageName = getContext().getPackageName();
                Resources resources = getContext().getApplicationContext().getResources();
                // getIdentifier returns 0 for an unknown name. Loading resource 0 then throws, and
                // so does a drawable that is not a BitmapDrawable; both cases end in the catch and
                // return null.
                int resourceId = resources.getIdentifier(pin_image, "drawable", packageName);
                BitmapDrawable bm = (BitmapDrawable) getContext().getResources().getDrawable(resourceId);
                if (bm != null) {
                    //we have a valid custom imageView
                    mapView.setHasCustomDrawable(true);
                }
                return bm;
            } catch (Exception ex) {
                //no such file
                return null;
            }

        } else { //try to load the default base pin resource
            // The default pin is loaded at a scale of 1.0, which is its full size.
            int resId = R.drawable.map_pin;
            float percentage = 1.0f;
            return BitmapLoader.getScaledImageDrawable(resId, percentage, getActivity());
        }
    }

    // Builds the payload for a pin focus: the title is the user-focus icon and the tag is "1". Fed
    // back to setFocus, this payload switches the map to the user.
    private void didFocusOnPin() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("title", navBarIconFocusUser); //we are on pin so we message to switch to user focus icon
            obj.put("button_id", navBarButtonId);
            obj.put("tag", "1");//tag tells which focus strategy must be taken
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fireSignal("onDidFocusPin", obj);
    }

    // Builds the payload for a user focus: the title is the pin-focus icon and the tag is "0". Fed
    // back to setFocus, this payload switches the map back to the pins.
    private void didFocusOnUser() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("title", navBarIconFocusPin);
            obj.put("button_id", navBarButtonId);
            obj.put("tag", "0");//tag tells which focus strategy must be taken
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fireSignal("onDidFocusUser", obj);
    }

    private void setFocus(Object msg) {
        //on load we must be on pin so we must focus on user postition. when complete we focus on pin position
        //this is for MIANavigationBar injection
        if ((null != msg) && (msg instanceof JSONObject)) {
            // The tag is turned into a string, so a numeric 1 also matches, while a missing tag
            // becomes "null" and leads to pin focus. Payloads that are not JSONObject are ignored.
            String tag = ((JSONObject) msg).opt("tag") + "";
            if (tag.equalsIgnoreCase("1")) {
                setFocusOnUserLocation(null);
                //focus on user
            } else {
                //focus on pin
                setFocusOnPin(null);
            }
        }

    }

    private void setFocusOnPin(Object msg) {
        // Centers the map first, then fires the payload that lets the navigation bar switch its
        // icon.
        mapView.centerOnPins();
        didFocusOnPin();
    }

    private void setFocusOnUserLocation(Object msg) {
        mapView.centerOnUser();
        didFocusOnUser();
    }


    private void addAnnotationData(Object msg) {
        // The payload must be a JSONArray or null. null becomes an empty array, so buildMap clears
        // every pin.
        ds_data = (JSONArray) msg;
        if (ds_data != null) {
            //must reload the map from scratch for position source
        } else {
            ds_data = new JSONArray();
        }
        buildMap();
    }
}
