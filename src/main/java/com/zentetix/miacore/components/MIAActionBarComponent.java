/*
 * Builds a horizontal bar of equally wide items from the component's "args.items" array; each item
 * is a tappable cell holding an icon text and a title text arranged by "icon_position". Before the
 * view exists, makeJunctionableAtRuntime registers, for each item id, a signal fired on tap and
 * receptors that set the item's context, its visual state and its texts. These receptors look the
 * item up by id only when they run. Items start hidden and become visible when a context is
 * delivered, subject to "on_missing_item_data". The text shown can vary by state through keys such
 * as "title_text" plus a lower-cased state suffix.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.style.Styler;
import com.zentetix.miacore.utils.DataEmptiness;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAActionBarComponent extends MIABaseComponent {
    private static final String separator = ":";
    private LinearLayout root;
    /**
     * Controls whether a thin divider is placed between neighbouring items; it is read from args
     * in onCreateView.
     */
    private boolean enable_separators = false;
    /**
     * Decides both the orientation of each item and whether the icon or the title comes first. It
     * falls back to "top" when the arg is empty or cannot be read.
     */
    private String icon_position = "top";
    /**
     * With "hide", an item whose delivered context is empty is hidden; any other value leaves the
     * item visible once a context arrives.
     */
    private String on_missing_item_data = "";
    /**
     * Stays null until onCreateView fills it, and while null getActionBarItemById returns null.
     */
    private ArrayList<ActionBarItem> items;

    /**
     * For each object in args.items, registers a signal named by the item id plus eight receptors.
     * The bare id delivers the item's context; "id:success_on", "id:warning_on", "id:error_on",
     * "id:selected_on" and "id:disabled_on" switch its state; "id:icon_text" and "id:title_text"
     * replace its texts. If args or items is missing, the exception is caught and nothing is added
     * here.
     */
    @Override
    public void makeJunctionableAtRuntime(Object object) {
        super.makeJunctionableAtRuntime(object);
        try {
            JSONArray jsonArray = getComponent().optJSONObject("args").optJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject item = jsonArray.optJSONObject(i);
                if (item != null) {
                    final String id = item.optString("id");
                    if (id != null) {
                        // Signals
                        runtimeSignals.add(new Signal.Runtime(id, id));
                        //Receptors
                        runtimeReceptors.add(new Receptor.Runtime(id, id, onUidRequested(), new Receptor.Runtime.Impl() {
                            @Override
                            public void call(Object map) {
                                // The item is resolved when the receptor runs, so a call that
                                // arrives before onCreateView has built the items finds nothing
                                // and does nothing.
                                ActionBarItem itemToSetContextTo = getActionBarItemById(id);
                                if (itemToSetContextTo != null) {
                                    itemToSetContextTo.setContext(map);
                                }
                            }
                        }));
                        runtimeReceptors.add(new Receptor.Runtime(id + ":success_on", id + ":success_on", onUidRequested(), new Receptor.Runtime.Impl() {
                            @Override
                            public void call(Object context) {
                                ActionBarItem itemToSetMIAUIKitState = getActionBarItemById(id);
                                if (itemToSetMIAUIKitState != null) {
                                    // A non-null payload turns the state on, and null returns it
                                    // to NORMAL. An item holds a single state, so the last call
                                    // wins: success_on(x) then error_on(x) leaves ERROR, and a
                                    // following error_on(null) leaves NORMAL rather than SUCCESS.
                                    itemToSetMIAUIKitState.setMIAUIKitState(context != null ? MIAUIKitViewState.SUCCESS:MIAUIKitViewState.NORMAL , item);
                                }
                            }
                        }));
                        runtimeReceptors.add(new Receptor.Runtime(id + ":warning_on", id + ":warning_on", onUidRequested(), new Receptor.Runtime.Impl() {
                            @Override
                            public void call(Object context) {
                                ActionBarItem itemToSetMIAUIKitState = getActionBarItemById(id);
                                if (itemToSetMIAUIKitState != null) {
                                    itemToSetMIAUIKitState.setMIAUIKitState(context != null ? MIAUIKitViewState.WARNING : MIAUIKitViewState.NORMAL, item);
                                }
                            }
                        }));
                        runtimeReceptors.add(new Receptor.Runtime(id + ":error_on", id + ":error_on", onUidRequested(), new Receptor.Runtime.Impl() {
                            @Override
                            public void call(Object context) {
                                ActionBarItem itemToSetMIAUIKitState = getActionBarItemById(id);
                                if (itemToSetMIAUIKitState != null) {
                                    itemToSetMIAUIKitState.setMIAUIKitState(context != null ? MIAUIKitViewState.ERROR : MIAUIKitViewState.NORMAL, item);
                                }
                            }
                        }));
                        runtimeReceptors.add(new Receptor.Runtime(id + ":selected_on", id + ":selected_on", onUidRequested(), new Receptor.Runtime.Impl() {
                            @Override
                            public void call(Object context) {
                                ActionBarItem itemToSetMIAUIKitState = getActionBarItemById(id);
                                if (itemToSetMIAUIKitState != null) {
                                    itemToSetMIAUIKitState.setMIAUIKitState(context != null ? MIAUIKitViewState.SELECTED : MIAUIKitViewState.NORMAL, item);
                                }
                            }
                        }));
                        runtimeReceptors.add(new Receptor.Runtime(id + ":disabled_on", id + ":disabled_on", onUidRequested(), new Receptor.Runtime.Impl() {
                            @Override
                            public void call(Object context) {
                                ActionBarItem itemToSetMIAUIKitState = getActionBarItemById(id);
                                if (itemToSetMIAUIKitState != null) {
                                    itemToSetMIAUIKitState.setMIAUIKitState(context != null ? MIAUIKitViewState.DISABLED : MIAUIKitViewState.NORMAL, item);
                                }
                            }
                        }));
                        runtimeReceptors.add(new Receptor.Runtime(id+":icon_text", id +":icon_text", onUidRequested(), new Receptor.Runtime.Impl() {
                            @Override
                            public void call(Object name) {
                                ActionBarItem itemToSetIconText = getActionBarItemById(id);
                                if (itemToSetIconText != null) {
                                    // Stores the text in the item's JSON so that later state
                                    // changes keep it, unless a state-specific key such as
                                    // "icon_text_selected" exists; getDataForState prefers that
                                    // key. The icon text is shown as given, without localization.
                                    itemToSetIconText.setIconText(name.toString());
                                    itemToSetIconText.icon.setText(name.toString());
                                }
                            }
                        }));
                        runtimeReceptors.add(new Receptor.Runtime(id+":title_text", id +":title_text", onUidRequested(), new Receptor.Runtime.Impl() {
                            @Override
                            public void call(Object name) {
                                ActionBarItem itemToSetTitleText = getActionBarItemById(id);
                                if (itemToSetTitleText != null) {
                                    itemToSetTitleText.setTitleText(name.toString());
                                    try {
                                        // Unlike the icon text, the title is localized before
                                        // display. If localization throws, the JSON is still
                                        // updated but the view keeps its old text.
                                        itemToSetTitleText.title.setText(StringUtils.localize(getContext(), name.toString()));
                                    } catch ( Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = new LinearLayout(getContext());
        root.setTag("rootView");
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(params);


        // Each arg is read in its own try, so a missing "args" object falls back field by field:
        // no separators, "top" icons, no missing-data rule and an empty item list.
        try {
            enable_separators = getComponent().optJSONObject("args").optBoolean("enable_separators");
        } catch (Exception ex) {
            enable_separators = false;
        }
        try {
            icon_position = getComponent().optJSONObject("args").optString("icon_position");
            if (icon_position == null || icon_position.equalsIgnoreCase("")) {
                icon_position = "top";
            }
        } catch (Exception ex) {
            icon_position = "top";
        }

        try {
            on_missing_item_data = getComponent().optJSONObject("args").optString("on_missing_item_data");
        } catch (Exception ex) {
            on_missing_item_data = "";
        }

        try {
            items = new ArrayList<>();
            JSONArray items_args = getComponent().optJSONObject("args").optJSONArray("items");
            for (int index = 0; index < items_args.length(); index++) {
                // Null entries in items are skipped, so list positions need not match JSON
                // indices.
                if (items_args.optJSONObject(index) != null)
                    items.add(new ActionBarItem(items_args.optJSONObject(index)));
            }
        } catch (Exception ex) {
            items = new ArrayList<>();
        }

        // The weight sum equals the item count and each item has weight 1, so the items share the
        // width equally; separators have a fixed width and no weight. For example, 3 items with
        // separators give 3 cells and 2 dividers.
        root.setWeightSum(items.size());
        for (int i = 0; i < items.size(); i++) {
            root.addView(items.get(i).getView());
            if (i < items.size() - 1 && enable_separators)
                root.addView(getSeparatorView());
            // Applying NORMAL here gives each item its state-specific texts and styling from the
            // start; items still stay GONE until a context arrives.
            items.get(i).setMIAUIKitState(MIAUIKitViewState.NORMAL, items.get(i).item);
        }

        // The root is styled from the component's rules in the NORMAL state.
        Styler.applyStyleFromState(getContext(), root, getRules(), MIAUIKitViewState.NORMAL, MIAUIKitViewState.NORMAL);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public void setMIAUIKitState(MIAUIKitViewState state, Object itemContext) {
        super.setMIAUIKitState(state, itemContext);
    }

    @Override
    public Object onMessageReceived(String senderUid, String senderName, Object message) {
        // Messages are ignored; this component communicates only through its signals and
        // receptors.
        return null;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    /**
     * Builds a divider about 1 dp wide, inset top and bottom by default_margin. Its width is the
     * display density in pixels, truncated to an int and never below 1: density 2.75 gives 2 px,
     * and 0.75 gives 1 px.
     */
    private View getSeparatorView() {
        View separatorView = new View(getContext());
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams((int) Math.max(getResources().getDisplayMetrics().density, 1), ViewGroup.LayoutParams.MATCH_PARENT);
        separatorParams.gravity = Gravity.CENTER;
        separatorParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        separatorParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        separatorView.setLayoutParams(separatorParams);
        return separatorView;
    }

    /**
     * Matches ids without regard to case and returns the first hit, so when two items share an id
     * only the earlier one receives receptor calls.
     */
    private ActionBarItem getActionBarItemById(String id) {
        if (items == null) return null;
        for (ActionBarItem item : items) {
            if (item != null && item.getId() != null && item.getId().equalsIgnoreCase(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Represents one cell of the bar: its JSON definition, the views built for it, the stored
     * visual state and the context that its tap signal carries.
     */
    class ActionBarItem {
        View view;
        String id;
        JSONObject item;
        /**
         * Set on press and cleared on release or click; during moves it stays set only if it was
         * already set.
         */
        private boolean isTouching;

        TextView title;
        TextView icon;
        MIAUIKitViewState state;
        Object itemContext;

        ActionBarItem(final JSONObject item) {
            this.id = item.optString("id");
            this.item = item;
            isTouching = false;
            itemContext = null;
            state = MIAUIKitViewState.NORMAL;
            RelativeLayout root = new RelativeLayout(MIAActionBarComponent.this.getContext());
            root.setTag(item.optString("id"));
            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            rootParams.weight = 1;
            rootParams.gravity = Gravity.CENTER;
            // The cell stays hidden until setContext runs, so an item that never receives a
            // context never appears.
            root.setVisibility(View.GONE);
            root.setLayoutParams(rootParams);
            root.setGravity(Gravity.CENTER);
            root.setForeground(getResources().getDrawable(R.drawable.default_ripple));
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press shows HIGHLIGHTED without storing it; release, cancel or outside
                    // restores the stored state.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isTouching = true;
                        setMIAUIKitState(MIAUIKitViewState.HIGHLIGHTED, item);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE && isTouching) {
                        isTouching = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        isTouching = false;
                        setMIAUIKitState(state, item);
                    }
                    // Returning false leaves the event unconsumed, so the click listener below
                    // still runs.
                    return false;
                }
            });

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isTouching = false;
                    setMIAUIKitState(state, item);
                    // Fires the signal named by the item id, carrying whatever context the bare-id
                    // receptor last delivered, which may be null.
                    fireSignal(item.optString("id"), itemContext);
                }
            });

            // "top" and "bottom" stack the icon and title vertically; "left", "right" or any other
            // value places them side by side.
            int option = icon_position.equalsIgnoreCase("top") || icon_position.equalsIgnoreCase("bottom") ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;

            LinearLayout linearLayout = new LinearLayout(MIAActionBarComponent.this.getContext());
            linearLayout.setOrientation(option);
            linearLayout.setGravity(Gravity.CENTER);

            RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            linearLayout.setLayoutParams(linearLayoutParams);
            linearLayout.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.default_margin), 0, getResources().getDimensionPixelOffset(R.dimen.default_margin));
            root.addView(linearLayout);

            title = new TextView(MIAActionBarComponent.this.getContext());
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.CENTER;
            title.setLayoutParams(titleParams);
            title.setGravity(Gravity.CENTER);
            title.setLines(1);
            title.setMaxLines(1);
            title.setTextColor(Color.RED);
            title.setBackgroundColor(Color.TRANSPARENT);
            try {
                title.setText(StringUtils.localize(MIAActionBarComponent.this.getContext(), item.optString("title_text")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            title.setTag("title_text");
            // Adds a small gap on the side facing the icon: left padding when the icon is on the
            // left, right padding when it is on the right.
            title.setPadding(icon_position.equalsIgnoreCase("left") ? getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny) : 0,
                    0,
                    icon_position.equalsIgnoreCase("right") ? getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny) : 0,
                    0);
            title.setIncludeFontPadding(false);


            icon = new TextView(MIAActionBarComponent.this.getContext());
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconParams.gravity = Gravity.CENTER;
            icon.setLayoutParams(iconParams);
            icon.setGravity(Gravity.CENTER);
            icon.setLines(1);
            icon.setMaxLines(1);
            icon.setTextColor(Color.RED);
            icon.setBackgroundColor(Color.TRANSPARENT);
            icon.setText(item.optString("icon_text"));
            icon.setTag("icon_text");
            icon.setIncludeFontPadding(false);

            // With "left" or "top" the icon comes first; with any other value the title comes
            // first, so "bottom" puts the icon below the title and "right" puts it after the
            // title.
            linearLayout.addView(icon_position.equalsIgnoreCase("left") || icon_position.equalsIgnoreCase("top") ? icon : title);
            linearLayout.addView(icon_position.equalsIgnoreCase("left") || icon_position.equalsIgnoreCase("top") ? title : icon);
            view = root;
        }

        public View getView() {
            return view;
        }

        /**
         * The context is stored first in every case. An empty context, as judged by
         * DataEmptiness.isEmpty, hides the item only when on_missing_item_data is "hide". Every
         * other combination ends VISIBLE, including a non-empty context with "hide".
         */
        public void setContext(Object context) {
            itemContext = context;
            if (DataEmptiness.isEmpty(context)) {
                if(on_missing_item_data != null) {
                    if(on_missing_item_data.equalsIgnoreCase("hide")) {
                        view.setVisibility(View.GONE);
                        return;
                    } else if(on_missing_item_data.equalsIgnoreCase("show")) {
                        view.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            } else {
                if(on_missing_item_data != null) {
                    if(on_missing_item_data.equalsIgnoreCase("show")) {
                        view.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
            view.setVisibility(View.VISIBLE);
        }

        public Object getContext() {
            return itemContext;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Only updates the JSON definition, so the next state change re-reads the new text; the
         * views are not touched here.
         */
        public void setTitleText(String title) {
            try {
                item.put("title_text", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void setIconText(String text) {
            try {
                item.put("icon_text", text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * HIGHLIGHTED is never stored, so after a press this.state still holds the state to return
         * to. Texts always follow the stored state, so highlighting changes styling only. Styler
         * receives the new state plus a fallback: the stored state while highlighted, and NORMAL
         * otherwise. For example, a pressed SELECTED item is styled with (HIGHLIGHTED, SELECTED).
         */
        private void setMIAUIKitState(MIAUIKitViewState state, JSONObject item) {
            if (state != MIAUIKitViewState.HIGHLIGHTED)
                this.state = state;
            title.setText(getDataForState(item, "title_text", this.state, MIAUIKitViewState.NORMAL));
            icon.setText(getDataForState(item, "icon_text", this.state, MIAUIKitViewState.NORMAL));
            Styler.applyStyleFromState(view.getContext(), view, getRules(), state, state != MIAUIKitViewState.HIGHLIGHTED ? MIAUIKitViewState.NORMAL : this.state);
        }

        /**
         * Looks up dataKey plus "_" plus the lower-cased toString of the preferred state, then the
         * same for the secondary state, then the bare key. With "title_text", a preferred state
         * whose toString is ERROR, and NORMAL as secondary, it tries "title_text_error", then
         * "title_text_normal", then "title_text". A missing bare key yields optString's empty
         * string. The result is localized, and the raw text is kept if localization throws.
         */
        private String getDataForState(JSONObject item, String dataKey, MIAUIKitViewState preferred, MIAUIKitViewState secondary) {
            String data = "";
            if (item.has(dataKey + "_" + preferred.toString().toLowerCase())) {
                data = item.optString(dataKey + "_" + preferred.toString().toLowerCase());
            } else if (item.has(dataKey + "_" + secondary.toString().toLowerCase())) {
                data = item.optString(dataKey + "_" + secondary.toString().toLowerCase());
            } else {
                data = item.optString(dataKey);
            }
            try {
                data = StringUtils.localize(MIAActionBarComponent.this.getContext(), data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return data;
        }
    }

}
