/*
 * Hosts a sequence of controller containers in a pager, either as plain paged navigation or under
 * a tab strip that it places in the activity's paged_layout view. onCreateView reads settings from
 * the component's args. After components are ready, a loadPages message with one placeholder entry
 * per controller_sequence item drives fetchControllers, which builds one MIABaseContainer per page
 * and registers it as a child. indicator_position is the shared current page: page changes,
 * integer messages and the receptor read or update it. Each real page change republishes the
 * page's request_type on the activity intent and emits the sequence entry as a signal.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.MIAPager;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>MIAPagerComponent shows a sequence of controllers in a ViewPager, optionally with a tab strip.</p>
 */

@Receptors(@Receptor({"r_add_args_to_controller", "addArgsToController"}))
@Signals(@Signal({"page_controller.emit_data", "onEmitData"}))


public class MIAPagerComponent extends MIABaseComponent implements ViewPager.OnPageChangeListener {

    @Override
    public boolean hasUI() {
        return true;
    }

    // The pager shown. In tab-strip mode it comes from the inflated coordinator_layout during
    // onCreateView; otherwise it is created in code when loadPages arrives.
    private MIAPager pager;
    // Tab strip added to the activity's paged_layout view rather than to this component's own
    // layout; replaced each time onCreateView runs in tab-strip mode.
    private TabLayout tabs;
    // One container per page, in page order, so a page index from the pager indexes this list
    // directly; null until loadPages has run.
    private ArrayList<MIABaseContainer> controllers;
    // The args' controller_sequence array; re-read in fetchControllers and on getTitles, and read
    // by storeCurrentPageInfo and onEmitData.
    private JSONArray controller_sequence;


    // Index of the page currently shown, starting at 0; set before the pager moves on integer
    // messages, and compared in onPageSelected to detect a real change.
    private int indicator_position = 0;
    private int scrollState = 0;
    // Holds the inflated coordinator layout in tab-strip mode, whose top margin loadPages adjusts;
    // not set in paged mode.
    private LinearLayout inflatedLayout;
    // Root view returned by onCreateView; in paged mode the pager is appended to it when loadPages
    // arrives.
    private LinearLayout linearLayout;
    private boolean isTabStrip = false;
    // These three are parsed from args in onCreateView and applied only in tab-strip mode: fill
    // versus centered tab gravity, the flag passed to setPagingEnabled, and title text alignment.
    private boolean titles_fills_space = false;
    private boolean scroll_enabled = false;
    private String titles_gravity = "center";

    @Override
    public void onPageSelected(int position) {
        // The state update and emit run only on a real change; on the onPageSelected(0) call after
        // loadPages, indicator_position is already 0, so nothing is emitted, but the enabling
        // below still runs.
        if (position != indicator_position) {
            indicator_position = position;
            storeCurrentPageInfo();
            onEmitData(this.indicator_position);
        }

        if (controllers != null) {
            // Every container is disabled first and only the selected one is enabled again, so
            // hidden pages stay disabled even though the offscreen limit keeps all of them alive.
            for (int x = 0; x < controllers.size(); x++) {
                if (controllers.get(x) != null) {
                    controllers.get(x).setEnabled(false);
                }
            }

            // Assumes indicator_position is within controllers; each non-null component of the
            // selected page is told it was enabled through paged navigation.
            if (controllers.get(indicator_position) != null) {
                controllers.get(indicator_position).setEnabled(true);
                if (controllers.get(indicator_position).getComponents() != null) {

                    for (MIABaseComponent  mm : controllers.get(indicator_position).getComponents()) {

                        if (mm == null) {
                            continue;
                        }

                        mm.onEnabledFromPagedNavigation();
                    }
                }
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //Remove any border color / border width from the tab strip rules
        ////////
        ////////

        try {
            // Putting and then removing leaves tabStrip with no border-color key whether or not it
            // had one; if the rules lack a tabStrip object the call throws and the exception is
            // only logged.
            getRules().optJSONObject("tabStrip").put("border-color", "00000000");
            getRules().optJSONObject("tabStrip").remove("border-color");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ////////
        ////////

        try {
            // Same treatment for border-width, leaving the tabStrip rules without that key.
            getRules().optJSONObject("tabStrip").put("border-width", "0");
            getRules().optJSONObject("tabStrip").remove("border-width");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ////////
        ////////

        try {
            // Tab-strip mode is chosen only when args.pagination_style equals tabstrip ignoring
            // case; any other value, or missing args, leaves paged mode.
            isTabStrip = getComponent().optJSONObject("args").optString("pagination_style").equalsIgnoreCase("tabstrip");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //TITLES FILL SPACE

           try {
               // optString yields an empty string for a missing key, so Integer.valueOf throws and
               // the flag stays false; only the value 1 turns it on, e.g. "1" gives true and "2"
               // gives false.
               titles_fills_space = Integer.valueOf(getComponent().optJSONObject("args").optString("titles_fills_space")) == 1 ? true : false;
           } catch (Exception e){
               e.printStackTrace();
           }

        //SCROLL ENABLED

        try {
            // Parsed the same way as titles_fills_space; the result is passed to
            // pager.setPagingEnabled in tab-strip mode.
            scroll_enabled = Integer.valueOf(getComponent().optJSONObject("args").optString("scroll_enabled")) == 1 ? true : false;
        } catch (Exception e){
            e.printStackTrace();
        }

        //TITLES GRAVITY
        try {
            // A missing layout_params object throws and keeps "center"; a missing gravity key
            // gives an empty string, which later also selects centered titles.
            titles_gravity = getComponent().optJSONObject("args").optJSONObject("layout_params").optString("gravity");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ///////
        //////

        linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        ///////
        //////

        if (isTabStrip){

            // In tab-strip mode the pager comes from the inflated layout; in paged mode pager
            // stays unset here and is built when loadPages arrives.
            inflatedLayout = (LinearLayout)inflater.inflate(R.layout.coordinator_layout, linearLayout, false);
            pager = inflatedLayout.findViewById(R.id.mia_pager);


            // A strip left from an earlier onCreateView is detached first, so re-creating the view
            // does not leave a second strip in the activity.
            if (tabs != null && tabs.getParent() instanceof ViewGroup) {
                ((ViewGroup) tabs.getParent()).removeView(tabs);
            }

            tabs = new TabLayout(getContext());
            tabs.setId(R.id.mia_pager_component_tabs);
            LinearLayout.LayoutParams coordinatorParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            tabs.setLayoutParams(coordinatorParams);
            // The strip is placed outside this component, in the activity's paged_layout view,
            // which must exist in the hosting activity's layout.
            LinearLayout topView = getActivity().findViewById(R.id.paged_layout);

            topView.addView(tabs);

            linearLayout.addView(inflatedLayout);
        }

        this.styleComponent(linearLayout);

        return linearLayout == null ? new View(this.getActivity()) : linearLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.componentIsReady();
    }


    // Builds the page containers for loadPages. With a one-entry controller_sequence, the same
    // controller is repeated once per element of data's data array and each element's values are
    // passed through the activity intent; with several entries, each entry becomes one page with
    // its own configuration and context. A null sequence yields an empty list. Every container
    // starts disabled and is added as a child of this component's container.
    private ArrayList<MIABaseContainer> fetchControllers(JSONObject data){

        ArrayList<MIABaseContainer> containers = new ArrayList<>();

        // Must be set before storeCurrentPageInfo, which reads the entry at indicator_position
        // from it.
        controller_sequence = this.getComponent().optJSONObject("args").optJSONArray("controller_sequence");

        //-----------------------------------------------------------------------------
        // In order to use request types as an identifier  in controller manipulation
        // we need to store the first one that comes, that is this one and update it
        // after each page change.
        //-----------------------------------------------------------------------------
        storeCurrentPageInfo();

        //-------------
        //BUILD ARRAY
        //-------------

        String instance_id;
        String controller_name;

        String title;

        if (controller_sequence != null && controller_sequence.length() == 1) {

            //----------------------------------------------------------------
            // Get the right controller dynamically. If the user added instance
            // id, that mean he uses one controller instance and just mutates the
            // data based on his sequence.
            //----------------------------------------------------------------

            JSONObject controller = controller_sequence.optJSONObject(0);
            instance_id = null;
            controller_name = null;


            // A missing instance_id throws and leaves it null; a non-string value becomes an empty
            // string, which routes to the controller_class lookup below.
            try {
                Object object = controller.get("instance_id");
                instance_id = ((object instanceof String) ? (String) object : "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Object object = controller.get("controller_class");
                controller_name = ((object instanceof String) ? (String) object : "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With the payload built in onComponentsReady, data holds one placeholder object per
            // sequence entry, so a one-entry sequence yields one page.
            for (int i = 0; i < data.optJSONArray("data").length(); i++) {

                JSONObject dataExtra = data.optJSONArray("data").optJSONObject(i);

                Intent miaLauncher = null;

                if (instance_id != null && instance_id.length() > 0) {

                    miaLauncher = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);

                } else {

                    // controller_class is resolved through the Controller factory, and the class's
                    // simple name is what NavigationFactory looks up.
                    String simple_name = Factory.of(Controller.class).getControllerClass(controller_name).getSimpleName();

                    miaLauncher = NavigationFactory.getInstance().getIntentByName(this.getActivity(), simple_name);

                }

                JSONObject normal_configuration = ConfigurationUtils.getConfiguration(miaLauncher, getContext());


                MIABaseContainer container = MIABaseContainer.newInstance();
                container.setParent(getMiaBaseContainer());
                container.setEnabled(false);

                // Copy each data value into the activity intent, keyed per page
                Iterator<String> keys = dataExtra.keys();

                while (keys.hasNext()) {
                    String k = keys.next();
                    Object value = dataExtra.opt(k);
                    // Keys are made unique per page by suffixing instance_id and the index: key
                    // dummy, instance_id feed and i 2 give dummy_feed2.
                    Utils.copyBundleValue(k + "_" + instance_id + i, value, this.getActivity().getIntent());
                }


                // The same instance_id plus index becomes the container id, e.g. feed2, matching
                // the suffix used for the intent keys.
                container.setInstanceId(instance_id + i);
                container.setConfiguration(normal_configuration);

                this.getMiaBaseContainer().addChild(container);
                containers.add(container);

            }

            MessageModel model  = new MessageModel();
            model.setMessage("addItems");
            model.setExtra_info(this.controller_sequence);



        } else if (this.controller_sequence != null) {

            Intent innerLauncher = null;

            for (int i = 0; i < this.controller_sequence.length(); i++) {

                JSONObject controller = this.controller_sequence.optJSONObject(i);
                // optString gives an empty string for a missing instance_id, which selects the
                // controller_class lookup.
                instance_id = controller.optString("instance_id");
                controller_name = controller.optString("controller_class");
                title = controller.optString("controller_title");

                Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + i + "] FETCHED instance_id : " + instance_id);
                Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + i + "] FETCHED controller : " + controller_name);
                Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + i + "] FETCHED title : " + title);

                if (instance_id != null && instance_id.length() > 0) {

                    Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + i + "] ADDING FROM INSTANCE : " + instance_id);
                    innerLauncher = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);

                } else {


                    controller_name = Factory.of(Controller.class).getControllerClass(controller_name).getSimpleName();

                    Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + i + "] ADDING FROM ACTIVITY : " + controller_name);

                    innerLauncher = NavigationFactory.getInstance().getIntentByName(this.getActivity(), controller_name);

                }


                Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + i + "] : INTENT IS NULL ? " + (innerLauncher == null));

                JSONObject normal_configuration = ConfigurationUtils.getConfiguration(innerLauncher, getContext());

                JSONArray components = normal_configuration.optJSONArray("components");

                if (components != null){

                    for (int x = 0; x < components.length(); x++) {

                        components.optJSONObject(x).optString("name").equalsIgnoreCase("std_navbar_styler");

                    }

                    // Copy the components into a new array
                    JSONArray componentsCopy = new JSONArray();

                    // The components are copied in order into a new array that then replaces the
                    // original in normal_configuration.
                    for (int k = 0, copyIndex = 0; k < components.length(); k++) {

                            try {
                                componentsCopy.put(copyIndex++, components.optJSONObject(k));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }

                    try {
                        normal_configuration.put("components", componentsCopy);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


                //-----------------------------------------------------------------------------
                // Create a container instance for the controller
                //-----------------------------------------------------------------------------

                MIABaseContainer container = MIABaseContainer.newInstance();

                container.setParent(getMiaBaseContainer());
                container.setEnabled(false);
                // With no instance_id the id is just the index, e.g. the entry at i 1 gets id 1.
                container.setInstanceId(instance_id + i);
                container.setConfiguration(normal_configuration);

                ContextManager contextManager = new ContextManager();
                // Each page gets its own context manager filled from the entry's context object;
                // addArgsToController later merges into this manager for the shown page.
                contextManager.addAll(controller.optJSONObject("context"));

                container.setContextManager(contextManager);


                this.getMiaBaseContainer().addChild(container);

                containers.add(container);

            }

        }

        return containers;
    }


    // Handles messages for this component: an Integer moves to that page, and a MessageModel is
    // handled by its trigger event (loadPages, pageLoaded, getTitles, container.on_resume).
    // getTitles returns the title list and container.on_resume may return a marker string; every
    // other path returns null.
    @Override
    public Object onMessageReceived(String from, String trigger_event, Object object) {

        if (object instanceof Integer){

            Logger.onChannel(Channel.DEBUG, "# RECEIVED NEW POSITION : " + object);

            // indicator_position is updated before setCurrentItem, so any onPageSelected call that
            // follows sees no change and skips the emit, though it still enables the target page.
            indicator_position = (int)object;

            storeCurrentPageInfo();

            pager.setCurrentItem(indicator_position);
        }
        else if (object instanceof MessageModel) {

            MessageModel model = (MessageModel)object;
            String message = model.getTrigger_event();

            if (message.equalsIgnoreCase("loadPages")){

                Object data = model.getExtra_info();

                if (data != null && (data instanceof JSONObject)){

                    //--------------------------
                    //PROGRAMMATICALLY SET PAGER PARAMS AND VISUAL COMPONENTS FOR LATER CUSTOMIZATION
                    //--------------------------

                    JSONObject serialized = (JSONObject)data;

                    //-----------------------
                    //TOP MARGIN
                    //-----------------------

                    int top_margin = 0;
                    // If the margin lookup throws, the pages keep a zero top margin.
                    try{
                        top_margin = getTopMargin();
                    } catch (Exception e){

                    }

                    try {

                        //-------------------------
                        //HANDLE EITHER TABSTRIP
                        //OR PAGED NAVIGATION
                        //-------------------------

                        if (!isTabStrip) {

                            // Paged mode creates the pager here and appends it to linearLayout;
                            // the adapter gets null titles, so default page titles apply.
                            pager = new MIAPager(getContext());

                            //-----------------
                            //PARAMS
                            //-----------------

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);

                            params.topMargin = top_margin;

                            pager.setLayoutParams(params);
                            pager.setId(R.id.mia_pager);


                            pager.setOnPageChangeListener(this);

                            controllers = fetchControllers(serialized);
                            MIAPagerComponentAdapter adapter = new MIAPagerComponentAdapter(getContext(), getChildFragmentManager(), controllers, null);


                            pager.setAdapter(adapter);
                            // The offscreen limit equals the page count, so every page fragment
                            // stays alive once created.
                            pager.setOffscreenPageLimit(adapter.getCount());

                            linearLayout.addView(pager);


                        } else {

                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)inflatedLayout.getLayoutParams();
                            params.topMargin = top_margin;

                            inflatedLayout.setLayoutParams(params);
                            pager.setOnPageChangeListener(this);

                            controllers = fetchControllers(serialized);

                            MessageModel msg_model = new MessageModel();
                            msg_model.setTrigger_event("getTitles");

                            // The titles come back through the dispatcher from a getTitles message
                            // addressed to this component's own uid.
                            ArrayList<String> titles = (ArrayList<String>)getDispatcher().dispatchMessage(onUidRequested(), msg_model);

                            MIAPagerComponentAdapter adapter = new MIAPagerComponentAdapter(getContext(), getChildFragmentManager(), controllers, titles);

                            pager.setAdapter(adapter);
                            pager.setOffscreenPageLimit(adapter.getCount());

                            //---------------------
                            // Setup As tabstrip for virtual grouped tabs
                            // Skins are set up here
                            //---------------------
                            tabs.setupWithViewPager(pager);


                            //--------------------
                            // Force strip to occupy the available
                            // width if control is set...
                            //--------------------

                            tabs.setTabGravity(!titles_fills_space ? TabLayout.GRAVITY_CENTER : TabLayout.GRAVITY_FILL);
                            // More than three tabs scroll, e.g. four titles give a scrollable
                            // strip and three give fixed tabs.
                            tabs.setTabMode(titles.size() > 3 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);

                            pager.setPagingEnabled(scroll_enabled);
                            //--------------------
                            //SET GRAVITY
                            //--------------------

                            tabs.setTextAlignment(titles_gravity.equalsIgnoreCase("left") ? TabLayout.TEXT_ALIGNMENT_TEXT_START :
                                    (titles_gravity.equalsIgnoreCase("right") ? TabLayout.TEXT_ALIGNMENT_TEXT_END :
                                            TabLayout.TEXT_ALIGNMENT_CENTER));

                            // tabStrip supplies the strip background, selectedBar the indicator
                            // color, and tabStripItems the normal and selected text colors; a
                            // missing object throws into the catch below, skipping the rest of the
                            // styling.
                            JSONObject rules = getRules().optJSONObject("tabStrip");
                            JSONObject subrules = getRules().optJSONObject("selectedBar");
                            JSONObject items = getRules().optJSONObject("tabStripItems");

                            tabs.setBackgroundColor(ColorParser.parseColor(rules.optString("background-color")));
                            tabs.setSelectedTabIndicatorColor(ColorParser.parseColor(subrules.optString("background-color")));
                            tabs.setTabTextColors(ColorParser.parseColor(items.optString("color")),
                                    ColorParser.parseColor(items.optString("hover-title-color")));

                        }

                        this.styleComponent(pager);

                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // Runs even when setup threw, enabling the first page; controllers is checked
                    // for null before use.
                    onPageSelected(0);
                }

            }else if (message.equalsIgnoreCase("pageLoaded")) {

                Object page = model.getExtra_info();
                if (page instanceof Integer){
                    int x = (int)page;
                }
            } else if (message.equalsIgnoreCase("getTitles")){

                // One title per sequence entry, with an empty string for a non-string title; an
                // entry with no controller_title throws and is skipped, so the list can be shorter
                // than the sequence.
                ArrayList<String> titles = new ArrayList<>();

                try {
                    controller_sequence = this.getComponent().optJSONObject("args").optJSONArray("controller_sequence");
                    storeCurrentPageInfo();

                    for (int i = 0; i < controller_sequence.length(); i++) {

                        JSONObject controller = controller_sequence.optJSONObject(i);
                        try {
                            Object title = controller.get("controller_title");
                            titles.add((title instanceof String) ? (String) title : "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }

                return titles;
            } else if (message.equalsIgnoreCase("container.on_resume")){

                //----------------------------------
                //WHEN RETURNING FROM A DISMISSED SEGUE,
                //FORWARD THE RESUME TO THE CURRENT PAGE.
                //----------------------------------
                ObjectStore store = new ObjectStore(getContext());

                // Only after a dismissed segue is the resume forwarded to the shown page's
                // container; otherwise the message falls through to null.
                if (store.contains("dismissSegueData")) {

                    controllers.get(indicator_position).onResume();
                    return "pagerDispatchedToCurrentPage";
                }

            }
        }

        return null;
    }

    // Starts page loading by sending loadPages to this component's own uid with one placeholder
    // object per controller_sequence entry, e.g. three entries give a data array of three
    // {"dummy":"dummy"} objects.
    @Override
    public void onComponentsReady() {

        JSONObject obj = new JSONObject();

        try {

            // One dummy data entry per controller in the sequence
            JSONArray array = new JSONArray();

            int jsonSize = this.getComponent().optJSONObject("args").optJSONArray("controller_sequence").length();
            for (int i = 0; i < jsonSize; i++) {

                JSONObject dummy = new JSONObject();
                dummy.put("dummy", "dummy")

                ;
                array.put(dummy);
            }

            obj.put("data", array);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MessageModel model = new MessageModel();
        model.setTrigger_event("loadPages");
        model.setExtra_info(obj);

        getDispatcher().dispatchMessage(this.onUidRequested(), model);
    }

    private int getTopMargin() {

        Resources r = getActivity().getResources();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 56, r.getDisplayMetrics());

        return 0;
    }


    // Fires the onEmitData signal, mapped to page_controller.emit_data, with the sequence entry
    // for position; nothing fires when the sequence is null or too short, e.g. position 3 with
    // three entries.
    public void onEmitData(int position){


        if (controller_sequence!= null && controller_sequence.length() > position) {

            Object object = controller_sequence.opt(position);
            fireSignal("onEmitData", object);

        }

    }

    //Keeps track of the request type of the controller being viewed in the pager.

    private void storeCurrentPageInfo(){
        try {

            //EXPOSE REQUEST TYPE CURRENTLY VIEWED in a generic key-value...
            JSONObject json = controller_sequence.optJSONObject(indicator_position);
            // optString yields an empty string when the entry has no request_type; a null sequence
            // or entry throws and is only logged, leaving the intent unchanged.
            Utils.copyBundleValue("request_type", json.optString("request_type"), this.getActivity().getIntent());

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // Receptor bound to r_add_args_to_controller: merges a JSONObject into the context of the page
    // at indicator_position; other argument types and an index beyond controllers are ignored.
    private void addArgsToController(Object args){

        //-------------------
        //USE THIS RECEPTOR TO ADD ARGS TO THE CONTEXT OF THE CURRENTLY SHOWN CONTROLLER
        //-------------------

        if (args != null && (args instanceof JSONObject)){

            JSONObject extra = (JSONObject)args;

            if (controllers != null && controllers.size() > indicator_position){

                controllers.get(indicator_position).getContextManager().addAll(extra);
            }
        }
    }
}
