/*
 * Shows a JSON list of items in a vertical recycler view and turns taps on items or their action
 * buttons into outgoing signals. Incoming payloads go through receivedData into a Queue of
 * DataOperation objects. onWork shapes a payload: it gives arrays a key, copies missing ids and
 * drops items whose ids are empty, then adapts the data through the section wrapper. onComplete
 * then passes the data to notifyDataChanged. This stores it in dataModel and pushes it to the
 * layout manager and the adapter before the refresh. onCreateView must run first, because it
 * builds the configuration, queue, wrapper and adapter that the later steps use.
 */
package com.zentetix.miacore.components.recycler.wrapped;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.components.recycler.MIARecyclerViewAdapter;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.components.recycler.MIARecyclerViewLayoutManager;
import com.zentetix.miacore.components.recycler.decoration.MIADividerItemDecorator;
import com.zentetix.miacore.components.recycler.queue.DataOperation;
import com.zentetix.miacore.components.recycler.queue.Queue;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.components.recycler.sections.MIAListSectionWrapper;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs the outside names with the receptor method receivedData and with the signal names that
 * fireSignal uses below: onButton, onItem and onIndex.
 */
@Receptors(@Receptor({"r_data", "receivedData"}))
@Signals({@Signal({"s_button", "onButton"}), @Signal({"s_item", "onItem"}), @Signal({"s_index", "onIndex"})})

public class MIAWrappedRecyclerViewComponent extends MIABaseComponent {

    // widget data
    private MIARecyclerView recyclerView;
    // Turns plain item data into the adapter's section shape in changeDataModel, using the same
    // configuration as the adapter.
    private MIAListSectionWrapper miaListSectionWrapper;
    private MIARecyclerViewLayoutManager miaRecyclerViewLayoutManager;
    private MIARecyclerViewAdapter miaRecyclerViewAdapter;
    private MIARecyclerViewConfiguration configuration;
    // Counter for ids made up when copying uniqid into the comparison key fails; onCreateView
    // resets it to 0.
    private int integerUniqueId = 0;
    private Queue queue;
    // Row and column counts kept as floats so the cell size can be divided without truncation;
    // onCreateView turns a zero count into 1.
    private float rows;
    private float cols;
    // The last payload given to notifyDataChanged; its "data" array is indexed by adapter position
    // when clicks are turned into signals.
    private JSONObject dataModel;
    private MIARecyclerEventListener miaRecyclerEventListener = new MIARecyclerEventListener() {

        @Override
        public void onItemViewClicked(View v) {
            if (recyclerView == null || v == null) {
                return;
            }

            // Maps the tapped child view back to its adapter position, which may be NO_POSITION
            // while a layout or removal is pending.
            int position = recyclerView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            JSONObject data = dataModel.optJSONArray("data").optJSONObject(position);
            // Fires onItem with the item object, then onIndex with its position; an index past the
            // array end gives a null item.
            fireSignal("onItem", data);
            fireSignal("onIndex", position);
        }

        @Override
        public void onActionItem(View v, int index) {
            if (recyclerView == null || index == RecyclerView.NO_POSITION) {
                return;
            }
            JSONObject data = dataModel.optJSONArray("data").optJSONObject(index);
            JSONObject buttonData = new JSONObject();
            try {
                // The payload is {tag, index, item}; tag becomes an empty string when no view is
                // given, so receivers can still tell buttons apart by index.
                buttonData.put("tag", v != null ? v.getTag() : "");
                buttonData.put("index", index);
                buttonData.put("item", data);
            } catch (JSONException e) {
                // If any put fails, the signal still fires, but with an empty object rather than
                // partial data.
                buttonData = new JSONObject();
            }
            fireSignal("onButton", buttonData);
        }

        //ITEM EVENTS
        @Override
        public void onItemPinned(int position, boolean isPinned) {

        }

        @Override
        public void onItemRemoved(int index) {

        }

        @Override
        public void onItemUnpinned(int position) {

        }

    };


    // Makes the items in data["data"] fit the comparison key. An item without the key but with
    // "uniqid" gets uniqid copied in; an item with the key but an empty value is removed. It
    // returns false only when the object or its array is missing, otherwise true.
    private final Predicate<JSONObject> checkItemID = new Predicate<JSONObject>() {
        @Override
        public boolean evaluate(JSONObject data) {
            if (data == null || data.optJSONArray("data") == null) {
                return false;
            }
            for (int i = 0; i < data.optJSONArray("data").length(); i++) {
                JSONObject object = data.optJSONArray("data").optJSONObject(i);
                if (object == null) {
                    continue;
                }
                if (!object.has(configuration.getComparisonKey())) {
                    if (object.has("uniqid")) {
                        try {
                            object.put(configuration.getComparisonKey(), object.optString("uniqid"));
                        } catch (JSONException e) {
                            try {
                                // Fallback id: the counter as a string, such as "0", then "1",
                                // with the counter moved on only after a successful put.
                                object.put(configuration.getComparisonKey(), "" + integerUniqueId);
                                integerUniqueId++;
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                } else {
                    if (object.optString(configuration.getComparisonKey()) == null || object.optString(configuration.getComparisonKey()).equalsIgnoreCase("")) {
                        try {
                            // After removing index i the array shifts left, so i-- makes the loop
                            // check the item that moved into slot i; for [a, "", c] the loop
                            // visits a, removes the empty one, then visits c at index 1.
                            data.put("data", JSONUtils.removeFromJSONArray(data.optJSONArray("data"), i));
                            i--;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            return true;
        }
    };

    // lifecycle methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);

        integerUniqueId = 0;

        queue = new Queue();

        // setDefaults runs straight after construction and overwrites layout and behaviour flags,
        // so options read inside the constructor do not survive for these keys.
        configuration = new MIARecyclerViewConfiguration(getContext(), getComponent());
        setDefaults();

        // With the default rows of 0 and columns of 1, rows becomes 1 and cols stays 1, so the
        // later divisions never divide by zero.
        rows = configuration.getRows() ==0?1: configuration.getRows();
        cols = configuration.getColumns() ==0?1: configuration.getColumns();

        recyclerView = new MIARecyclerView(getActivity());
        recyclerView.setVerticalScrollingEnabled(configuration.isScrollingEnabled());
        recyclerView.setHorizontalScrollingEnabled(configuration.isScrollingEnabled());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // setPadding takes left, top, right, bottom, so the insets array is read as top=[0],
        // left=[1], bottom=[2], right=[3]; insets {8,16,8,16} give 16 px side padding and 8 px top
        // and bottom padding.
        recyclerView.setPadding((int) configuration.getEdgeInsets()[1], (int) configuration.getEdgeInsets()[0], (int) configuration.getEdgeInsets()[3], (int) configuration.getEdgeInsets()[2]);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLongClickable(false);
        recyclerView.setClipToPadding(false);

        recyclerView.setDirection(configuration.getDirection());
        recyclerView.setTag("listView");
        recyclerView.setNestedScrollingEnabled(false);

        miaListSectionWrapper = new MIAListSectionWrapper(configuration);

        // cols is passed as an int span; dataModel may still be null here until the first
        // notifyDataChanged replaces it.
        miaRecyclerViewLayoutManager = new MIARecyclerViewLayoutManager(getContext(), dataModel, (int) cols, 1, false);

        miaRecyclerViewAdapter = new MIARecyclerViewAdapter(getActivity(),
                recyclerView,
                dataModel,
                getComponent(),
                new MIAListDataExtractor(getComponent()),
                miaRecyclerEventListener,
                getDispatcher(),
                 null,
                width / cols + 1, height / rows + 1, configuration);


        recyclerView.setLayoutManager(miaRecyclerViewLayoutManager);
        recyclerView.setAdapter(miaRecyclerViewAdapter);


        // These checks read the raw configuration values, not rows and cols, so the default rows
        // of 0 still adds the vertical spacing decorator.
        if (configuration.getColumns() > 1) {
            recyclerView.addItemDecoration(new MIADividerItemDecorator(getContext(), LinearLayoutManager.HORIZONTAL, (int) configuration.getInterItemSpacing()));
        }

        if (configuration.getRows() != 1) {
            recyclerView.addItemDecoration(new MIADividerItemDecorator(getContext(), LinearLayoutManager.VERTICAL, (int) configuration.getInterLineSpacing()));
        }

        styleComponent(recyclerView);

        if(recyclerView != null){
            return recyclerView;
        } else {
            return new View(getContext());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean shouldDisableJunctions() {
        return false;
    }

    @Override
    public void onFirstTimeVisible() {
        super.onFirstTimeVisible();
        // delete animations
        recyclerView.setItemAnimator(null);
        // Width and height are read here because the view has been laid out only by now.
        width = recyclerView.getWidth();
        height = recyclerView.getHeight();
        // Item width is the view width minus left and right insets and spacing, divided by cols;
        // width 1000, insets 16 and 16, rows 1 and cols 1 give (1000 - 32 - 0) / 1 = 968.
        float currentItemWidth = (width - configuration.getEdgeInsets()[1] - configuration.getEdgeInsets()[3] - (rows - 1) * configuration.getInterItemSpacing()) / cols;
        miaRecyclerViewAdapter.setGrid_item_width(currentItemWidth);
        miaRecyclerViewAdapter.setGrid_item_height(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A no-op operation whose completion redraws the current dataModel, so items queued before
        // sizing are bound again with the measured width.
        queue.enqueue(new DataOperation() {
            @Override
            public JSONObject onWork() {
                return null;
            }

            @Override
            public void onComplete(JSONObject data) {
                notifyDataChanged(dataModel);
            }
        });

        // Reports readiness only after the grid size is set and the redraw is queued.
        componentIsReady();
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            // Detaching the adapter and clearing recyclerView makes the click handlers return
            // early and makes notifyDataChanged skip the refresh after the view is gone.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String callerTag, String triggerEvent, Object payload) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    /*******
     *
     * RECEPTOR METHODS
     *
     ******/

    @SuppressWarnings("unused")
    private void receivedData(final Object object) {
        // Each payload becomes one queued operation; onComplete hands its data to
        // notifyDataChanged.
        queue.enqueue(new DataOperation() {
            @Override
            public JSONObject onWork() {
                // A null payload, or one that is neither a JSONObject nor a JSONArray, returns
                // null from onWork, and that null is then passed on as the new data model.
                if (object == null) {
                    return null;
                }

                if (object instanceof JSONObject) {
                    return changeDataModel((JSONObject) object);


                } else if (object instanceof JSONArray) {
                    // wrap the array so it can be adapted like an object payload
                    JSONObject data = new JSONObject();
                    try {
                        data.put("data", object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only wrapped arrays pass through checkItemID; a JSONObject payload goes to
                    // adaptation without id checks.
                    checkItemID.evaluate(data);
                    return changeDataModel(data);

                }
                return null;
            }

            @Override
            public void onComplete(JSONObject data) {
                notifyDataChanged(data);
            }
        });

    }

    /*******
     *
     * PRIVATE METHODS
     *
     ******/

    private JSONObject changeDataModel(JSONObject data) {
        // Tells every child component to stop any pull-to-refresh spinner before the new data is
        // shown; a failure here is logged and does not stop the update.
        try {
            MessageModel message = new MessageModel();
            message.setTrigger_event("pullToRefreshStopRefresh");
            getDispatcher().dispatchMessageToAllChilds(getComponent(), message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If section adaptation throws, the unadapted data is returned, so the list still
            // updates with raw items.
            data = miaListSectionWrapper.getAdaptedData(data);
        } catch (Exception ignored) {
        }

        return data;
    }

    private void notifyDataChanged(JSONObject data) {
        // Stores the model before the refresh, because the click handlers index into dataModel by
        // adapter position.
        dataModel = data;

        if (miaRecyclerViewLayoutManager != null) {
            miaRecyclerViewLayoutManager.setDataModel(data);
        }
        if (miaRecyclerViewAdapter != null) {
            miaRecyclerViewAdapter.setDataModel(data);
        }

        // Prefers the adapter built here; if that is gone but the view still has an adapter, that
        // adapter is refreshed instead.
        if (recyclerView != null && miaRecyclerViewAdapter != null) {
            finalizeNotify(miaRecyclerViewAdapter);
        } else if (recyclerView != null && recyclerView.getAdapter() != null) {
            finalizeNotify(recyclerView.getAdapter());
        }
    }

    private void finalizeNotify(RecyclerView.Adapter adapter) {
        // Rebinds every row, since the whole model is swapped at once and no item-level change
        // ranges are known.
        adapter.notifyDataSetChanged();
    }

    // Fixed defaults: one vertical column, rows 0, scrolling on, and paging, editing, selection,
    // bounce and scroll indicators off; the header, footer and cell size become empty objects and
    // the comparison key is cleared.
    private void setDefaults() {
        // if configuration failed we can't do anything
        if (configuration == null) {
            return;
        }

        configuration.setDirection(MIARecyclerViewConfiguration.Direction.VERTICAL);
        configuration.setPagingEnabled(false);
        configuration.setEditingEnabled(false);
        configuration.setColumns(1);
        configuration.setRows(0);
        configuration.setScrollingEnabled(true);
        configuration.setSelectionEnabled(false);
        configuration.setMultiSelectionEnabled(false);
        configuration.setMultiSectionsEnabled(false);
        configuration.setDirectionalLockEnabled(false);
        configuration.setBounceVerticalEnabled(false);
        configuration.setBounceHorizontalEnabled(false);
        configuration.setVerticalScrollIndicatorEnabled(false);
        configuration.setHorizontalScrollIndicatorEnabled(false);
        configuration.setCellSize(new JSONObject());
        configuration.setHeader(new JSONObject());
        configuration.setFooter(new JSONObject());
        configuration.setNavbarComponentId(null);
        configuration.setNavbarEditButtonToggleId(null);
        configuration.setComparisonKey(null);

    }

}
