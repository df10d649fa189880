/*
 * Adapts a list component's JSON data model to a RecyclerView, passing every count, id, view type
 * and binding question to an MIADataProvider that setDataModel rebuilds. A row's view type doubles
 * as its layout resource: onCreateViewHolder inflates it and lets the provider wrap it in a view
 * model. onBindViewHolder then sizes grid cells, binds the data and the view model, and runs the
 * template transformer. Swipes are allowed only while editing is enabled, and they end in pin or
 * unpin callbacks on the event listener once the slide animation finishes.
 */
package com.zentetix.miacore.components.recycler;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.components.listeners.SelectionListener;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.components.transformers.OptimusPrime;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the rows of a list component's data model, each in the cell its binding names, bound by
 * an MIADataProvider. Rows can be swiped (pinned) when the list allows editing.
 */
public class MIARecyclerViewAdapter extends RecyclerView.Adapter<MIARecyclerViewAdapter.CellHolder>
        implements SwipeableItemAdapter<MIARecyclerViewAdapter.CellHolder> {

    private final Activity activity;
    private final MIARecyclerView recyclerView;
    private final JSONObject component;
    private final MIARecyclerEventListener eventListener;
    private final MIADispatcher dispatcher;
    private final SelectionListener selectionListener;
    private final MIARecyclerViewConfiguration configuration;
    private MIADataProvider dataProvider;
    private float gridItemWidth;
    private float gridItemHeight;

    public MIARecyclerViewAdapter(Activity activity, MIARecyclerView recyclerView, JSONObject dataModel, JSONObject component,
                                  MIAListDataExtractor extractor, MIARecyclerEventListener eventListener, MIADispatcher dispatcher,
                                  SelectionListener selectionListener, float itemWidth, float itemHeight,
                                  MIARecyclerViewConfiguration configuration) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        // An extractor's component, when there is one, wins over the component argument; that
        // choice supplies args.bindings and is handed to every provider.
        this.component = extractor != null && extractor.getComponent() != null ? extractor.getComponent() : component;
        this.eventListener = eventListener;
        this.dispatcher = dispatcher;
        this.selectionListener = selectionListener;
        this.configuration = configuration;
        this.gridItemWidth = itemWidth;
        this.gridItemHeight = itemHeight;
        // Ids come from the provider per row, so RecyclerView keeps views and animations tied to
        // rows across data changes; setHasStableIds throws once the adapter has observers, which
        // is why it is called in the constructor.
        setHasStableIds(true);
        setDataModel(dataModel);
    }

    /**
     * The provider of the rows shown.
     */
    public MIADataProvider getDataProvider() {
        return dataProvider;
    }

    public void setDataModel(JSONObject dataModel) {
        JSONObject args = component != null ? component.optJSONObject("args") : null;
        // Bindings in the data model win; otherwise the component's args.bindings are used, and
        // with neither the provider gets null.
        JSONArray bindings = dataModel != null && dataModel.optJSONArray("bindings") != null ? dataModel.optJSONArray("bindings")
                : args != null ? args.optJSONArray("bindings") : null;
        MIADataProvider previous = dataProvider;
        // Nothing here notifies the RecyclerView, so the rows shown change only after a notify
        // call on this adapter.
        dataProvider = new MIADataProvider(activity, dataModel, bindings, component, null, false);
        // Header and footer providers set on the previous provider carry over.
        if (previous != null) {
            dataProvider.setListHeaderDataProvider(previous.getListHeaderDataProvider());
            dataProvider.setLoadMoreDataProvider(previous.getLoadMoreDataProvider());
        }
    }

    /**
     * Grid cell width in pixels, applied in onBindViewHolder for vertical lists with more than one
     * column; 0 or less leaves the inflated width.
     */
    public void setGrid_item_width(float width) {
        this.gridItemWidth = width;
    }

    /**
     * Grid cell height in pixels, applied only to non-vertical lists with more than one column.
     */
    public void setGrid_item_height(float height) {
        this.gridItemHeight = height;
    }

    @Override
    public int getItemCount() {
        return dataProvider.getCount();
    }

    @Override
    public long getItemId(int position) {
        return dataProvider.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // This value is a layout resource id, and onCreateViewHolder inflates it as such.
        return dataProvider.getItemViewType(position);
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        try {
            // An id that fails to inflate gives a blank View, so the list still gets a holder
            // instead of crashing.
            view = LayoutInflater.from(activity).inflate(viewType, parent, false);
        } catch (Exception e) {
            view = new View(activity);
        }
        // The provider may return a view model that wraps the cell; null keeps the inflated view
        // as the holder's item view.
        View viewModel = dataProvider.createViewModel(view, dispatcher, eventListener);
        return new CellHolder(viewModel != null ? viewModel : view);
    }

    @Override
    public void onBindViewHolder(CellHolder holder, int position) {
        View cell = holder.itemView;
        ViewGroup.LayoutParams params = cell.getLayoutParams();
        // Example: with 2 columns, vertical, and gridItemWidth 540.6, params.width becomes 540
        // because the cast truncates; horizontal with gridItemHeight 300 sets the height to 300.
        // With one column, no layout params or a size of 0, the cell keeps its XML size.
        if (params != null && gridItemWidth > 0 && configuration != null && configuration.getColumns() > 1
                && configuration.getDirection() == MIARecyclerViewConfiguration.Direction.VERTICAL) {
            params.width = (int) gridItemWidth;
            cell.setLayoutParams(params);
        } else if (params != null && gridItemHeight > 0 && configuration != null && configuration.getColumns() > 1
                && configuration.getDirection() != MIARecyclerViewConfiguration.Direction.VERTICAL) {
            params.height = (int) gridItemHeight;
            cell.setLayoutParams(params);
        }
        // Order matters: the data is bound first, then the view model, and the template
        // transformer runs last so it sees the final label texts when it hides empty ones.
        dataProvider.bindViewHolder(cell, position);
        dataProvider.bindViewModel(position, cell, dispatcher, eventListener);
        OptimusPrime.getInstance().transform(dataProvider.getItemViewTemplate(position), cell, dataProvider, position, 0F);
        // A fresh listener is set on each bind because holders are recycled across positions; a
        // click passes the cell view, not the position.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) eventListener.onItemViewClicked(v);
            }
        });
        // Restores the checked state of the recycled cell from the row now at this position.
        if (selectionListener != null) selectionListener.setItemChecked(cell, dataProvider.getDataByPosition(position));
    }

    // Swipes (editing lists only): left or right pins the row, anything else unpins it.

    @Override
    public int onGetSwipeReactionType(CellHolder holder, int position, int x, int y) {
        // Swipes are refused unless a configuration exists and editing is enabled; then both
        // horizontal directions are allowed.
        if (configuration == null || !configuration.isEditingEnabled()) return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
        return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSwipeItemStarted(CellHolder holder, int position) {
    }

    @Override
    public void onSetSwipeBackground(CellHolder holder, int position, int type) {
    }

    @Override
    public SwipeResultAction onSwipeItem(CellHolder holder, final int position, int result) {
        // A left or right swipe pins the row; any other result slides it back and reports an
        // unpin.
        if (result == SwipeableItemConstants.RESULT_SWIPED_LEFT || result == SwipeableItemConstants.RESULT_SWIPED_RIGHT) {
            final boolean left = result == SwipeableItemConstants.RESULT_SWIPED_LEFT;
            // The row stays moved off in the swiped direction, and the pin callback fires only
            // after that slide animation ends, with the position captured when the swipe was
            // reported.
            return new SwipeResultActionMoveToSwipedDirection() {
                @Override
                protected void onSlideAnimationEnd() {
                    if (eventListener != null) eventListener.onItemPinned(position, left);
                }
            };
        }
        return new SwipeResultActionDefault() {
            @Override
            protected void onSlideAnimationEnd() {
                if (eventListener != null) eventListener.onItemUnpinned(position);
            }
        };
    }

    static class CellHolder extends AbstractSwipeableItemViewHolder {
        CellHolder(View view) {
            super(view);
        }

        @Override
        public View getSwipeableContainerView() {
            // A child tagged "swipeableView" is the part that slides; without one the whole cell
            // moves.
            View swipeable = itemView.findViewWithTag("swipeableView");
            return swipeable != null ? swipeable : itemView;
        }
    }
}
