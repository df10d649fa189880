package com.zentetix.miacore.components.recycler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.LoadMoreInsertedListener;
import com.zentetix.miacore.components.listeners.LoadMoreListener;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.components.listeners.RecyclerViewHeaderListener;
import com.zentetix.miacore.components.listeners.SelectionListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.decoration.MIADividerItemDecorator;
import com.zentetix.miacore.components.recycler.queue.DataOperation;
import com.zentetix.miacore.components.recycler.queue.Queue;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.components.recycler.sections.MIAListSectionWrapper;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.pulltorefresh.PullToRefreshListener;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.ComponentUtils;
import com.zentetix.miacore.utils.DataEmptiness;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each entry pairs an external receptor name with the name of a method of this class that receives
 * its value, such as set_data with setData and r_show_on with showOn.
 */
@Receptors({
        @Receptor({"set_data", "setData"}),
        @Receptor({"r_set_items", "setDataExternally"}),
        @Receptor({"select_item", "selectItem"}),
        @Receptor({"selected_items", "setSelectedItems"}),
        @Receptor({"remove_items", "removeItems"}),
        @Receptor({"refresh", "onRefresh"}),
        @Receptor({"r_show_on", "showOn"})
})
@Signals({
        // Each entry pairs an emitted signal name with the key this class passes to fireSignal,
        // for example onAskReload with list_view.ask_reload.
        @Signal({"list_view.press_button_in_cell", "onPressButtonInCell"}),
        @Signal({"list_view.select_cell_at_index", "onSelectCellAtIndex"}),
        @Signal({"list_view.deselect_cell_at_index", "onDeselectCellAtIndex"}),
        @Signal({"list_view.editing_at_index", "onEditCellAtIndex"}),
        @Signal({"item_data", "onItemData"}),
        @Signal({"edited_item_data", "onEditedItemData"}),
        @Signal({"list_view.button_content", "onButtonContent"}),
        @Signal({"list_view.ask_reload", "onAskReload"})
})
public class MIARecyclerViewComponent extends MIABaseComponent {
    //////////RECYCLER VIEW
    private JSONObject dataModel;
    // Created in onCreateView and set to null in onDestroyView; the swipe callbacks and
    // notifyDataChanged check it for null, so they do nothing after the view is destroyed.
    private MIARecyclerView recyclerView;
    // Base adapter that holds the rows; in editing mode the swipe manager wraps it, and the view
    // gets the wrapper instead of this object.
    private MIARecyclerViewAdapter miaRecyclerViewAdapter;
    // Gets every new model together with the adapter; its span count comes from cols for vertical
    // lists and from rows for horizontal ones.
    private MIARecyclerViewLayoutManager miaRecyclerViewLayoutManager;
    // Applied to each new model in changeDataModel, where getAdaptedData reshapes the data array
    // into sections.
    private MIAListSectionWrapper miaListSectionWrapper;
    // Added to every detail navigation payload; taken from the settings entry for this container's
    // instance, else from the activity intent, else left null.
    private String controller_args;
    // Read only from the activity intent; null when missing or unreadable.
    private String legacy_args;
    // Built from the component definition in onCreateView; supplies grid size, spacing, insets,
    // direction, the editing, paging and multi-selection flags, and the comparison key used for
    // selection and row ids.
    private MIARecyclerViewConfiguration configuration;
    //measurements
    private float rows;
    // rows and cols turn a configured 0 into 1 in onCreateView, so the divisions by them in
    // onFirstTimeVisible never divide by zero.
    private float cols;

    // Root view returned to the host; pull-to-refresh starts disabled, and onComponentsReady hands
    // this layout to the pull-to-refresh child.
    private SwipeRefreshLayout recyclerContainer;

    // Selections that arrived before any data array existed; notifyDataAfterSelection replays
    // them, newest first, once data is installed.
    private ArrayList<JSONObject> itemsToSelect;
    // Selected rows keyed by their adapter position, with the row object as value; selectItem adds
    // and removes keys, hasViewSelection reads them, and setItemChecked matches the values by
    // comparison key.
    private HashMap<Integer, JSONObject> selectedItems; //SINGLE VS MULTI SELECTION

    private Queue queue; //QUEUE IN SEQUENCE EVENTS FROM ALL OVER THE SYSTEM AND TREAT THEM ASYNCHRONOUSLY

    /**
     * RECYCLER VIEW SWIPE
     */
    private SwipeDismissItemAnimator itemAnimator;
    // One shared record of the latest swipe; each swipe callback overwrites it before asking the
    // animator, so the finished listener acts on whichever swipe was recorded last.
    private ItemAnimatorListenerEvent itemAnimatorListenerEvent;
    // Called by the item animator when no animations are running; only a REMOVED event leads to
    // finishRemoveItem.
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener itemAnimatorFinishedListener;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    // Swipe-manager wrapper around miaRecyclerViewAdapter, non-null only in editing mode;
    // notifyDataChanged prefers it when present.
    private RecyclerView.Adapter wrappedAdapter;

    //load more
    private LoadMoreInsertedListener loadMoreInsertedListener;
    // The header and load-more listeners are fetched from their child components the first time a
    // dataChanged payload has rows, then reused.
    private RecyclerViewHeaderListener recyclerViewHeaderListener;

    // Counter for ids that checkItemID gives to rows lacking the comparison key; reset to 0 in
    // onCreateView, so generated ids run "0", "1", "2" across all loads of one view.
    private int integerUniqueId = 0;
    // JSON text of the last non-empty row list prepared by dataChanged; navigateToDetail stores
    // ds_data in the ObjectStore only once this is non-null.
    private String dataSourceStringData;
    // Uids of the pull-to-refresh, header and load-more children, resolved by name on first use
    // and then cached.
    private String pullToRefreshUid = null;
    private String headerUid = null;
    private String loadMoreUid = null;

    // Handles a pull-to-refresh: drops the multi-selection, unlocks load more and asks for the
    // first page again.
    private PullToRefreshListener pullToRefreshListener = new PullToRefreshListener() {
        @Override
        public void onRefresh() {

            //pull to refresh, reset data
            if (configuration.isMultiSelectionEnabled()) {
                // Selection is keyed by position, so in multi-selection mode it is discarded
                // before the list is replaced.
                selectedItems = new HashMap<Integer, JSONObject>();
            }

            // Unlocks the load-more child that onLoadMore locks, so paging can resume on the fresh
            // list.
            MessageModel messageModelLockindRequest = new MessageModel();
            messageModelLockindRequest.setTrigger_event("unlockLoadMore");
            getDispatcher().dispatchMessage(getChildLoadMoreUID(), messageModelLockindRequest);

            MessageModel messageModel = new MessageModel();
            messageModel.setTrigger_event("dataRequested");
            // Extra info "false" marks this as a reload rather than a next-page request;
            // onLoadMore sends the needsLoadMore result in this slot instead.
            messageModel.setExtra_info(Boolean.toString(false));
            try {
                getDispatcher().dispatchMessage(onTargetUidRequested(), messageModel);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The same request also goes to the parent container's dispatcher; each dispatch has
            // its own try, so a failure in one still lets the other run.
            try {
                getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), messageModel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Emitted after both requests, with no payload.
            fireSignal("onAskReload", null);
        }
    };

    // Handed to the load-more child in reply to loadMoreCallbackRequest; it exposes the list view,
    // decides whether another page exists and sends the page request.
    private LoadMoreListener loadMoreListener = new LoadMoreListener() {

        @Override
        public View onLoadMoreTargetRequested() {
            return recyclerView;
        }

        // Locks the load-more child, requests the page named by the model's next value, and then
        // removes next from the model.
        @Override
        public void onLoadMore() {

            MessageModel messageModelLockindRequest = new MessageModel();
            messageModelLockindRequest.setTrigger_event("lockLoadMore");
            getDispatcher().dispatchMessage(getChildLoadMoreUID(), messageModelLockindRequest);

            MessageModel messageModel = new MessageModel();
            messageModel.setTrigger_event("dataRequested");
            // Evaluated while next is still in the model; after the removal below, a second call
            // before new data arrives sends extra info false and an empty message.
            messageModel.setExtra_info(Boolean.toString(needsLoadMore(dataModel)));
            if (dataModel != null) {
                messageModel.setMessage(dataModel.optString("next"));
            }
            try {
                getDispatcher().dispatchMessage(onTargetUidRequested(), messageModel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), messageModel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With next removed, needsLoadMore returns false for this model until a later
            // dataChanged brings a fresh next value.
            if (dataModel != null) {
                dataModel.remove("next");
            }
        }

        // True only when the last visible adapter position is the last row of the data array and
        // that row has the 321654 uniqueid, the value dataChanged looks for before appending the
        // load-more row. Example: with 20 rows and that row at index 19, it turns true once
        // position 19 is visible.
        @Override
        public boolean hasReachedBottom() {
            return miaRecyclerViewLayoutManager != null
                    && dataModel != null
                    && dataModel.optJSONArray("data") != null
                    && dataModel.optJSONArray("data").length() > 0
                    && miaRecyclerViewLayoutManager.findLastVisibleItemPosition() == dataModel.optJSONArray("data").length() - 1
                    && dataModel.optJSONArray("data").optJSONObject(dataModel.optJSONArray("data").length() - 1).optString("uniqueid").equalsIgnoreCase("321654");
        }

        // A null argument falls back to the current dataModel. True only when the list view
        // exists, it has child views or the model has rows, and next is neither empty nor EOF,
        // compared ignoring case; for example next "page=3" with 10 rows gives true and "eof"
        // gives false. Any exception, such as a missing data array while the view has no children,
        // yields false.
        @Override
        public boolean needsLoadMore(JSONObject dataModelToEvaluate) {
            if (dataModelToEvaluate == null) {
                dataModelToEvaluate = dataModel;
            }
            try {
                boolean is_recycler_view_populated = recyclerView != null;
                boolean has_content_at_least_one = false;
                if (recyclerView != null) {
                    if (recyclerView.getChildCount() > 0 || dataModelToEvaluate.optJSONArray("data").length() > 0) {
                        has_content_at_least_one = true;
                    }
                }
                boolean has_next_node = dataModelToEvaluate.optString("next") != null;
                boolean is_next_node_empty = dataModelToEvaluate.optString("next").equalsIgnoreCase("");
                boolean is_next_node_eof = dataModelToEvaluate.optString("next").equalsIgnoreCase("EOF");
                if (is_recycler_view_populated && has_content_at_least_one && has_next_node && (!is_next_node_empty) && (!is_next_node_eof)) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }

        }
    };

    // Passed to the adapter; turns row clicks, swipe results and cell button presses into signals,
    // navigation and removals.
    private MIARecyclerEventListener miaRecyclerEventListener = new MIARecyclerEventListener() {
        @Override
        public void onItemViewClicked(View v) {
            if (recyclerView != null && v != null) {
                // The adapter position is also used below as the index into dataModel's data
                // array.
                int position = recyclerView.getChildAdapterPosition(v);
                if (position != RecyclerView.NO_POSITION) {
                    long itemId = miaRecyclerViewAdapter.getDataProvider().getItemId(position);
                    // Clicks on rows whose id matches either marker string, or whose from field is
                    // header or footer, are not handled as selections.
                    long headerDataId = miaRecyclerViewAdapter.getDataProvider().transformStringId("456123");
                    long footerDataId = miaRecyclerViewAdapter.getDataProvider().transformStringId("321654");
                    if (itemId != headerDataId && itemId != footerDataId) {
                        JSONObject jsonObject = miaRecyclerViewAdapter.getDataProvider().getDataByPosition(position);
                        if (jsonObject.optString("from", null) != null && (jsonObject.optString("from").equalsIgnoreCase("header") || jsonObject.optString("from").equalsIgnoreCase("footer"))) {
                            // header and footer items are not selectable
                        } else {
                            // In multi-selection the signal follows the current selection state,
                            // but selectedItems is not changed here. navigateToDetail then fires
                            // onSelectCellAtIndex too, so a click on a selected cell emits
                            // deselect followed by select.
                            if (configuration.isMultiSelectionEnabled()) {
                                if (hasViewSelection(position)) {
                                    fireSignal("onDeselectCellAtIndex", position);
                                } else {
                                    fireSignal("onSelectCellAtIndex", position);
                                }
                            }
                            navigateToDetail(position, dataModel.optJSONArray("data").optJSONObject(position));
                        }
                    }
                }

            }
        }

        // Swipe callbacks only record the event; the work waits for the item animator. isRunning
        // with a listener calls it right away when nothing is animating, or once the running
        // animations end.
        @Override
        public void onItemRemoved(int position) {
            if (recyclerView == null || position == -1) return;
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.REMOVED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(false);
            itemAnimator.isRunning(itemAnimatorFinishedListener);
        }

        // Pin and unpin are recorded the same way, but the finished listener ignores them.
        @Override
        public void onItemPinned(int position, boolean isLeft) {
            if (recyclerView == null || position == -1) return;
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.PINNED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(isLeft);
            itemAnimator.isRunning(itemAnimatorFinishedListener);
        }

        @Override
        public void onItemUnpinned(int position) {
            if (recyclerView == null || position == -1) return;
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.UNPINNED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(false);
            itemAnimator.isRunning(itemAnimatorFinishedListener);
        }

        // Sends the row at this position as two signals and as an onPressButtonInCell message to
        // every component targeting this uid.
        @Override
        public void onActionItem(View v, int position) {
            if (recyclerView == null || position == -1) return;
            JSONObject object = dataModel.optJSONArray("data").optJSONObject(position);
            fireSignal("onPressButtonInCell", object);
            fireSignal("onButtonContent", object);
            MessageModel messageModel = new MessageModel(object, null, "onPressButtonInCell");
            getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), messageModel);
        }
    };

    private SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void setItemChecked(View view, JSONObject dataSetItems) {
            // Acts only in multi-selection mode when both view and row are given; the check mark
            // shows when any selected row has the same comparison-key value as this row, ignoring
            // case, and is hidden otherwise.
            if (!configuration.isMultiSelectionEnabled() || dataSetItems == null || dataSetItems.optString(configuration.getComparisonKey()) == null || view == null) {
                return;
            }
            TextView check = (TextView) view.findViewById(R.id.check);
            if (check != null) {
                boolean itemMatch = false;
                // Linear scan over all selected rows on each call, so the cost grows with the
                // number of selected rows.
                Iterator it = selectedItems.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    if (pair == null || pair.getKey() == null || pair.getValue() == null) {
                        continue;
                    }
                    if (((JSONObject) pair.getValue()).optString(configuration.getComparisonKey()) == null) {
                        continue;
                    }
                    if (((JSONObject) pair.getValue()).optString(configuration.getComparisonKey()).equalsIgnoreCase(dataSetItems.optString(configuration.getComparisonKey()))) {
                        itemMatch = true;
                        break;
                    }
                }
                if (itemMatch) {
                    check.setVisibility(View.VISIBLE);
                } else {
                    check.setVisibility(View.GONE);
                }
                // The check glyph comes from a string resource drawn with the fontawesome typeface
                // from FontManager.
                check.setText(getResources().getString(R.string.icon_check));
                check.setTypeface(FontManager.getInstance(getContext()).getFont("fontawesome"));
            }
        }
    };

    // Normalises a model's data array in place. Rows without the comparison key take their uniqid,
    // or a counter value when force-view-all is on; rows whose key is a marker string, or empty
    // while force-view-all is off, are removed. Example with key id and force off:
    // [{id:"a"},{uniqid:"7"},{},{id:""}] becomes [{id:"a"},{uniqid:"7",id:"7"},{}]. Returns false
    // only when the object or its data array is missing.
    private final Predicate<JSONObject> checkItemID = new Predicate<JSONObject>() {
        @Override
        public boolean evaluate(JSONObject object) {
            // Asked from the target component on every call; when the reply is null or not a
            // Boolean, or the dispatch throws, the flag stays false.
            boolean force_view_all_enabled = false;
            try {
                force_view_all_enabled = (Boolean) getDispatcher().dispatchMessage(onTargetUidRequested(), new MessageModel(null, null, "isForceViewAllEnabled"));
            } catch (Exception e) {

            }

            if (object != null && object.optJSONArray("data") != null) {
                for (int i = 0; i < object.optJSONArray("data").length(); i++) {
                    JSONObject index = object.optJSONArray("data").optJSONObject(i);
                    if (index != null) {
                        if (!index.has(configuration.getComparisonKey())) {
                            if (index.has("uniqid")) {
                                try {
                                    index.put(configuration.getComparisonKey(), index.optString("uniqid"));
                                } catch (JSONException e) {
                                    try {
                                        // Counter fallback used only when writing the uniqid copy
                                        // throws.
                                        index.put(configuration.getComparisonKey(), "" + integerUniqueId);
                                        integerUniqueId++;
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            } else if (force_view_all_enabled) {
                                // With force-view-all on, a row lacking both fields gets the next
                                // counter value, for example "0" and then "1".
                                try {
                                    index.put(configuration.getComparisonKey(), "" + integerUniqueId);
                                    integerUniqueId++;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if ("456123".equalsIgnoreCase(index.optString(configuration.getComparisonKey()))
                                || "321654".equalsIgnoreCase(index.optString(configuration.getComparisonKey()))
                                || (!force_view_all_enabled && (index.optString(configuration.getComparisonKey()) == null || index.optString(configuration.getComparisonKey()).equalsIgnoreCase("")))) {
                            // The array is replaced by a copy without row i, and the loop
                            // condition reads the new length; i-- keeps the loop on the row that
                            // moved into slot i.
                            try {
                                object.put("data", JSONUtils.removeFromJSONArray(object.optJSONArray("data"), i));
                                i--;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                return false;
            }
            // Only the missing-array case returns false; the callers in this class ignore the
            // result.
            return true;
        }
    };

    /**
     * LIFE CYCLE
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Width and height used below for the adapter are the inherited values at this point;
        // onFirstTimeVisible replaces them with the measured list size.
        super.onCreateView(inflater, container, savedInstanceState);
        // Generated ids restart at 0 for each new view.
        integerUniqueId = 0;

        queue = new Queue();
        configuration = new MIARecyclerViewConfiguration(getContext(), getComponent());

        // A configured count of 0 becomes 1; for example rows 0 and columns 3 give rows 1 and cols
        // 3.
        rows = configuration.getRows() == 0 ? 1 : configuration.getRows();
        cols = configuration.getColumns() == 0 ? 1 : configuration.getColumns();

        // The settings entry for this container's instance wins; the intent extra is read only
        // when that is missing or empty, and any failure there leaves controller_args null.
        try {
            controller_args = SettingsManager.getInstance().getControllerByInstance(getMiaBaseContainer().getInstanceId()).get("controller_args");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (controller_args == null || (controller_args != null && controller_args.length() == 0)) {
                controller_args = Utils.getBundleValue(getActivity().getIntent(), "controller_args").toString();
            }
        } catch (Exception ex) {
            controller_args = null;
        }
        try {
            legacy_args = Utils.getBundleValue(getActivity().getIntent(), "legacy_args").toString();
        } catch (Exception ex) {
            legacy_args = null;
        }

        recyclerContainer = new SwipeRefreshLayout(getContext());
        recyclerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerContainer.setClipToPadding(false);
        // This class never enables pull-to-refresh itself; the layout is handed to the
        // pull-to-refresh child in onComponentsReady.
        recyclerContainer.setEnabled(false);
        recyclerContainer.setTag("rootView");

        recyclerView = new MIARecyclerView(getActivity());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
        //THIS IS VERY UGLY
        int fixSpace = cols > 1 ? (int) configuration.getInterItemSpacing() : 0;
        // Edge insets are read as top, left, bottom, right: index 1 sets left padding, 0 top, 3
        // right and 2 bottom. With more than one column the right padding loses the inter-item
        // spacing; for example insets {10,16,10,16}, 2 columns and spacing 8 give left 16, top 10,
        // right 8, bottom 10.
        recyclerView.setPadding((int) configuration.getEdgeInsets()[1], (int) configuration.getEdgeInsets()[0], (int) (configuration.getEdgeInsets()[3] - fixSpace), (int) configuration.getEdgeInsets()[2]);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLongClickable(false);
        recyclerView.setDirection(configuration.getDirection());

        recyclerView.setTag("listView");
        // Scrolling is enabled only along the configured direction, and only when the
        // configuration allows scrolling.
        recyclerView.setVerticalScrollingEnabled(configuration.getDirection() == MIARecyclerViewConfiguration.Direction.VERTICAL && configuration.isScrollingEnabled() ? true : false);
        recyclerView.setHorizontalScrollingEnabled(configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL && configuration.isScrollingEnabled() ? true : false);
        miaListSectionWrapper = new MIAListSectionWrapper(configuration);
        // Span count is rows for a horizontal list and cols for a vertical one; dataModel may
        // still be null here and is replaced in notifyDataChanged.
        miaRecyclerViewLayoutManager = new MIARecyclerViewLayoutManager(getContext(), dataModel, (int) (configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL ? rows : cols), configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false);

        // The initial cell size is (width / cols) + 1 and (height / rows) + 1 by operator
        // precedence, for example 361 for width 720 and 2 columns; onFirstTimeVisible sets the
        // grid size later.
        miaRecyclerViewAdapter = new MIARecyclerViewAdapter(getActivity(), recyclerView, dataModel, getComponent(), new MIAListDataExtractor(getComponent()), miaRecyclerEventListener, getDispatcher(), selectionListener, width / cols + 1, height / rows + 1, configuration);

        recyclerView.setLayoutManager(miaRecyclerViewLayoutManager);

        // Without editing, the plain adapter is attached; with editing, the swipe manager wraps it
        // and a swipe-dismiss animator reports when a removal animation has finished.
        if (!configuration.isEditingEnabled()) {
            recyclerView.setAdapter(miaRecyclerViewAdapter);
        } else {
            //TOUCH GUARD MANAGER
            mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
            mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
            mRecyclerViewTouchActionGuardManager.setEnabled(true);

            mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();
            wrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(miaRecyclerViewAdapter);

            itemAnimator = new SwipeDismissItemAnimator();
            // Starts as NONE at position -1, so the finished listener does nothing before the
            // first swipe.
            itemAnimatorListenerEvent = new ItemAnimatorListenerEvent(ItemAnimatorListenerEvent.Type.NONE, -1, false);
            itemAnimatorFinishedListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                @Override
                public void onAnimationsFinished() {
                    //aquí puedes encolar los actions que se produzcan cuando la animación  terminó
                    if (itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.REMOVED) {
                        finishRemoveItem(itemAnimatorListenerEvent.getPosition());
                    }
                }
            };

            recyclerView.setItemAnimator(itemAnimator);

            //ADAPTER
            recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter

            mRecyclerViewTouchActionGuardManager.attachRecyclerView(recyclerView);

            mRecyclerViewSwipeManager.attachRecyclerView(recyclerView);
        }

        miaRecyclerViewLayoutManager.setCanScroll(configuration.isScrollingEnabled());

        styleComponent(recyclerView);

        recyclerContainer.addView(recyclerView);

        // Reset for each view, so the next dataChanged with rows fetches the header listener
        // again.
        recyclerViewHeaderListener = null;

        //DECORATION
        if (configuration.getColumns() > 1) {
            // Added only when more than one column is configured, using the inter-item spacing.
            recyclerView.addItemDecoration(new MIADividerItemDecorator(getContext(), 0, (int) configuration.getInterItemSpacing()));
        }

        // Uses the raw configured rows, so a configured 0 adds this decorator too, although rows
        // was turned into 1 above.
        if (configuration.getRows() != 1) {
            recyclerView.addItemDecoration(new MIADividerItemDecorator(getContext(), 1, (int) configuration.getInterLineSpacing()));
        }

        // recyclerContainer is created above, so the container is what gets returned.
        return recyclerContainer != null ? recyclerContainer : recyclerView != null ? recyclerView : new View(getContext());
    }

    // Runs once the list has a size: it measures the view, sets paging and the cell size, creates
    // the selection collections and queues a redraw before reporting the component ready.
    @Override
    public void onFirstTimeVisible() {
        super.onFirstTimeVisible();
        recyclerView.setItemAnimator(null); //REMOVE DEFAULT ANIMATION WHEN ENTERING FOR THE FIRST TIME

        // Overwrites the inherited width and height with the measured size of the list.
        this.width = recyclerView.getWidth();
        this.height = recyclerView.getHeight();

        if (configuration.isPagingEnabled()) {
            recyclerView.setFlingSpeed(0.333f);
            // Paging slows flings and passes width / (cols + 1) for horizontal lists or height /
            // (rows + 1) for vertical ones; for example width 720 with 2 columns gives 240.
            recyclerView.addOnScrollListener(configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL ? new MIARecyclerViewPagedScrollListener(width / ((int) cols + 1)) : new MIARecyclerViewPagedScrollListener(height / ((int) rows + 1)));
        }

        //ADAPTER WIDTH CALCULATION

        float calculatedWidth = (width - configuration.getEdgeInsets()[1] - configuration.getEdgeInsets()[3]) - ((cols - 1) * (configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL ? configuration.getInterLineSpacing() : configuration.getInterItemSpacing()));
        // Cell width is the width minus the left and right insets and the gaps between columns,
        // split over cols; the gap is the inter-line spacing for horizontal lists and the
        // inter-item spacing for vertical ones. Vertical example: width 720, insets 16 and 16, 2
        // columns, spacing 8 give (720 - 32 - 8) / 2 = 340.
        calculatedWidth /= cols;

        // Height follows the same rule with the top and bottom insets and rows; for example height
        // 1280, insets 10 and 10 and 1 row give 1260.
        float calculatedHeight = (height - configuration.getEdgeInsets()[0] - configuration.getEdgeInsets()[2]) - ((rows - 1) * (configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL ? configuration.getInterItemSpacing() : configuration.getInterLineSpacing()));
        calculatedHeight /= rows;

        miaRecyclerViewAdapter.setGrid_item_width(calculatedWidth);
        miaRecyclerViewAdapter.setGrid_item_height(calculatedHeight);

        // Created here, not in onCreateView, so selectItem and setSelectedItems must not run
        // before this point.
        itemsToSelect = new ArrayList<>();
        selectedItems = new HashMap<>();

        // Empty work step; onComplete redraws the current dataModel now that the cell size is
        // known.
        queue.enqueue(new DataOperation() {
            @Override
            public JSONObject onWork() {
                return null;
            }

            @Override
            public void onComplete(JSONObject dataToComplete) {
                notifyDataChanged(dataModel);
            }
        });

        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public boolean shouldDisableJunctions() {
        return false;
    }

    /**
     * DELIVERY SYSTEM
     */

    @Override
    public void onComponentsReady() {
        // send to child by delivery system
        MessageModel messageModel = new MessageModel();
        // Hands the SwipeRefreshLayout to the list_pull_refresh child with FORCE_ARRIVAL, along
        // with this component's uid and name as sender.
        messageModel.setTrigger_event("buildPullToRefresh");
        messageModel.setExtra_info(recyclerContainer);
        messageModel.setSender_component_id(getComponent().optString("uid"));
        messageModel.setSender_component_name(getComponent().optString("name"));
        getDispatcher().dispatchMessage(getChildPullToRefreshUID(), messageModel, "FORCE_ARRIVAL");
    }

    @Override
    public void onDestroyView() {
        // Releases the swipe and touch-guard managers, detaches animator and adapter from the view
        // and then releases the wrapper chain; with recyclerView null, later swipe callbacks and
        // redraws do nothing.
        if (mRecyclerViewSwipeManager != null) {
            mRecyclerViewSwipeManager.release();
            mRecyclerViewSwipeManager = null;
        }

        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        super.onDestroyView();
    }

    // Dispatcher entry point; a payload that is not a MessageModel is replaced by an empty one.
    // Only dataSourceDataRequested returns a value; every other branch returns null.
    @Override
    public Object onMessageReceived(String msg_from, String msg_to, Object payload) {

        MessageModel messageModel = new MessageModel();
        if (payload instanceof MessageModel) {
            messageModel = (MessageModel) payload;
        }
        String trigger_event = messageModel.getTrigger_event();
        // reloadList only redraws the current rows.
        if (trigger_event.equalsIgnoreCase("reloadList")) {
            if (miaRecyclerViewAdapter != null) {
                miaRecyclerViewAdapter.notifyDataSetChanged();
            }
        } else if (trigger_event.equalsIgnoreCase("loadMoreCallbackRequest")) {
            // Answers the load-more child with loadMoreListener so it can call back into this
            // list.
            MessageModel loadCallBackMessageModel = new MessageModel();
            loadCallBackMessageModel.setTrigger_event("loadMoreCallbackResponse");
            loadCallBackMessageModel.setExtra_info(loadMoreListener);
            getDispatcher().dispatchMessage(getChildLoadMoreUID(), loadCallBackMessageModel);
        } else if (trigger_event.equalsIgnoreCase("errorCodeReceived")) {
            // An error empties the list: an empty model goes through changeDataModel, which also
            // sends pullToRefreshStopRefresh to the children, and is then installed.
            queue.enqueue(new DataOperation() {
                @Override
                public JSONObject onWork() {
                    return changeDataModel(new JSONObject());
                }

                @Override
                public void onComplete(JSONObject dataToComplete) {
                    notifyDataChanged(dataToComplete);
                }
            });

        } else if (trigger_event.equalsIgnoreCase("listHeaderDataProvider")) {
            // Both provider branches return null early when no adapter exists yet, and change
            // nothing unless the extra info is a MIADataProvider.
            if (miaRecyclerViewAdapter == null) return null;
            Object objectExtra = messageModel.getExtra_info();
            MIADataProvider recyclerHeaderDataProvider = null;
            if (objectExtra instanceof MIADataProvider) {
                recyclerHeaderDataProvider = (MIADataProvider) objectExtra;
                miaRecyclerViewAdapter.getDataProvider().setListHeaderDataProvider(recyclerHeaderDataProvider);
            }
        } else if (trigger_event.equalsIgnoreCase("loadMoreDataProvider")) {
            if (miaRecyclerViewAdapter == null) return null;
            Object objectExtra = messageModel.getExtra_info();
            MIADataProvider recyclerHeaderDataProvider = null;
            if (objectExtra instanceof MIADataProvider) {
                recyclerHeaderDataProvider = (MIADataProvider) objectExtra;
                miaRecyclerViewAdapter.getDataProvider().setLoadMoreDataProvider(recyclerHeaderDataProvider);
            }
        } else if (trigger_event.equalsIgnoreCase("dataSourceDataRequested")) {
            // Returns {"ds_data": rows} built by getDataSourceData.
            return getDataSourceData();
        } else if (trigger_event.equalsIgnoreCase("dataChanged")) {
            try {
                Logger.onChannel(Channel.DEBUG, "#REC : dataChanged : " + messageModel.getMessage());
            } catch (Exception e) {
                Logger.onChannel(Channel.DEBUG, "#REC : dataChanged : (error serializing message)");
            }
            // The message must be a JSONObject or null; extra info is read as boolean text, and
            // true tags the rows with flag_next concat_data, which hasNexted reads.
            final JSONObject data = (JSONObject) messageModel.getMessage();
            final boolean next = messageModel.getExtra_info() != null ? Boolean.valueOf(messageModel.getExtra_info().toString()) : false;
            queue.enqueue(new DataOperation() {
                @Override
                public JSONObject onWork() {
                    JSONObject localData = new JSONObject();
                    try {
                        // Rows or a next page take this path. The payload object itself becomes
                        // localData, so its rows are changed in place; an empty {"data":[]} is
                        // used only when the payload has no data array.
                        if ((data != null && data.optJSONArray("data") != null && data.optJSONArray("data").length() > 0) || next) {
                            if (localData.optJSONArray("data") == null) {
                                try {
                                    localData.put("data", new JSONArray());
                                } catch (JSONException e) {
                                    localData = null;
                                }
                            }
                            if (data != null && data.optJSONArray("data") != null) {
                                localData = data;
                            }
                            // Ids are normalised before the header and load-more rows are handled.
                            checkItemID.evaluate(localData);
                            if (localData != null) {
                                if (next) {
                                    try {
                                        localData.put("flag_next", "concat_data");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        localData.remove("flag_next");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            // No rows and no next page: the payload is kept as is when it has any
                            // keys, otherwise the list becomes an empty object.
                            if (data != null && data.length() > 0) {
                                localData = data;
                            } else localData = new JSONObject();
                        }
                        // Header and load-more rows are handled only when rows exist, so an empty
                        // list never gets either.
                        if (localData != null && localData.optJSONArray("data") != null && localData.optJSONArray("data").length() > 0) {
                            // Scans from the end and removes only the last row with the 321654
                            // uniqueid, so whether to append one is decided afresh for this
                            // payload. Example: 5 rows ending with that row and next EOF leave 4
                            // rows, with no load-more row appended.
                            for (int i = localData.optJSONArray("data").length() - 1; i >= 0; i--) {
                                if (localData.optJSONArray("data").optJSONObject(i) != null && localData.optJSONArray("data").optJSONObject(i).optString("uniqueid") != null && localData.optJSONArray("data").optJSONObject(i).optString("uniqueid").equalsIgnoreCase("321654")) {
                                    try {
                                        localData.put("data", JSONUtils.removeFromJSONArray(localData.optJSONArray("data"), i));
                                        break;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Asks the list_header child once, with buildRecyclerViewHeader, and
                            // keeps its listener for later payloads.
                            if (recyclerViewHeaderListener == null) {
                                MessageModel messageModelInterface = new MessageModel();
                                messageModelInterface.setTrigger_event("buildRecyclerViewHeader");
                                Object recievedInterface = getDispatcher().dispatchMessage(getChildHeaderUID(), messageModelInterface);
                                if (recievedInterface != null && (recievedInterface instanceof MessageModel)) {
                                    Object objectExtra = ((MessageModel) recievedInterface).getExtra_info();
                                    if (objectExtra != null && objectExtra instanceof MIARecyclerViewHeaderComponent) {
                                        MIARecyclerViewHeaderComponent recyclerHeader = (MIARecyclerViewHeaderComponent) objectExtra;
                                        recyclerViewHeaderListener = recyclerHeader.getRecyclerViewHeaderListener();
                                    }
                                }
                            }

                            // Same lookup for the list_continuous_load child, through
                            // buildLoadMoreItem.
                            if (loadMoreInsertedListener == null) {
                                MessageModel loadMoreInterface = new MessageModel();
                                loadMoreInterface.setTrigger_event("buildLoadMoreItem");
                                Object recievedInterface = getDispatcher().dispatchMessage(getChildLoadMoreUID(), loadMoreInterface);
                                if (recievedInterface != null && (recievedInterface instanceof MessageModel)) {
                                    Object objectExtra = ((MessageModel) recievedInterface).getExtra_info();
                                    if (objectExtra != null && objectExtra instanceof MIALoadMoreComponent) {
                                        MIALoadMoreComponent loadMoreComponent = (MIALoadMoreComponent) objectExtra;
                                        loadMoreInsertedListener = loadMoreComponent.getLoadMoreInsertedListener();
                                    }
                                }
                            }
                            // The listener's header row goes to index 0 unless a row with the
                            // 456123 uniqueid is already present, so repeated payloads don't stack
                            // headers.
                            if (recyclerViewHeaderListener != null) {

                                JSONObject headerItem = recyclerViewHeaderListener.onRecyclerViewHeaderTargetRequested();
                                JSONArray dataArray = localData.optJSONArray("data");
                                if (dataArray != null && dataArray.length() > 0) {
                                    boolean itemFound = false;
                                    for (int v = 0; v < dataArray.length(); v++) {
                                        JSONObject itemValue = dataArray.optJSONObject(v);
                                        if (itemValue != null && itemValue.optString("uniqueid") != null && itemValue.optString("uniqueid").equalsIgnoreCase("456123")) {
                                            itemFound = true;
                                            break;
                                        }
                                    }
                                    if (!itemFound) {
                                        localData.put("data", JSONUtils.insertIntoJSONArrayAt(0, localData.optJSONArray("data"), headerItem));
                                    }
                                }
                            }

                            // The load-more row is appended only when needsLoadMore says this
                            // payload has another page and no such row is present yet.
                            if (loadMoreInsertedListener != null) {

                                boolean shouldInsertLoadMore = loadMoreListener.needsLoadMore(localData);
                                if (shouldInsertLoadMore) {
                                    //CHECK IF SHOULD INSERT ITEM
                                    JSONObject footerItem = loadMoreInsertedListener.notifyBottomViewInserted();
                                    boolean itemFound = false;
                                    JSONArray dataArray = localData.optJSONArray("data");
                                    if (dataArray != null && dataArray.length() > 0) {
                                        for (int v = 0; v < dataArray.length(); v++) {
                                            JSONObject itemValue = dataArray.optJSONObject(v);
                                            if (itemValue != null && itemValue.optString("uniqueid") != null && itemValue.optString("uniqueid").equalsIgnoreCase("321654")) {
                                                itemFound = true;
                                                break;
                                            }
                                        }
                                        if (!itemFound) {
                                            localData.optJSONArray("data").put(footerItem);
                                        }
                                    }
                                }
                            }
                            // Caches the final rows as JSON text; its non-null value later lets
                            // navigateToDetail save the rows to the ObjectStore.
                            dataSourceStringData = JSONParser.getInstance().encode(localData.optJSONArray("data"));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Any exception above is only printed; whatever localData holds at that point
                    // still goes through changeDataModel.
                    return changeDataModel(localData);
                }

                @Override
                public void onComplete(JSONObject dataToComplete) {
                    notifyDataChanged(dataToComplete);
                }
            });


        } else if (trigger_event.equalsIgnoreCase("startRefreshing")) {
            // startRefreshing runs the same path as a user pull-to-refresh.
            pullToRefreshListener.onRefresh();
        } else if (trigger_event.equalsIgnoreCase("hideUselessLoadMore")) {
            // Removes the last load-more row from the current model outside the queue and animates
            // only that row away; nothing happens when no such row exists.
            if (dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").length() > 0) {
                int indexToRemove = -1;
                for (int v = dataModel.optJSONArray("data").length() - 1; v >= 0; v--) {
                    JSONObject itemValue = dataModel.optJSONArray("data").optJSONObject(v);
                    if (itemValue.optString("uniqueid").equalsIgnoreCase("321654")) {
                        try {
                            indexToRemove = v;
                            dataModel.put("data", JSONUtils.removeFromJSONArray(dataModel.optJSONArray("data"), indexToRemove));
                            break;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (indexToRemove != -1) {
                    final int toRemove = indexToRemove;
                    // The models are updated in the work operation and the adapter is told of the
                    // single removal in the post operation.
                    TaskBuilder taskBuilderNext = new TaskBuilder();
                    taskBuilderNext.addWorkOperation(new TaskBuilder.WorkOperation() {
                        @Override
                        public void doWork() {
                            miaRecyclerViewLayoutManager.setDataModel(dataModel);
                            miaRecyclerViewAdapter.setDataModel(dataModel);
                        }
                    }).addPostOperation(new TaskBuilder.PostOperation() {
                        @Override
                        public void doWork() {
                            miaRecyclerViewAdapter.notifyItemRemoved(toRemove);
                        }
                    }).build().run();

                }
            }
        } else if (trigger_event.equalsIgnoreCase("pullToRefreshStopRefresh")) {
            // Relays pullToRefreshStopRefresh to every child of this component.
            try {
                MessageModel messageModelSuccess = new MessageModel();
                messageModelSuccess.setTrigger_event("pullToRefreshStopRefresh");
                getDispatcher().dispatchMessageToAllChilds(getComponent(), messageModelSuccess);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    // True only for a model that dataChanged tagged with flag_next equal to concat_data, ignoring
    // case; null or untagged models give false.
    private boolean hasNexted(JSONObject dataModel) {
        if (dataModel == null) return false;
        try {
            if (dataModel.has("flag_next") && dataModel.optString("flag_next").equalsIgnoreCase("concat_data")) {
                return true;
            }
        } catch (Exception ec) {
        }
        return false;
    }

    // Last step of the queued onWork bodies that change data: it tells all children to stop
    // refreshing, then lets the section wrapper reshape the model; if getAdaptedData throws, the
    // model passes through unchanged.
    private JSONObject changeDataModel(JSONObject data) {
        try {
            MessageModel messageModel = new MessageModel();
            messageModel.setTrigger_event("pullToRefreshStopRefresh");
            getDispatcher().dispatchMessageToAllChilds(getComponent(), messageModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            data = miaListSectionWrapper.getAdaptedData(data);
        } catch (Exception ec) {
        }
        return data;
    }

    // Installs a model, possibly null, in this component, the layout manager and the adapter, then
    // redraws through the first available of the swipe wrapper, the base adapter or the view's own
    // adapter. With no list view, only the models are updated.
    private void notifyDataChanged(JSONObject data) {
        dataModel = data;

        if (miaRecyclerViewLayoutManager != null) {
            miaRecyclerViewLayoutManager.setDataModel(dataModel);
        }
        if (miaRecyclerViewAdapter != null) {
            miaRecyclerViewAdapter.setDataModel(dataModel);
        }
        if (recyclerView != null) {
            if (wrappedAdapter != null) {
                finalizeNotify(wrappedAdapter, hasNexted(data));
                return;
            }
        }
        if (recyclerView != null && miaRecyclerViewAdapter != null) {
            finalizeNotify(miaRecyclerViewAdapter, hasNexted(data));
            return;
        }
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            finalizeNotify(recyclerView.getAdapter(), hasNexted(data));
        }
    }

    private void finalizeNotify(RecyclerView.Adapter adapterToUse, boolean has_next) {

        // Full redraw first, then notifyDataAfterSelection replays selections that were waiting
        // for data.
        adapterToUse.notifyDataSetChanged();

        notifyDataAfterSelection();
    }

    /**
     * NAVIGATION
     */
    private void navigateToDetail(int position, JSONObject data) {
        //SELECT, INJECT DATA AND NAVIGATE TO DETAIL
        fireSignal("onSelectCellAtIndex", position);
        // Builds the detail payload as a shallow copy of the row's top-level keys, puts in this
        // screen's controller and legacy arguments, sets context_args to the original row and
        // defaults segue_route to #. Example: row {title:"A", controller_args:"x"} with no screen
        // arguments gives {title:"A", context_args:{title:"A", controller_args:"x"},
        // segue_route:"#"}.
        fireSignal("onItemData", data);

        JSONObject segued_data;
        segued_data = new JSONObject();

        if (data != null && data.length() > 0) {
            Iterator<?> keys = data.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object value = data.opt(key);
                try {
                    segued_data.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Argument keys from the row are always dropped, so only this screen's values travel on,
        // and only when present.
        segued_data.remove("controller_args");
        segued_data.remove("legacy_args");
        segued_data.remove("context_args");

        if (controller_args != null) {
            try {
                segued_data.put("controller_args", controller_args);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (legacy_args != null) {
            try {
                segued_data.put("legacy_args", legacy_args);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Saves the current rows under ds_data in an ObjectStore, but only after dataChanged has
        // cached a row list.
        if (dataSourceStringData != null) {
            ObjectStore objectStoreDsData = new ObjectStore(getContext());
            ArrayList<JSONObject> jsonObjectArrayList = JSONUtils.JSONArrayToArrayList(dataModel.optJSONArray("data"));
            objectStoreDsData.store("ds_data", jsonObjectArrayList);
        }



        try {
            segued_data.put("context_args", data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing, null or empty segue_route becomes "#".
        try{
            if(!segued_data.has("segue_route") || segued_data.opt("segue_route") == null || segued_data.optString("segue_route").length() == 0){
                segued_data.put("segue_route", "#");
            }
        }catch(Exception ex ){
            ex.printStackTrace();
        }

        // Both messages carry the same payload and position; each goes to the target uid on this
        // dispatcher and, when a parent container with a dispatcher exists, on the parent's as
        // well.
        MessageModel segued_msg = new MessageModel(segued_data, position, "dispatch_segue");
        MessageModel category_msg = new MessageModel(segued_data, position, "dispatch_category");
        getDispatcher().dispatchMessage(onTargetUidRequested(), segued_msg);
        getDispatcher().dispatchMessage(onTargetUidRequested(), category_msg);

        if (getMiaBaseContainer().getParent() != null && getMiaBaseContainer().getParent().getDispatcher() != null) {
            getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), segued_msg);
            getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), category_msg);
        }

    }

    // Selection is looked up by adapter position, not by row content.
    private boolean hasViewSelection(int position) {
        return selectedItems != null && selectedItems.size() != 0 && selectedItems.containsKey(position);
    }

    /**
     * UTILS
     */


    private void notifyDataAfterSelection() {
        // Replays one pending selection per call, newest first: selectItem ends by calling this
        // method again, so the list drains until it is empty or data is still missing, and only
        // the empty case redraws. Example: pending A then B selects B, then A, then redraws both
        // adapters.
        if (itemsToSelect.size() > 0) {
            selectItem(itemsToSelect.remove(itemsToSelect.size() - 1));
        } else {
            if (miaRecyclerViewAdapter != null) {
                miaRecyclerViewAdapter.notifyDataSetChanged();
            }
            if (wrappedAdapter != null) {
                wrappedAdapter.notifyDataSetChanged();
            }
        }
    }

    // Returns {"ds_data": rows}; with no model or no data array the result is an empty object.
    private JSONObject getDataSourceData() {
        JSONObject jsonObjectData = new JSONObject();
        try {
            jsonObjectData.put("ds_data", dataModel.optJSONArray("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObjectData;
    }

    // Looked up by the child name list_header and cached; a failed lookup leaves null, so the next
    // call tries again.
    private String getChildHeaderUID() {
        if (headerUid == null) {
            try {
                headerUid = ComponentUtils.getChildComponentByName(getComponent(), "list_header").optString("uid");
            } catch (Exception ex) {
                headerUid = null;
            }
        }
        return headerUid;
    }

    // Same cached lookup for the list_pull_refresh child.
    private String getChildPullToRefreshUID() {
        if (pullToRefreshUid == null) {
            try {
                pullToRefreshUid = ComponentUtils.getChildComponentByName(getComponent(), "list_pull_refresh").optString("uid");
            } catch (Exception ex) {
                pullToRefreshUid = null;
            }
        }
        return pullToRefreshUid;
    }

    // Same cached lookup for the list_continuous_load child, which gets the lock, unlock and
    // load-more messages.
    private String getChildLoadMoreUID() {
        if (loadMoreUid == null) {
            try {
                loadMoreUid = ComponentUtils.getChildComponentByName(getComponent(), "list_continuous_load").optString("uid");
            } catch (Exception ex) {
                loadMoreUid = null;
            }
        }
        return loadMoreUid;
    }


    // Completes a swipe removal after its animation: the row is taken out of the model outside the
    // queue, the adapter is told of that one removal, and the edit signals report the position and
    // the removed row.
    private void finishRemoveItem(final int position) {
        // Read before the removal because the signal below needs the row that is gone; null when
        // the position holds no row.
        JSONObject objectToRemove = (dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").optJSONObject(position) != null) ? dataModel.optJSONArray("data").optJSONObject(position) : null;
        TaskBuilder taskBuilderData = new TaskBuilder();
        taskBuilderData.addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                try {
                    dataModel.put("data", JSONUtils.removeFromJSONArray(dataModel.optJSONArray("data"), position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                miaRecyclerViewLayoutManager.setDataModel(dataModel);
                miaRecyclerViewAdapter.setDataModel(dataModel);
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                miaRecyclerViewAdapter.notifyItemRemoved(position);
                fireSignal("onEditCellAtIndex", position);
                fireSignal("onEditedItemData", objectToRemove);
            }
        }).build().run();
    }

    /*
     * DATA
     * STATE CHANGES
     */

    public void setDataExternally(final Object value) {
        // The r_set_items receptor takes the same path as set_data.
        setData(value);
    }

    // A JSONObject is used as the full model; a JSONArray becomes {"data": array} and has its ids
    // normalised first. Null or any other type makes onWork return null, which clears the model in
    // notifyDataChanged.
    private void setData(final Object value) {
        queue.enqueue(new DataOperation() {
            @Override
            public JSONObject onWork() {
                if (value == null) return null;
                // Objects skip checkItemID, so their rows keep their ids as given.
                if (value instanceof JSONObject) return changeDataModel((JSONObject) value);
                if (value instanceof JSONArray) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("data", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    checkItemID.evaluate(jsonObject);
                    return changeDataModel(jsonObject);
                }
                return null;
            }

            @Override
            public void onComplete(JSONObject dataToComplete) {
                notifyDataChanged(dataToComplete);
            }
        });
    }

    // Toggles selection for every row whose comparison-key value equals the candidate's, ignoring
    // case; a second call with the same candidate removes it again. Before any data array exists,
    // the candidate waits in itemsToSelect.
    private void selectItem(Object value) {
        if (value == null) return;
        if (!(value instanceof JSONObject)) return;

        JSONObject selectionCandidate = (JSONObject) value;

        // Candidates without the comparison key are ignored.
        if (!selectionCandidate.has(configuration.getComparisonKey()) || selectionCandidate.optString(configuration.getComparisonKey()) == null) {
            return;
        }

        if (dataModel == null || (dataModel != null && (dataModel.optJSONArray("data") == null))) {
            itemsToSelect.add(selectionCandidate);
            return;
        }

        for (int i = 0; i < dataModel.optJSONArray("data").length(); i++) {
            JSONObject cell_data = dataModel.optJSONArray("data").optJSONObject(i);
            if (cell_data == null || (cell_data != null && (cell_data.has(configuration.getComparisonKey()) == false)) || (cell_data.optString(configuration.getComparisonKey()) == null)) {
                continue;
            }

            if (selectionCandidate.optString(configuration.getComparisonKey()).equalsIgnoreCase(cell_data.optString(configuration.getComparisonKey()))) {
                if (selectedItems.containsKey(i)) { //TOGGLED BEHAVIOR
                    selectedItems.remove(i);
                    continue;
                }
                // Stored under the row index, so the selection refers to a position rather than to
                // the row's content.
                selectedItems.put(i, cell_data);
            }
        }
        // Ends with the replay, which redraws once nothing is pending.
        notifyDataAfterSelection();
    }

    // Replaces the whole selection: both collections are cleared first, so a null, non-array or
    // empty value leaves nothing selected. Each object entry is then toggled through selectItem,
    // which redraws per entry.
    private void setSelectedItems(Object value) {
        itemsToSelect.clear();
        selectedItems.clear();

        if (value == null) return;
        if (!(value instanceof JSONArray)) return;

        JSONArray multiSelectionCandidate = (JSONArray) value;

        if (multiSelectionCandidate.length() == 0) return;

        for (int j = 0; j < multiSelectionCandidate.length(); j++) {
            if (multiSelectionCandidate.optJSONObject(j) == null || multiSelectionCandidate.optJSONObject(j).optString(configuration.getComparisonKey()) == null) continue;
            selectItem(multiSelectionCandidate.opt(j));
        }
    }

    // Accepts {"data": [...]} or a bare array; any other non-null value removes nothing but still
    // rebuilds the model.
    private void removeItems(final Object items) {
        queue.enqueue(new DataOperation() {
            @Override
            public JSONObject onWork() {
                JSONArray keysToRemove = null;

                if (items != null) {
                    keysToRemove = (items instanceof JSONObject && ((JSONObject) items).has("data") && ((JSONObject) items).optJSONArray("data") != null ? ((JSONObject) items).optJSONArray("data") : (items instanceof JSONArray ? (JSONArray) items : new JSONArray()));
                }
                // A null argument returns null here, which makes onComplete install a null model.
                if (keysToRemove == null) return null;

                // A model without a data array also yields null, and so a null model.
                JSONArray dirtyArray = dataModel != null ? dataModel.optJSONArray("data") : null;
                if (dirtyArray == null) return null;
                JSONArray cleanArray = new JSONArray();

                for (int u = 0; u < dirtyArray.length(); u++) {
                    JSONObject dirtyObject = dirtyArray.optJSONObject(u);
                    boolean isElementToRemove = false;
                    for (int s = 0; s < keysToRemove.length(); s++) {
                        // Rows match by object identity, so only the same JSONObject instances
                        // held in the current data array are removed; an equal copy parsed
                        // elsewhere stays.
                        if (dirtyObject == keysToRemove.optJSONObject(s)) {
                            isElementToRemove = true;
                        }
                    }
                    if (isElementToRemove == false) {
                        cleanArray.put(dirtyObject);
                    }
                }
                // The new model carries only the data array, so other keys of the old model, such
                // as next, are dropped.
                JSONObject cleanData = new JSONObject();
                try {
                    cleanData.put("data", cleanArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return changeDataModel(cleanData);
            }

            @Override
            public void onComplete(JSONObject dataToComplete) {
                notifyDataChanged(dataToComplete);
            }
        });
    }

    // Redraws the current model without asking for new data; the argument is not read.
    private void onRefresh(final Object object) {
        notifyDataChanged(dataModel);
    }

    // Shows the root view when DataEmptiness counts the value as non-empty, and hides it
    // otherwise.
    private void showOn(final Object object) {
        if (!DataEmptiness.isEmpty(object)) {
            changeVisibilityOfRoot(View.VISIBLE);
        } else {
            changeVisibilityOfRoot(View.GONE);
        }
    }
}
