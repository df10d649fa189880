/*
 * Shows a one-column list of size or colour choices passed in the launching intent, and stores the
 * tapped choice in an ObjectStore before closing the screen. onCreateContentView builds the views,
 * clears any earlier stored choice, turns the "values" extra into uniform JSON items based on the
 * "type" extra, and hands them to the adapter. A tap on a row goes through the adapter's click
 * listener to onItemViewClicked, which maps the view back to its index in the activity's data.
 * Switching between the list and the empty panel is posted to a main-thread handler, so that
 * handler must exist before updateVisibilityState is first called.
 */
package com.zentetix.miacore.mcommerce.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.CustomSwipeRefreshLayout;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.ZenteTixActivity;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.Utils;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIACartChoiceListActivity extends ZenteTixActivity implements MIACartRecyclerEventListener {

    // UI
    private View root;
    private TextView navBarTitle;
    private ImageView navBarImage;
    private CustomSwipeRefreshLayout pullToRefresh;

    private MIARecyclerView recyclerView;
    private MIARecyclerViewLayoutManager layoutManager;
    private MIACartControllerAdapter adapter;
    // UI Empty
    private RelativeLayout no_data_container;
    private TextView no_data_icon;
    private TextView no_data_description;
    private TextView no_data_button;

    // Params
    private Handler handler = null;
    /**
     * Parsed choice items, built once in onCreateContentView and indexed by adapter position in
     * onItemViewClicked; it is the same array the adapter holds after setData.
     */
    private JSONArray data;
    private int defaultImageWidth = 0;
    private ObjectStore objectStore;
    /**
     * Copy of the "type" extra; the adapter's view creation and binding branch on it, so it must
     * be set before any item is bound.
     */
    private String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        root = setContentView(R.layout.mia_cart_choice_list_activity, R.id.cart_container);

        objectStore = new ObjectStore(getContext());
        // Removes any choice from an earlier visit, so a reader of this key after the screen
        // closes finds a value only if a row was tapped this time.
        objectStore.remove("cart_saved_choice_change");

        // UI
        pullToRefresh = root.findViewById(R.id.pull_to_refresh);
        recyclerView = root.findViewById(R.id.recycler);
        // UI Empty
        no_data_container = root.findViewById(R.id.no_data_container);
        no_data_icon = root.findViewById(R.id.no_data_icon);
        no_data_description = root.findViewById(R.id.no_data_description);
        no_data_button = root.findViewById(R.id.no_data_button);

        // Parse UI
        no_data_icon.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        no_data_button.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), 0xff51da56,
                0xff51da56,
                0xff51da56, 1f, (int) (2 * getResources().getDisplayMetrics().density), 0f));

        // Config
        pullToRefresh.setEnabled(false);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLongClickable(false);
        recyclerView.setDirection(MIARecyclerViewConfiguration.Direction.VERTICAL);

        recyclerView.setClipToPadding(false);

        // data is still null here, so getItemCount hits a null-pointer exception, catches it and
        // reports 0 until setData supplies the parsed array.
        adapter = new MIACartControllerAdapter(getContext(), data);
        adapter.setMiaCartRecyclerEventListener(this);
        layoutManager = new MIARecyclerViewLayoutManager(getContext(), data, 1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Draws a grey divider one pixel high after every row, whatever its position.
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(recyclerView.getContext())
                .color(Color.parseColor("#aaaaaa")).sizeProvider(new
                        FlexibleDividerDecoration.SizeProvider() {
                    @Override
                    public int dividerSize(int i, RecyclerView
                            recyclerView) {
                        return 1;
                    }
                }).build());

        // Evts
        no_data_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Must be created before updateVisibilityState runs a few lines below, because that method
        // posts through this handler.
        handler = new Handler(Looper.getMainLooper());
        // Converts 76dp to pixels; with a density of 2.0 this gives 152.
        defaultImageWidth = (int) (76 * getResources().getDisplayMetrics().density);

        Utils.getBundleValues(this);
        type = Utils.getBundleValue(getIntent(), "type").toString();

        try {
            // A fresh array is assigned before parsing, so an unknown type leaves it empty and the
            // empty panel is shown.
            data = new JSONArray();
            JSONArray serverData = new JSONArray(Utils.getBundleValue(getIntent(), "values").toString());
            JSONObject item;

            // Each size string becomes an item whose uniqueid is its index, so ["s","m"] gives
            // {"type":"size","value":"s","uniqueid":"0"} and so on. Putting a null value with
            // org.json removes the key, so "name" later reads back as an empty string.
            if (type.equalsIgnoreCase("sizes")) {
                for (int i = 0; i < serverData.length(); i++) {
                    item = new JSONObject();
                    item.put("type", "size");
                    item.put("value", serverData.optString(i));
                    item.put("name", null);
                    item.put("uniqueid", "" + i);
                    data.put(item);
                }
            } else if (type.equalsIgnoreCase("colors")) {
                for (int i = 0; i < serverData.length(); i++) {
                    JSONObject obj = serverData.optJSONObject(i);
                    item = new JSONObject();
                    item.put("type", "color");
                    item.put("value", obj.optString("color_code"));
                    item.put("name", obj.optString("color_name"));
                    item.put("productid", obj.optString("productid"));
                    item.put("uniqueid", obj.optString("uniqid"));
                    data.put(item);
                }
            }
        } catch (Throwable tt) {
            // Any failure, such as malformed JSON or a non-object colour entry, throws away partly
            // built items, leaving an empty list.
            data = new JSONArray();
        }

        updateVisibilityState(data != null && data.length() > 0);

        if (data != null && data.length() > 0) {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }

        hideProgressDialog();
    }

    /**
     * Swipe, pin, remove and quantity callbacks from the cart listener do nothing on this screen;
     * only row taps are handled.
     */
    @Override
    public void onActionItem(View view, int position) {

    }

    @Override
    public void onItemRemoved(int position) {
    }

    @Override
    public void onItemIncrement(int newQuantity) {

    }

    @Override
    public void onItemDecrement(int newQuantity) {

    }

    @Override
    public void onItemUnpinned(int position) {

    }

    @Override
    public void onItemPinned(int position, boolean isOpen) {
    }

    @Override
    public void onItemViewClicked(View view) {
        if (recyclerView != null && view != null) {
            // Gives NO_POSITION when the view is no longer tied to an adapter item, and in that
            // case the tap is ignored.
            int position = recyclerView.getChildAdapterPosition(view);

            if (position != RecyclerView.NO_POSITION) {
                JSONObject obj = data.optJSONObject(position);
                // Stores the whole item as a JSON string, including type, value and uniqueid, then
                // leaves the screen so the caller can read it.
                objectStore.store("cart_saved_choice_change", obj.toString());
                onBackPressed();
            }
        }
    }

    /**
     * Binds the choice items to rows of one layout. A shared click listener forwards every row tap
     * to the registered event listener.
     */
    class MIACartControllerAdapter extends RecyclerView.Adapter<MIACartControllerAdapter.MIAViewHolder> {
        private Context context;
        private JSONArray data;
        private View.OnClickListener itemViewOnClickListener;
        private MIACartRecyclerEventListener miaRecyclerEventListener;

        public MIACartControllerAdapter(Context context, JSONArray data) {
            this.context = context;
            this.data = data;

            itemViewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (miaRecyclerEventListener != null) {
                        miaRecyclerEventListener.onItemViewClicked(view);
                    }

                }
            };

            // Stable ids come from getItemId, which derives them from each item's uniqueid.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            try {
                return data.length();
            } catch (Exception ignore) {
                return 0;
            }
        }

        /**
         * Removes colons from uniqueid and parses the rest as hexadecimal; for example "aa:bb:cc"
         * becomes "aabbcc", which is 11189196. A missing uniqueid or one that is not valid hex
         * ends in the catch blocks and returns -1.
         */
        @Override
        public long getItemId(int position) {
            try {
                JSONObject obj = data.optJSONObject(position);
                String id = null;

                if (obj.has("uniqueid") == true) {
                    id = obj.get("uniqueid").toString();
                } else {

                }

                try {

                    if (id.contains(":") == true) {
                        id = id.replace(":", "");
                    }

                    // Ids longer than 18 characters are cut to their last 12 hex digits, which
                    // always fit in a long.
                    if (id.length() > 18) {
                        id = id.substring(id.length() - 12, id.length());
                    }

                    return Long.parseLong(id, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }

            } catch (Exception ignore) {

            }
            return -1;
        }


        @Override
        public int getItemViewType(int position) {
            // The view type is the layout resource itself, which onCreateViewHolder inflates
            // directly.
            return R.layout.mia_cart_choice_controller_item;
        }

        @Override
        public MIAViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            try {
                view = LayoutInflater.from(context).inflate(viewType, parent, false);
            } catch (Exception ignore) {
                // If inflation fails, a plain View is used instead so that a holder can still be
                // built.
                view = new View(context);
            }

            view.setOnClickListener(itemViewOnClickListener);

            MIAViewHolder viewHolder = new MIAViewHolder(view);

            // Size chips are as wide as their text and 56dp high. Colour swatches are 56dp square.
            // Both get default_margin on every side.
            if (type.equalsIgnoreCase("sizes")) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (56 * getResources()
                        .getDisplayMetrics().density));
                params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                viewHolder.value.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (56 * getResources()
                        .getDisplayMetrics().density), (int) (56 * getResources().getDisplayMetrics()
                        .density));
                params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                viewHolder.value.setLayoutParams(params);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MIAViewHolder holder, final int position) {
            JSONObject obj = data.optJSONObject(position);

            if (type.equalsIgnoreCase("sizes")) {
                // Sizes show their value in upper case; for example "xl" shows as "XL".
                holder.value.setText(obj.optString("value").toUpperCase());
                holder.name.setText(obj.optString("name"));
            } else
            {
                // The colour value is turned into the swatch's fill; 28dp is half the 56dp swatch
                // side set in onCreateViewHolder.
                int valueNumber = ColorParser.parseColor(obj.optString("value"));

                LayerDrawable items = Utils.getCustomDrawable(MIACartChoiceListActivity.this.getContext(), valueNumber,
                        valueNumber, 0xffefefef,
                        1f,
                        (int) (28 * MIACartChoiceListActivity.this.getResources().getDisplayMetrics().density), 0f);
                holder.value.setBackgroundDrawable(items);
                holder.name.setText(obj.optString("name"));
            }
        }

        public MIACartRecyclerEventListener getMiaCartRecyclerEventListener() {
            return miaRecyclerEventListener;
        }

        public void setMiaCartRecyclerEventListener(MIACartRecyclerEventListener miaRecyclerEventListener) {
            this.miaRecyclerEventListener = miaRecyclerEventListener;
        }

        /**
         * Replaces only the reference; callers must call notifyDataSetChanged themselves, as
         * onCreateContentView and changeData do.
         */
        public void setData(JSONArray data) {
            this.data = data;
        }

        /**
         * Looks up the value and name text views once per row so binding does not search the
         * layout again.
         */
        class MIAViewHolder extends RecyclerView.ViewHolder {
            public TextView value;
            public TextView name;
            public View view;

            public MIAViewHolder(View view) {
                super(view);

                this.view = view;
                this.value = this.view.findViewById(R.id.value);
                this.name = this.view.findViewById(R.id.name);
            }
        }
    }

    /**
     * Gives the layout manager and the adapter the same new array, then posts the refresh to the
     * main thread. The visibility update runs even if that step throws.
     */
    private void changeData(JSONArray data) {
        try {
            this.data = data;
            layoutManager.setData(this.data);
            adapter.setData(this.data);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateVisibilityState(data != null && data.length() > 0);
    }

    /**
     * Posting keeps view changes on the main thread whichever thread calls this, and they apply
     * after the current message finishes.
     */
    private void updateVisibilityState(final boolean hasItems) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hasItems == true) {
                    pullToRefresh.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    no_data_container.setVisibility(View.GONE);
                } else {
                    pullToRefresh.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    no_data_container.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Grid manager created with one span here, where each row takes the full width. Scrolling in
     * either direction can be switched off through setCanScroll.
     */
    class MIARecyclerViewLayoutManager extends GridLayoutManager {
        private GridLayoutManager.SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Any non-negative position takes all spans, so there is one item per row whatever
                // the span count; negative positions take none.
                if (position == -1) {
                    return 0;
                } else if (position < 0) {
                    return 0;
                } else {
                    // Reads the field when called rather than when created, so a value set later
                    // through setSpanCount is the one used.
                    return spanCount;
                }
            }
        };

        private boolean canScroll = true;
        private JSONArray data;
        private int spanCount;

        public MIARecyclerViewLayoutManager(Context context, JSONArray data, int spanCount, @RecyclerView.Orientation int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);

            this.data = data;
            this.spanCount = spanCount;

            setSpanSizeLookup(spanSizeLookup);
        }

        @Override
        public void setSpanCount(int spanCount) {
            super.setSpanCount(spanCount);

            // Keeps the lookup's copy equal to the grid's real span count; without it rows would
            // still use the count given in the constructor.
            this.spanCount = spanCount;
        }


        public void setData(JSONArray data) {
            this.data = data;
        }

        public void setCanScroll(boolean canScroll) {
            this.canScroll = canScroll;
        }

        @Override
        public boolean canScrollHorizontally() {
            // Scrolling is allowed only when the base grid allows it for its orientation and
            // canScroll is true.
            return super.canScrollHorizontally() && canScroll;
        }

        @Override
        public boolean canScrollVertically() {
            return super.canScrollVertically() && canScroll;
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            // Turning predictive animations off means the layout manager does not lay out extra
            // items to animate appearing and disappearing rows.
            return false;
        }
    }

    /**
     * Holds one row-animation event: its kind, the adapter position and a left-side flag.
     */
    private static class ItemAnimatorListenerEvent {
        enum Type {NONE, PINNED, UNPINNED, REMOVED}

        Type type;
        int position;
        boolean left;

        public ItemAnimatorListenerEvent(Type type, int position, boolean left) {
            this.position = position;
            this.type = type;
            this.left = left;
        }

        public Type getType() {
            return type;
        }

        public int getPosition() {
            return position;
        }

        public boolean isLeft() {
            return left;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setLeft(boolean left) {
            this.left = left;
        }
    }

    /**
     * Loads an image URL into a view with Glide using centre crop. Glide's into call has to run on
     * the main thread, so this runnable should be posted to a main-thread handler.
     */
    private class ImageRunnable implements Runnable {
        private ImageView image;
        private String url;

        public ImageRunnable(ImageView image, String url) {
            this.image = image;
            this.url = url;
        }

        @Override
        public void run() {
            Glide.with(getContext()).load(url).centerCrop().into(image);
        }
    }
}
