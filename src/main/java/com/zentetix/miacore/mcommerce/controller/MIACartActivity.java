/*
 * Shows a shopping cart screen for one cart channel and lets the user change quantities, remove
 * items and check out. The cart comes from the cart service and is flattened into a JSONArray of
 * item objects, shared by the activity, its adapter and its layout manager, and shown in a
 * swipeable list with a count, a grand total and a checkout button. A swipe pins a row to one side
 * and exposes its delete and unpin controls. Pin, unpin and remove requests are stored in one
 * shared event object and applied only after the item animator reports its animations finished.
 * Quantity changes and removals go to the cart service, whose callbacks call updateCart, which
 * fetches the cart again and rebuilds the list through updateDataFromCart and changeData. Checkout
 * needs an authentication token; it opens a web view on the redirect URL returned by the service,
 * and a success result from that screen clears the channel and opens a completion screen.
 */
package com.zentetix.miacore.mcommerce.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.CustomSwipeRefreshLayout;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.ZenteTixActivity;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopAPICall;
import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopCartChannel;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.mcommerce.MIAShopItem;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener and as the event listener of its adapter, so every row
 * action (pin, unpin, remove, increment, decrement) comes back into this activity.
 */
public class MIACartActivity extends ZenteTixActivity implements SwipeRefreshLayout.OnRefreshListener, MIACartRecyclerEventListener {


    /**
     * Configuration keys, not instance ids: IPConstants.getKeySafely turns them into the instance
     * ids of the screens shown after a finished order and for an empty cart. COMPLETION_INSTANCE
     * is read in onCreate for a preloaded container and again in completeOrder to build an intent.
     */
    private static final String COMPLETION_INSTANCE = "app_std_cart_completion_instance_id";
    private static final String EMPTY_CART_INSTANCE = "app_std_cart_empty_order_instance_id";

    /**
     * Matched in onActivityResult to recognise the result coming back from the checkout web view
     * started in checkout().
     */
    private final int CHECKOUT_REQUEST_CODE = 9898;
    private ImageView navBarImage;
    private TextView navBarTitle;
    private TextView products_count_val,products_in_cart;
    private TextView grand_total_val;
    private TextView checkout_button;
    /**
     * Progress view shown in place of the checkout label while processingOrder is true;
     * setProcessingOrder switches between the two.
     */
    private View checkout_loading;

    private FrameLayout no_data_container;
    private View root;

    /**
     * Shared list of item JSON objects whose indexes match adapter positions. It is still null
     * when the adapter and layout manager are built, and the adapter's getItemCount turns the
     * resulting exception into 0. changeData replaces it and hands the new array to both of them.
     */
    private JSONArray data;
    /**
     * Set only on the non-null path of updateDataFromCart, before changeData runs, so
     * onBindViewHolder can read its currency for price labels whenever rows exist.
     */
    private MIAShopCart miaShopCart;

    /**
     * Width in pixels of 76dp, computed in onCreateContentView and written into each item image
     * URL. For example, a display density of 2.0 gives 152, so URLs contain "152x0/".
     */
    private int defaultImageWidth = 0;
    /**
     * Stores the flag at once on the calling thread, so a second checkout() call is turned away
     * right away, and posts the button change through runOnUiThread so it can be called from
     * service callbacks on any thread.
     */
    private void setProcessingOrder(final boolean processingOrder) {
        this.processingOrder = processingOrder;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While an order is in progress the label is cleared and the spinner shown;
                // clearing the flag restores the label from the string resource and hides the
                // spinner again.
                if (processingOrder) {
                    checkout_button.setText("");
                    checkout_loading.setVisibility(View.VISIBLE);
                }else{
                    checkout_button.setText(getResources().getString(R.string.mcommerce_checkout_button_text));
                    checkout_loading.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Single-column grid manager defined below; it receives the same data reference that
     * changeData later replaces.
     */
    private MIARecyclerViewLayoutManager layoutManager;
    private RelativeLayout list_container;
    private View list_shadow;

    private MIARecyclerView recyclerView;
    private CustomSwipeRefreshLayout pullToRefresh;

    /**
     * One instance shared by every pin, unpin and remove request. Each request overwrites its
     * type, position and side, and itemAnimatorFinishedListener reads it when animations end. If
     * two requests arrive before the animator finishes, only the values of the last one are acted
     * on.
     */
    private ItemAnimatorListenerEvent itemAnimatorListenerEvent;
    private MIACartControllerAdapter adapter;

    /**
     * Wrapper produced by the swipe manager around adapter. The RecyclerView gets this wrapper,
     * while notifyDataSetChanged is still called on the inner adapter.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private SwipeDismissItemAnimator swipeDismissItemAnimator;
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener itemAnimatorFinishedListener;

    private AppCompatTextView auxiliary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emptyCartContainer = loadContainer(EMPTY_CART_INSTANCE);
        completionContainer = loadContainer(COMPLETION_INSTANCE);
        onCreateContentView();
    }

    private MIABaseContainer emptyCartContainer;
    private MIABaseContainer completionContainer;

    /**
     * Resolves the configuration key to an instance id and asks NavigationFactory for a matching
     * intent. When there is no intent it returns null, and showContainer then does nothing for
     * that container. Otherwise a new container gets the configuration read from the intent and
     * the instance id.
     */
    private MIABaseContainer loadContainer(final String itemKey){
        final String instanceId = IPConstants.getKeySafely(itemKey);
        Intent errorIntent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instanceId);
        if (errorIntent == null) {
            return null;
        }
        MIABaseContainer errorController = MIABaseContainer.newInstance();
        errorController.setConfiguration(ConfigurationUtils.getConfiguration(errorIntent, getContext()));
        errorController.setInstanceId(instanceId);
        return errorController;
    }

    /**
     * Puts the given container into no_data_container, tagged with its instance id.
     * commitAllowingStateLoss lets the replace go through even after the activity state has been
     * saved. executePendingTransactions runs the replace at once, so the fragment is already added
     * when it is enabled and resumed on the next lines.
     */
    private void showContainer(MIABaseContainer controller) {
        if (controller == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(no_data_container.getId(),controller,controller.getInstanceId()).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        controller.setEnabled(true);
        controller.onResume();
    }

    /**
     * When true, rows show their remove button and hide their separator, and
     * onGetSwipeReactionType returns 0, so swiping is off.
     */
    private boolean editMode;

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * The auxiliary button is made visible with either the cancel or the edit label; changeData
     * hides it again whenever the list is empty. The adapter check matters: the first call, from
     * onCreateContentView, happens before the adapter is built. Later calls re-bind every row so
     * it picks up the new mode.
     */
    public void setEditMode(boolean editModeParam) {
        this.editMode = editModeParam;
        if (editModeParam) {
            auxiliary.setVisibility(View.VISIBLE);
            auxiliary.setText(getContext().getResources().getString(R.string.cancel));
        }else{
            auxiliary.setVisibility(View.VISIBLE);
            auxiliary.setText(getContext().getResources().getString(R.string.edit));
        }if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private LinearLayout checkout_container;

    /**
     * Order matters here. auxiliary must be found before setEditMode(false). The adapter must
     * exist before the swipe manager wraps it. The handler must be created before onRefresh,
     * because onRefresh posts through it via updateVisibilityState.
     */
    @Override
    public void onCreateContentView(){
        root = setContentView(R.layout.mia_cart_controller, R.id.cart_container);
        navBarTitle = getNavBarTextView();
        navBarImage = getNavBarImageView();
        navBarTitle.setText(getResources().getString(R.string.cart_controller_title));
        // With the logo option set to YES (any letter case), the header shows the bitmap stored
        // under "app_logo" instead of the title text.
        if (IPConstants.getKeySafely("app_navbar_uses_logo").equalsIgnoreCase("YES")) {
            TextView tv = (TextView) header.findViewById(R.id.text_center);
            ImageView im = (ImageView) header.findViewById(R.id.logo_container);
            im.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
            try {
                Bitmap bmp = NavBarUtils.getBitmapFromKey("app_logo", getContext());
                // Throwing on a null bitmap sends both a missing logo and a failed load through
                // the same catch, which leaves the image empty.
                if (bmp == null) {
                    throw new Exception();
                }
                im.setImageBitmap(bmp);
            } catch (Exception e) {
                im.setImageBitmap(null);
            }
        }else{
            // Without the logo option the centered title is shown, tinted with the navbar icon
            // color.
            TextView tv = (TextView) header.findViewById(R.id.text_center);
            ImageView im = (ImageView) header.findViewById(R.id.logo_container);
            im.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
            ableNavText(getResources().getString(R.string.cart_controller_title),ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
        }
        // Styled with the same navbar color and title font as the header; each tap flips edit
        // mode.
        auxiliary = (AppCompatTextView) findViewById(R.id.auxiliary);
        auxiliary.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        auxiliary.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
        auxiliary.setTypeface(FontManager.getInstance(getContext()).getFont(IPConstants.getKeySafely("app_std_navbar_title_font")));
        auxiliary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(!isEditMode());
            }
        });
        setEditMode(false);
        pullToRefresh = (CustomSwipeRefreshLayout) root.findViewById(R.id.pull_to_refresh);
        recyclerView = (MIARecyclerView) root.findViewById(R.id.recycler);

        no_data_container = (FrameLayout) root.findViewById(R.id.no_data_container);
        list_container = (RelativeLayout) root.findViewById(R.id.list_container);
        checkout_container = (LinearLayout) root.findViewById(R.id.checkout_container);
        products_count_val = (TextView) root.findViewById(R.id.products_count_val);
        products_in_cart = (TextView) root.findViewById(R.id.products_in_cart);
        grand_total_val = (TextView) root.findViewById(R.id.grand_total_val);
        checkout_button = (TextView) root.findViewById(R.id.checkout_button);
        checkout_loading = root.findViewById(R.id.checkout_loading);

        list_shadow = root.findViewById(R.id.list_shadow);
        // Shadow above the list that fades toward full transparency from the bottom edge upward.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0x30000000,0x10000000, 0x02000000, 0x00000000});
        list_shadow.setBackgroundDrawable(gradientDrawable);
        checkout_button.setBackgroundDrawable(Utils.getCustomDrawable(getContext(),ColorParser.parseColor(IPConstants.getKeySafely("app_std_cart_checkout_button_bgcolor")),ColorParser.parseColor(IPConstants.getKeySafely("app_std_cart_checkout_button_bgcolor")),0x0,0,0,0));

        // Pulling down calls onRefresh on this activity, which reloads the cart.
        pullToRefresh.setEnabled(true);
        pullToRefresh.setColorSchemeColors(getContext().getResources().getColor(R.color.zentetix_color_primary),getContext().getResources().getColor(R.color.zentetix_color_accent));
        pullToRefresh.setOnRefreshListener(this);

        recyclerView.setHasFixedSize(false);
        recyclerView.setLongClickable(false);
        recyclerView.setDirection(MIARecyclerViewConfiguration.Direction.VERTICAL);
        recyclerView.setClipToPadding(false);

        // data is null at this point; the adapter and layout manager only get real content through
        // changeData.
        adapter = new MIACartControllerAdapter(getContext(), data);
        adapter.setMiaCartRecyclerEventListener(this);

        // A span count of 1 with a vertical orientation gives one item per row.
        layoutManager = new MIARecyclerViewLayoutManager(getContext(), data, 1, LinearLayoutManager.VERTICAL, false);

        // Vertical scrolling is intercepted while a swipe animation runs, so the list does not
        // scroll while a row is sliding.
        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        // The swipe manager wraps the adapter and is attached to the RecyclerView after the layout
        // manager, animator and wrapped adapter are set.
        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(adapter);

        swipeDismissItemAnimator = new SwipeDismissItemAnimator();
        // Item changes are not animated, so a pinned or unpinned row is simply redrawn when
        // changeData re-binds it.
        swipeDismissItemAnimator.setSupportsChangeAnimations(false);

        // Starts as NONE, so the finished listener does nothing until a pin, unpin or remove
        // request is stored.
        itemAnimatorListenerEvent = new ItemAnimatorListenerEvent(ItemAnimatorListenerEvent.Type.NONE, -1,false);
        // Runs once for each swipeDismissItemAnimator.isRunning(listener) call: right away when
        // nothing is animating, otherwise when the running animations end. It sends the stored
        // event to the matching finish method. The type is not reset afterwards.
        itemAnimatorFinishedListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
            @Override
            public void onAnimationsFinished() {
                if (itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.PINNED) {
                    finishPinItem(itemAnimatorListenerEvent.getPosition(),itemAnimatorListenerEvent.isLeft());
                }else if (itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.UNPINNED) {
                    finishUnpinItem(itemAnimatorListenerEvent.getPosition());
                }else if (itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.REMOVED) {
                    finishRemoveItem(itemAnimatorListenerEvent.getPosition());
                }
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(swipeDismissItemAnimator);
        recyclerView.setAdapter(mWrappedAdapter);

        // One-pixel gray divider between rows, the same for every position.
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(recyclerView.getContext())
                .color(0xffaaaaaa)
                .sizeProvider(new FlexibleDividerDecoration.SizeProvider() {
                    @Override
                    public int dividerSize(int position, RecyclerView parent) {
                        return 1;
                    }
                })
                .build());

        mRecyclerViewTouchActionGuardManager.attachRecyclerView(recyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(recyclerView);

        checkout_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });
        // Main-looper handler used to move cart callbacks, visibility changes, adapter
        // notifications and image loads onto the UI thread.
        handler = new Handler(Looper.getMainLooper());
        defaultImageWidth = (int)(76F * getResources().getDisplayMetrics().density);
        // Loads the cart for the first time once all views and managers are set up.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        updateVisibilityState(VisibilityState.NONE);
        String userId = getResources().getString(R.string.user_id);
        JSONObject obj = new JSONObject();
        try {
            obj.put("userid",userId);
            obj.put("method","POST");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no channel registered under this id, the screen shows the empty-cart state at once
        // and stops the refresh spinner, without calling the service.
        MIAShopCartChannel channel = MIAShopCartService.getService().getChannelWithId("testChannel");
        if (channel == null) {
            data = new JSONArray();
            changeData(data);
            hideProgressDialog();
            pullToRefresh.setRefreshing(false);
            return;
        }
        updateCart();
    }

    /**
     * Asks the service to refresh the channel's cart and sends whatever cart comes back to
     * updateDataFromCart, whatever the success flag says. A null cart ends in the empty-cart
     * state.
     */
    private void updateCart() {
        MIAShopCartChannel channel = MIAShopCartService.getService().getChannelWithId("testChannel");
        MIAShopCartService.getService().updateCartForChannel(channel, new ShopCartBlock() {
            @Override
            public void onCallback(MIAShopCart cart, Object payload, boolean successful) {
                updateDataFromCart(cart);
            }
        });
    }

    private Handler handler = null;

    /**
     * Formats the total as text with at least two decimals. For example, a total of 12.0 becomes
     * "12.0", which ends in ".0" and is replaced by "12" + ".00" = "12.00"; its decimal part "00"
     * has length 2 and is kept. A total of 12.5 gives decimals "5", which has length 1, so it
     * becomes "12.50". A value with three decimals, such as 12.345, is left unchanged. The result
     * is shown after the currency and a space.
     */
    private void updateTotalStrings(MIAShopCart shopCart){
        if (shopCart == null) {
            return;
        }

        products_count_val.setText(""+shopCart.getCount());
        String totalString = ""+shopCart.getTotal();
        if (totalString.endsWith(".0")) {
            totalString = (int)shopCart.getTotal() + ".00";
        }
        if (totalString.contains(".")) {
            StringTokenizer st = new StringTokenizer(totalString,".");
            st.nextToken();
            String decimals = st.nextToken();
            if (decimals != null && decimals.length() == 1) {
                totalString = (totalString + "0");
            }
        }
        grand_total_val.setText(shopCart.getCurrency() + " " + totalString);
    }

    /**
     * A null cart is handled at once on the calling thread: empty list, dialog hidden, spinner
     * stopped, and miaShopCart keeps its previous value. A non-null cart is processed in a task
     * posted to the main-thread handler, which stores it, updates the totals and rebuilds data
     * from its items.
     */
    private void updateDataFromCart(final MIAShopCart shopCart) {
        if (shopCart == null) {
            data = new JSONArray();
            changeData(data);
            hideProgressDialog();
            pullToRefresh.setRefreshing(false);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                MIACartActivity.this.miaShopCart = shopCart;
                products_count_val.setText(""+ shopCart.getCount());
                updateTotalStrings(shopCart);
                data = new JSONArray();
                if (shopCart.getItems() != null && shopCart.getItems().size() > 0) {
                    for (MIAShopItem i:shopCart.getItems()) {
                        // Null items are skipped; each remaining item's JSON object is appended in
                        // cart order, so its index becomes its adapter position.
                        if (i != null) {
                            if (i.getItem() != null && i.getItem().has("image")) {
                                try {
                                    // The relative image path is turned into a CDN URL built from
                                    // the base CDN key, the user id key, the pixel width and the
                                    // original value. For example, a width of 152 and an image
                                    // "a.jpg" give base + userid + "/152x0/a.jpg". The item object
                                    // is changed in place.
                                    i.getItem().put("image",IPConstants.getKeySafely("base_cdn")+ IPConstants.getKeySafely("userid")+"/"+defaultImageWidth+ "x0/"+i.getItem().optString("image"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            data.put(i.getItem());
                        }
                    }
                }
                // changeData runs before the dialog and spinner are cleared, so the visibility
                // state is already queued when the refresh ends.
                changeData(data);
                hideProgressDialog();
                pullToRefresh.setRefreshing(false);
            }
        });

    }

    @Override
    public void onItemRemoved(int position) {
        if (recyclerView == null) {
            //recyclerView not yet existing.
            return;
        }
        if (position == RecyclerView.NO_POSITION) {
            //item already removed
            return;
        }
        itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.REMOVED);
        itemAnimatorListenerEvent.setPosition(position);
        itemAnimatorListenerEvent.setLeft(false);
        swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
    }

    /**
     * Required by the listener interface; this screen takes no action on these two events.
     */
    @Override
    public void onActionItem(View itemView, int position) {
    }

    @Override
    public void onItemViewClicked(View view) {
    }

    @Override
    public void onItemPinned(int position,boolean left) {
        if (recyclerView == null) {
            //recyclerView not yet existing.
            return;
        }
        if (position == RecyclerView.NO_POSITION) {
            //item already removed
            return;
        }
        itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.PINNED);
        itemAnimatorListenerEvent.setPosition(position);
        itemAnimatorListenerEvent.setLeft(left);
        swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
    }

    @Override
    public void onItemUnpinned(int position){
        if (recyclerView == null) {
            //recyclerView not yet existing.
            return;
        }
        if (position == RecyclerView.NO_POSITION) {
            //item already removed
            return;
        }
        itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.UNPINNED);
        itemAnimatorListenerEvent.setPosition(position);
        itemAnimatorListenerEvent.setLeft(false);
        swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
    }

    @Override
    public void onItemIncrement(int position) {
        if (recyclerView == null) {
            //recyclerView not yet existing.
            return;
        }
        if (position == RecyclerView.NO_POSITION) {
            //item already removed
            return;
        }
        JSONObject item = data.optJSONObject(position);
        String quantity = item.optString("qty");
        if (quantity == null || quantity.length() == 0) {
            quantity = "1";
        }
        float quantityF = Float.parseFloat(quantity);
        int finalQuantityI = (int)quantityF + 1;
        // The new quantity is written back as a string. No notify is sent here, so the row shows
        // the new count only after updateCart rebuilds the list.
        try {
            item.put("qty",""+finalQuantityI);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put(position,item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The service callback refreshes the cart on the main thread only when it returns a cart;
        // if the cart is null, the local "qty" change stays in data.
        MIAShopCartChannel channel = MIAShopCartService.getService().getChannelWithId("testChannel");
        MIAShopCartService.getService().updateItemWithId(item.optString("uniqueid"), finalQuantityI, channel, new ShopDataBlock() {
            @Override
            public void onCallback(Object payload, boolean successful, MIAShopItem item, MIAShopCart cart) {
                if (cart != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateCart();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onItemDecrement(int position) {
        if (recyclerView == null) {
            //recyclerView not yet existing.
            return;
        }
        if (position == RecyclerView.NO_POSITION) {
            //item already removed
            return;
        }
        JSONObject item = data.optJSONObject(position);
        String quantity = item.optString("qty");
        if (quantity == null || quantity.length() == 0) {
            quantity = "1";
        }
        float quantityF = Float.parseFloat(quantity);
        int finalQuantityI = (int)quantityF - 1;
        if (finalQuantityI < 1) {
            finalQuantityI = 1;
        }
        try {
            item.put("qty",""+finalQuantityI);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put(position,item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MIAShopCartChannel channel = MIAShopCartService.getService().getChannelWithId("testChannel");
        MIAShopCartService.getService().updateItemWithId(item.optString("uniqueid"), finalQuantityI, channel, new ShopDataBlock() {
            @Override
            public void onCallback(Object payload, boolean successful, MIAShopItem item, MIAShopCart cart) {
                if (cart != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateCart();
                        }
                    });
                }
            }
        });
    }

    private void finishRemoveItem(final int position) {
        // The item is captured before the array changes, so its "uniqueid" can still be sent to
        // the service after its slot is gone.
        final JSONObject removedItem;
        if (this.data != null && this.data.optJSONObject(position) != null) {
            removedItem = this.data.optJSONObject(position);
        }else{
            removedItem = null;
        }
        new TaskBuilder()
                .addWorkOperation(new TaskBuilder.WorkOperation() {
                    @Override
                    public void doWork() {
                        try {
                            // If there is no object at this position, this line throws and the
                            // catch skips the removal.
                            data.optJSONObject(position).optString("uniqueid");
                            MIACartActivity.this.data =  JSONUtils.removeFromJSONArray(MIACartActivity.this.data, position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .addPostOperation(new TaskBuilder.PostOperation() {
                    @Override
                    public void doWork() {
                        // The list is redrawn without the item before the service confirms. The
                        // cart is fetched again only when the removal succeeds and a cart comes
                        // back.
                        changeData(MIACartActivity.this.data);
                        MIAShopCartChannel channel = MIAShopCartService.getService().getChannelWithId("testChannel");
                        MIAShopCartService.getService().removeItemWithId(removedItem.optString("uniqueid"), channel, new ShopDataBlock() {
                            @Override
                            public void onCallback(Object payload, boolean successful, MIAShopItem item, MIAShopCart cart) {
                                if (successful && cart != null) {
                                    updateCart();
                                }
                            }
                        });
                    }
                })
                .build().run();
    }

    /**
     * Marks the item as pinned and records the side. isItemPinned and isItemPinnedToLeft read
     * these keys at bind time to keep the row slid open with its delete and unpin controls active.
     * changeData then re-binds the rows.
     */
    private void finishPinItem(final int position,final boolean left) {
        new TaskBuilder()
                .addWorkOperation(new TaskBuilder.WorkOperation() {
                    @Override
                    public void doWork() {
                        try {
                            data.optJSONObject(position).put("pinned", "yes");
                            data.optJSONObject(position).put("pinnedTo", left?"left":"right");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .addPostOperation(new TaskBuilder.PostOperation() {
                    @Override
                    public void doWork() {
                        changeData(MIACartActivity.this.data);
                    }
                })
                .build().run();
    }

    /**
     * Removes both pinned keys. JSONObject.remove on a missing key just returns null, so unpinning
     * a row that was never pinned changes nothing.
     */
    private void finishUnpinItem(final int position) {
        new TaskBuilder()
                .addWorkOperation(new TaskBuilder.WorkOperation() {
                    @Override
                    public void doWork() {
                        try {
                            JSONObject line = data.optJSONObject(position);
                            line.remove("pinned");
                            line.remove("pinnedTo");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .addPostOperation(new TaskBuilder.PostOperation() {
                    @Override
                    public void doWork() {
                        changeData(MIACartActivity.this.data);
                    }
                })
                .build().run();
    }

    private void finishIncrementItem(int position) {

    }

    private void finishDecrementItem(int position) {

    }

    /**
     * Only one instance exists per adapter and it is reused for every left or right swipe;
     * onSwipeItem sets its holder and position before returning it. When the slide animation ends,
     * it reports the pin with the direction stored in the holder.
     */
    static class PinResultAction extends SwipeResultActionMoveToSwipedDirection {
        private MIACartControllerAdapter adapter;
        private int position;
        private MIACartControllerAdapter.MIAViewHolder viewHolder;

        PinResultAction(MIACartControllerAdapter adapter, MIACartControllerAdapter.MIAViewHolder holder, int position) {
            this.adapter = adapter;
            this.viewHolder = holder;
            this.position = position;
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            if (adapter.getMiaCartRecyclerEventListener() != null) {
                adapter.getMiaCartRecyclerEventListener().onItemPinned(position,viewHolder.toLeft);
            }
        }

        public void setAdapter(MIACartControllerAdapter adapter) {
            this.adapter = adapter;
        }

        public void setViewHolder(MIACartControllerAdapter.MIAViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Result for any swipe result other than left or right. It also has one shared instance per
     * adapter, and it reports an unpin when its slide animation ends.
     */
    static class UnpinResultAction extends SwipeResultActionDefault {
        private MIACartControllerAdapter adapter;
        private int position;
        private MIACartControllerAdapter.MIAViewHolder viewHolder;

        UnpinResultAction(MIACartControllerAdapter adapter, MIACartControllerAdapter.MIAViewHolder holder, int position) {
            this.adapter = adapter;
            this.viewHolder = holder;
            this.position = position;
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            if (adapter.getMiaCartRecyclerEventListener() != null) {
                adapter.getMiaCartRecyclerEventListener().onItemUnpinned(position);
            }
        }

        public void setAdapter(MIACartControllerAdapter adapter) {
            this.adapter = adapter;
        }

        public void setViewHolder(MIACartControllerAdapter.MIAViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Mutable record of the last requested row action. left is only read for PINNED, and position
     * is -1 until the first request.
     */
    private static class ItemAnimatorListenerEvent{
        enum Type{
            NONE,PINNED,UNPINNED,REMOVED
        }

        Type type ;
        int position;
        boolean left;

        public ItemAnimatorListenerEvent(Type type, int position,boolean left) {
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
     * Posted from onBindViewHolder, so the Glide load starts on the main thread after binding;
     * center-cropped into the row image. An item without an image passes an empty URL.
     */
    private class ImageRunnable implements Runnable {
        private ImageView image;
        private String url;
        public ImageRunnable(ImageView image, String url ){
            this.image = image;
            this.url = url;
        }

        @Override
        public void run() {
            Glide.with(getContext()).load(url).centerCrop().into(image);
        }
    }

    /**
     * Grid manager that can switch scrolling off in both directions and gives each item a full
     * row.
     */
    class MIARecyclerViewLayoutManager extends GridLayoutManager {
        private boolean canScroll = true;
        private int spanCount;
        private JSONArray data;
        /**
         * Every valid position takes the whole span count, so each item fills a row even if the
         * span count changes; NO_POSITION or any negative position gets 0.
         */
        private SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == RecyclerView.NO_POSITION) {
                    return 0;
                }
                if (position < 0) {
                    return 0;
                }
                return spanCount;
            }
        };

        public MIARecyclerViewLayoutManager(Context context, JSONArray data, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
            this.data = data;
            this.spanCount = spanCount;
            setSpanSizeLookup(spanSizeLookup);
        }

        /**
         * The local copy is kept in sync, so spanSizeLookup keeps returning the current span
         * count.
         */
        @Override
        public void setSpanCount(int spanCount) {
            super.setSpanCount(spanCount);
            this.spanCount =  spanCount;
        }

        public void setData(JSONArray data) {
            this.data = data;
        }

        public void setCanScroll(boolean canScroll) {
            this.canScroll = canScroll;
        }

        @Override
        public boolean canScrollHorizontally() {
            return super.canScrollHorizontally() && canScroll;
        }

        @Override
        public boolean canScrollVertically() {
            return super.canScrollVertically() && canScroll;
        }

        /**
         * Predictive item animations are turned off for this list.
         */
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Guard against starting checkout twice. It is set in checkout() and cleared when the service
     * gives no data, when the redirect is empty, and in onActivityResult when the web view
     * returns.
     */
    boolean processingOrder = false;

    /**
     * Needs a session token. Without one, the login screen is opened as a child in a new task and
     * nothing else happens; the user taps checkout again after logging in.
     */
    private void checkout(){
        if (processingOrder) {
            return;
        }

        if (MIAAuthenticationService.getInstance().session.hasToken()){
            setProcessingOrder(true);
            MIAShopCartChannel channel = MIAShopCartService.getService().getChannelWithId("testChannel");
            // The session token is placed on the cart id before checkout, so the service call is
            // made on behalf of the logged-in user.
            channel.getCart().getCartId().setUserToken(MIAAuthenticationService.getInstance().session.getToken());
            MIAShopCartService.getService().checkoutCartOfChannel(channel, new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object payload, JSONObject data, boolean successful) {
                    // optString returns an empty string for a missing key, so any non-null
                    // response goes on to remove the stored cart session id and regenerate the
                    // cart. An empty redirect is caught in the regenerate callback, which logs it
                    // and clears the processing flag.
                    if (data!=null && data.optString("redirect") != null) {
                        final String redirectUrl = data.optString("redirect");
                        new ObjectStore(MIACartActivity.this).remove("cart_session_id");
                        ShopAPICallEndBlock regenerateCallBack = new ShopAPICallEndBlock() {
                            @Override
                            public void onCallback(Object payload, final JSONObject data, boolean successful) {
                                if (redirectUrl != null && redirectUrl.length() > 0) {
                                    // The web view controller class comes from the controller
                                    // factory. It is opened as a child with the redirect URL, and
                                    // its result comes back under CHECKOUT_REQUEST_CODE.
                                    Class clazz = Factory.of(Controller.class).getControllerClass("makeitappwebviewactivity");
                                    Intent intent = new Intent(MIACartActivity.this,clazz);
                                    Utils.copyBundleValue("url", redirectUrl, intent);
                                    Utils.copyBundleValue("isChild",true,intent);
                                    MIACartActivity.this.startActivityForResult(intent,CHECKOUT_REQUEST_CODE);
                                }else {
                                    Logger.onChannel(Channel.DEBUG,"# CHECKOUT ERROR IN M-COMMERCE.");
                                    setProcessingOrder(false);
                                }
                            }
                        };
                        // The same callback is passed as both arguments, so the web view opens
                        // whichever way the regeneration ends.
                        MIAShopAPICall.regenerateCurrentCart(regenerateCallBack,regenerateCallBack);
                    }else{
                        setProcessingOrder(false);
                    }
                }
            });
        }else{
            new NavigationFactory();
            Intent in = NavigationFactory.getInstance().getLoginIntent(getApplicationContext());
            if (in != null) {
            Utils.copyBundleValue("isChild",true,in);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(in);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHECKOUT_REQUEST_CODE) {
            setProcessingOrder(false);
            if (resultCode == RESULT_OK) {
                if (data != null && data.getStringExtra("data") != null) {
                    String result = data.getStringExtra("data");
                    if (result != null) {
                        // The "js-call:" prefix is removed before the JSON is parsed. For example,
                        // "js-call:{\"status\":\"success\",\"transactionID\":\"T1\"}" leads to
                        // completeOrder("T1"). Invalid JSON is caught and the cart is left as it
                        // is.
                        if (result.contains("js-call:")) {
                            result = result.replace("js-call:","");
                        }
                        JSONObject jsData = null;
                        try {
                            jsData = new JSONObject(result);
                            if (jsData.optString("status").equalsIgnoreCase("success") && jsData.optString("transactionID") != null) {
                                completeOrder(jsData.optString("transactionID"));
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the channel first, so a later refresh finds no channel and shows the empty cart. It
     * then empties the list at once and opens the completion screen, marked as a child, after any
     * permission requests.
     */
    private void completeOrder(String transactionId) {
        MIAShopCartService.getService().removeChannelWithId("testChannel");
        updateDataFromCart(null);
        final String instanceId = IPConstants.getKeySafely(COMPLETION_INSTANCE);
        Intent errorIntent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instanceId);
        Utils.copyBundleValue("isChild",true,errorIntent);
        NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, errorIntent);
    }

    /**
     * True only when "pinned" equals "yes", ignoring case; a null object or a missing key gives
     * false.
     */
    public static boolean isItemPinned(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        return jsonObject.optString("pinned") != null && jsonObject.optString("pinned").equalsIgnoreCase("yes");
    }

    /**
     * Same check for "pinnedTo" equal to "left", ignoring case. A pinned row with any other value
     * is treated as pinned to the right.
     */
    public static boolean isItemPinnedToLeft(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        return jsonObject.optString("pinnedTo") != null && jsonObject.optString("pinnedTo").equalsIgnoreCase("left");
    }

    /**
     * NONE hides everything while loading, LIST shows the list and checkout bar, and NO_DATA shows
     * the empty-cart container in no_data_container.
     */
    enum VisibilityState {
        NONE,LIST,NO_DATA
    }

    /**
     * Posted to the main-thread handler, so it can be called from any thread. Each NO_DATA pass
     * calls showContainer again, which replaces the fragment in the container.
     */
    private void updateVisibilityState(final VisibilityState visibilityState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (visibilityState) {
                    case NONE:
                        pullToRefresh.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        checkout_container.setVisibility(View.GONE);
                        no_data_container.setVisibility(View.GONE);
                        list_container.setVisibility(View.GONE);
                        break;
                    case NO_DATA:
                        pullToRefresh.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        checkout_container.setVisibility(View.GONE);
                        showContainer(emptyCartContainer);
                        no_data_container.setVisibility(View.VISIBLE);
                        list_container.setVisibility(View.GONE);
                        break;
                    case LIST:
                        pullToRefresh.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        checkout_container.setVisibility(View.VISIBLE);
                        no_data_container.setVisibility(View.GONE);
                        list_container.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Replaces the shared array in the activity, layout manager and adapter, then posts
     * notifyDataSetChanged to the main thread. The catch covers calls made before those objects
     * exist. A null or empty array selects NO_DATA, otherwise LIST, and the edit button is hidden
     * when the list is empty.
     */
    private void changeData(JSONArray newData) {
        try {
            this.data = newData;
            layoutManager.setData(data);
            adapter.setData(data);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        VisibilityState visibilityState;
        if (this.data != null && this.data.length() > 0) {
            visibilityState = VisibilityState.LIST;
        }else{
            visibilityState = VisibilityState.NO_DATA;
        }
        updateVisibilityState(visibilityState);

        auxiliary.setVisibility(visibilityState == VisibilityState.LIST ?  View.VISIBLE : View.GONE);
    }

    interface Swipey extends SwipeableItemConstants {
    }

    /**
     * Binds the shared JSON array to cart rows and answers the swipe manager's questions about
     * which rows may be swiped and what happens after a swipe. Row buttons report adapter
     * positions to miaRecyclerEventListener.
     */
    class MIACartControllerAdapter extends RecyclerView.Adapter<MIACartControllerAdapter.MIAViewHolder> implements SwipeableItemAdapter<MIACartControllerAdapter.MIAViewHolder> {
        private Context context;
        private UnpinResultAction unpinResultAction;
        private PinResultAction pinResultAction;
        private JSONArray data;
        private MIACartRecyclerEventListener miaRecyclerEventListener;

        /**
         * The pin and unpin result actions are created once with no holder and position -1;
         * onSwipeItem fills them in before each use. Ids come from getItemId.
         */
        public MIACartControllerAdapter(Context context, JSONArray data) {
            this.context = context;
            this.data = data;
            this.pinResultAction = new PinResultAction(this,null,-1);
            this.unpinResultAction = new UnpinResultAction(this,null,-1);
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            try{
                return data.length();
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Derives the id from "uniqueid": colons are removed, a value longer than 18 characters
         * keeps only its last 12, and the rest is parsed as hexadecimal. For example, "ab:cd:12"
         * becomes "abcd12", which gives 11259154. A missing id, non-hex text or a value too large
         * for a long (such as 16 "f" digits) gives RecyclerView.NO_ID.
         */
        @Override
        public long getItemId(int position) {
            try{
                JSONObject element = data.optJSONObject(position);
                String uniqueId = null;
                if (element.has("uniqueid")) {
                    uniqueId = element.get("uniqueid").toString();
                }
                try {
                    if (uniqueId.contains(":")) {
                        uniqueId = uniqueId.replace(":", "");
                    }
                    return Long.parseLong(uniqueId.length() > 18 ? uniqueId.substring(uniqueId.length() - 12) : uniqueId, 16);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return RecyclerView.NO_ID;
            } catch (Exception e) {
                return RecyclerView.NO_ID;
            }
        }

        /**
         * There is only one row layout, and its resource id doubles as the view type that
         * onCreateViewHolder inflates.
         */
        @Override
        public int getItemViewType(int position) {
            return R.layout.mia_cart_controller_item;
        }

        /**
         * The increment, decrement, delete and remove buttons use an icon font. The remove
         * button's listener is set once here, while the other buttons are wired on each bind by
         * the set*able helpers.
         */
        @Override
        public MIAViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            try {
                v = LayoutInflater.from(context).inflate(viewType, parent, false);
            }catch (Exception e){
                v = new View(context);
            }
            MIAViewHolder mli = new MIAViewHolder(v);
            TextView trash = (TextView)mli.delete.findViewById(R.id.delete_lbl);
            trash.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            mli.increment.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            mli.decrement.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            mli.removeUpside.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            mli.increment.setBackgroundDrawable(Utils.getCustomDrawable(getContext(),0xffeeeeee,0xffeeeeee,0xffefefef,1F,(int)(16f * getResources().getDisplayMetrics().density),0));
            mli.decrement.setBackgroundDrawable(Utils.getCustomDrawable(getContext(),0xffeeeeee,0xffeeeeee,0xffefefef,1F,(int)(16f * getResources().getDisplayMetrics().density),0));
            mli.removeUpside.setOnClickListener(removeViewOnClickListener);
            return mli;
        }

        @Override
        public void onBindViewHolder(final MIAViewHolder mli, final int position) {
            mli.separator.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);
            mli.removeUpside.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
            mli.image.setImageDrawable(null);

            JSONObject element = this.data.optJSONObject(position);
            // A pinned row enables delete and unpin and disables the quantity buttons. Its slide
            // amount of 1.01 in either direction, beyond the holder's maximum of 1.0, keeps it
            // slid fully open after re-binding. A row that is not pinned is reset to 0.
            if (isItemPinned(element)) {
                setRemovable(mli, true);
                setIncrementable(mli,false);
                setDecrementable(mli,false);
                mli.setSwipeItemHorizontalSlideAmount(isItemPinnedToLeft(element)? -1.01f : 1.01f);
            }else{
                setRemovable(mli, false);
                setIncrementable(mli,true);
                setDecrementable(mli,true);
                mli.setSwipeItemHorizontalSlideAmount(0F);
            }
            // Each optional field (title, quantity, size, price) hides its views when missing or
            // empty, so a row lays out only the details its item has.
            if (element.optString("title","").equalsIgnoreCase("")) {
                mli.title.setVisibility(View.GONE);
            }else {
                mli.title.setVisibility(View.VISIBLE);
                mli.title.setText(element.optString("title"));
            }
            if (element.optString("qty","").equalsIgnoreCase("")) {
                mli.count.setVisibility(View.GONE);
            }else {
                mli.count.setVisibility(View.VISIBLE);
                mli.count.setText(element.optString("qty"));
            }

            if (element.optString("size","").equalsIgnoreCase("")) {
                mli.size_key.setVisibility(View.GONE);
                mli.size_value.setVisibility(View.GONE);
            }else {
                mli.size_key.setText(getResources().getString(R.string.cart_item_size_appendix)+" ");
                mli.size_value.setText(element.optString("size"));

                mli.size_key.setVisibility(View.VISIBLE);
                mli.size_value.setVisibility(View.VISIBLE);
            }

            if (element.optString("price","").equalsIgnoreCase("")) {
                mli.price_key.setVisibility(View.GONE);
                mli.price_value.setVisibility(View.GONE);
            }else {
                mli.price_key.setVisibility(View.VISIBLE);
                mli.price_value.setVisibility(View.VISIBLE);
                mli.price_key.setText(getResources().getString(R.string.cart_item_price_appendix)+" ");
                // The price is followed by the currency of the current miaShopCart, which
                // updateDataFromCart sets before the list is filled.
                mli.price_value.setText(element.optString("price")+" "+miaShopCart.getCurrency());
            }
            handler.post(new ImageRunnable(mli.image, element.optString("image")));
        }

        @Override
        public int onGetSwipeReactionType(MIAViewHolder holder, int position, int x, int y) {
            if (isEditMode()) {
                // no swipe allowed
                return 0;
            }
            JSONObject jsonObject = this.data.optJSONObject(position);
            boolean isPinned = isItemPinned(jsonObject);
            if (isPinned) {
                return 0;
            }
            // horizontal swipe in both directions
            return 8194;
        }

        @Override
        public void onSetSwipeBackground(MIAViewHolder holder, int position, int type) {
        }

        @Override
        public void onSwipeItemStarted(MIAViewHolder holder, int position) {
        }

        /**
         * Left and right swipes both store the direction in the holder and return the shared pin
         * action; PinResultAction reads holder.toLeft when its slide ends. Every other result
         * returns the shared unpin action.
         */
        @Override
        public SwipeResultAction onSwipeItem(MIAViewHolder holder, int position, int result) {
            data.optJSONObject(position);

            switch (result) {
                case 2: // swiped left
                    holder.toLeft = true;
                    pinResultAction.setViewHolder(holder);
                    pinResultAction.setPosition(position);
                    return pinResultAction;
                case 4: // swiped right
                    holder.toLeft = false;
                    pinResultAction.setViewHolder(holder);
                    pinResultAction.setPosition(position);
                    return pinResultAction;
                default:
                    unpinResultAction.setViewHolder(holder);
                    unpinResultAction.setPosition(position);
                    return unpinResultAction;
            }
        }

        /**
         * The clicked view is assumed to sit two levels below the row view that the RecyclerView
         * holds. The delete button and the remove button both use this listener, so both must keep
         * that depth in the row layout for the position lookup to work.
         */
        private View.OnClickListener removeViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    View removeView = (View) v.getParent().getParent();
                    int position = recyclerView.getChildAdapterPosition(removeView);
                    miaRecyclerEventListener.onItemRemoved(position);
                }
            }
        };

        /**
         * Same two-level lookup as the remove listener, but it reports an unpin for the row.
         */
        private View.OnClickListener unpinViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    View unpinView = (View) v.getParent().getParent();
                    int position = recyclerView.getChildAdapterPosition(unpinView);
                    miaRecyclerEventListener.onItemUnpinned(position);
                }
            }
        };

        /**
         * The quantity buttons sit three levels below the row view, one level deeper than the
         * delete and unpin controls.
         */
        private View.OnClickListener incrementViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    View increment = (View) v.getParent().getParent().getParent();
                    int position = recyclerView.getChildAdapterPosition(increment);
                    miaRecyclerEventListener.onItemIncrement(position);
                }
            }
        };

        private View.OnClickListener decrementViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    View decrement = (View) v.getParent().getParent().getParent();
                    int position = recyclerView.getChildAdapterPosition(decrement);
                    miaRecyclerEventListener.onItemDecrement(position);
                }
            }
        };

        public MIACartRecyclerEventListener getMiaCartRecyclerEventListener() {
            return miaRecyclerEventListener;
        }

        public void setMiaCartRecyclerEventListener(MIACartRecyclerEventListener miaRecyclerEventListener) {
            this.miaRecyclerEventListener = miaRecyclerEventListener;
        }

        /**
         * Holds the row's views, looked up once. toLeft remembers the side of the last swipe for
         * PinResultAction. Swipes are limited to one full width in either direction.
         */
        class MIAViewHolder extends AbstractSwipeableItemViewHolder {
            public View view;
            public ImageView image;
            public TextView title;
            public TextView size_key;
            public TextView size_value;
            public TextView price_key;
            public TextView price_value;
            public TextView increment;
            public TextView count;
            public TextView decrement;
            public View delete;
            public View unpin;
            public View separator;
            public TextView removeUpside;
            public boolean toLeft;

            public MIAViewHolder(View view) {
                super(view);
                this.view = view;
                image = (ImageView) this.view.findViewById(R.id.image);
                title = (TextView) this.view.findViewById(R.id.title);
                size_key = (TextView) this.view.findViewById(R.id.size_key);
                size_value = (TextView) this.view.findViewById(R.id.size_value);
                price_key = (TextView) this.view.findViewById(R.id.price_key);
                price_value = (TextView) this.view.findViewById(R.id.price_value);
                increment = (TextView) this.view.findViewById(R.id.increment);
                count = (TextView) this.view.findViewById(R.id.count);
                decrement = (TextView) this.view.findViewById(R.id.decrement);
                delete = this.view.findViewById(R.id.delete);
                unpin = this.view.findViewById(R.id.unpin);
                separator = this.view.findViewById(R.id.separator);
                removeUpside = (TextView) this.view.findViewById(R.id.removeUpside);
                toLeft = false;
                setMaxLeftSwipeAmount(-1.00f);
                setMaxRightSwipeAmount(1.00F);
            }

            /**
             * Only this child slides during a swipe; the rest of the row stays in place.
             */
            @Override
            public View getSwipeableContainerView() {
                return view.findViewById(R.id.swipeableView);
            }
        }

        /**
         * setForeground on a TextView exists only from API 23, so the catch takes Throwable to
         * cover the missing-method error on older versions. setOnClickListener makes a view
         * clickable again, so the enabled button ends up clickable despite setClickable(false),
         * while the disabled one, with a null listener, stays unclickable.
         */
        private void setIncrementable(final MIAViewHolder mli, boolean incrementable) {
            if (incrementable) {
                try {
                    mli.increment.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                }catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                mli.increment.setFocusable(true);
                mli.increment.setClickable(false);
                mli.increment.setOnClickListener(incrementViewOnClickListener);
            }else{
                try {
                    mli.increment.setForeground(null);
                }catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                mli.increment.setFocusable(false);
                mli.increment.setClickable(false);
                mli.increment.setOnClickListener(null);
            }
        }

        /**
         * Same pattern as setIncrementable for the decrement button. The disabled branch clears
         * the listener before clickability, and the end state is the same.
         */
        private void setDecrementable(final MIAViewHolder mli,boolean decrementable) {
            if (decrementable) {
                try {
                    mli.decrement.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                }catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                mli.decrement.setFocusable(true);
                mli.decrement.setClickable(false);
                mli.decrement.setOnClickListener(decrementViewOnClickListener);
            }else{
                try {
                    mli.decrement.setForeground(null);
                }catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                mli.decrement.setOnClickListener(null);
                mli.decrement.setClickable(false);
                mli.decrement.setFocusable(false);
            }
        }

        /**
         * The delete and unpin controls are enabled and disabled together, since both are only in
         * use while a row is pinned. If the first setForeground call fails, the catch also skips
         * the second one.
         */
        private void setRemovable(final MIAViewHolder mli, boolean removable) {
            if (removable) {
                try {
                    mli.delete.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                    mli.unpin.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                }catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                mli.delete.setFocusable(true);
                mli.delete.setClickable(false);
                mli.delete.setOnClickListener(removeViewOnClickListener);

                mli.unpin.setFocusable(true);
                mli.unpin.setClickable(false);
                mli.unpin.setOnClickListener(unpinViewOnClickListener);
            }else{
                try {
                    mli.delete.setForeground(null);
                    mli.unpin.setForeground(null);
                }catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                mli.delete.setOnClickListener(null);
                mli.delete.setClickable(false);
                mli.delete.setFocusable(false);

                mli.unpin.setOnClickListener(null);
                mli.unpin.setClickable(false);
                mli.unpin.setFocusable(false);
            }
        }

        /**
         * Called only by changeData, which keeps this reference pointing at the same array as the
         * activity's data field.
         */
        public void setData(JSONArray data) {
            this.data = data;
        }


    }
}
