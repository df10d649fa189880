/*
 * Shows a bottom panel that lets the user pick a size, colour and quantity for one product and add
 * it to the shopping cart. `load` fetches the product JSON over HTTP and stores it in `data`. Once
 * that succeeds, `onFragmentLoaded` runs on the UI thread; it binds the header, shows or hides
 * each option row, resizes the panel and opens it. When animations are enabled, the panel slides
 * by `translationYQty` and a dimming layer fades in step with it. Adding to the cart first makes
 * sure a cart session id is stored, creating a cart if needed, then hands the item to
 * `MIAShopCartService`.
 */
package com.zentetix.miacore.mcommerce;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADSConfigurationModel;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.controller.MIACartChoiceListActivity;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisFrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel height and slide distance are the same value, so a closed panel sits exactly one panel
 * height below its open position. Values passed to `newInstance` are held only in fields; the
 * arguments bundle stays empty.
 */
public class CartFragment extends Fragment {

    private CantTouchThisFrameLayout touchLockingLayout;
    private LinearLayout clickableLayout;
    private LinearLayout parentLayout;
    private LinearLayout panelLayout;
    private LinearLayout header;

    private LinearLayout size_container;
    private LinearLayout color_container;
    private LinearLayout stock_container;

    private LinearLayout add_to_cart_button;

    private TextView size_label_key;
    private TextView size_label_val;
    private TextView size_disclosure;
    private TextView color_label_key;
    private TextView color_label_val;
    private TextView color_disclosure;
    private TextView stock_label_key;
    private TextView stock_label_minus;
    private TextView stock_label_val;
    private TextView stock_label_plus;

    private TextView add_to_cart_icon;
    private TextView add_to_cart_text;

    private JSONArray sizes;
    private JSONArray colors;
    private JSONArray stocks;

    private ObjectAnimator animatorIn;
    private ObjectAnimator animatorOut;
    private ObjectAnimator colorIn;
    private ObjectAnimator colorOut;

    /**
     * Panel height in pixels, which is also the slide distance. It starts at 311dp (header 100dp
     * plus rows 211dp) and shrinks by 100dp for a missing header and 49dp for each hidden row.
     */
    private float translationYQty;

    private JSONObject component;
    private JSONObject rules;
    private JSONObject data;
    /**
     * While non-null, it marks a product that still has to be fetched: `onViewCreated` calls
     * `load` only in that case, and a successful fetch sets it back to null.
     */
    private Object bundle;
    private View root;
    /**
     * Keeps the cart session id and a pending option choice across calls and screens.
     */
    private ObjectStore objectStore;
    /**
     * When false, the panel is shown inline with no sliding or dimming: the open and close calls
     * do nothing, and `isOpened` always answers true.
     */
    private boolean supportsAnimations;

    /**
     * The caller's flags and JSON are set through the setters before the fragment is attached, so
     * `onCreateView` and `onViewCreated` can already see them.
     */
    public static CartFragment newInstance(JSONObject component, JSONObject rules, Object bundle, boolean supportsAnimations){
        Bundle args = new Bundle();
        CartFragment fragment = new CartFragment();
        fragment.setSupportsAnimations(supportsAnimations);
        fragment.setComponent(component);
        fragment.setRules(rules);
        fragment.setBundle(bundle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the layout, looks up every view, applies icon fonts and backgrounds, and then
     * places the panel in its closed state or hides the overlay.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.cart_fragment, null);

        // For example, at density 2 this is 200 + 422 = 622 px, the height of a fully populated
        // panel.
        translationYQty = getResources().getDisplayMetrics().density * 100f + getResources().getDisplayMetrics().density * 211f;
        touchLockingLayout = (CantTouchThisFrameLayout) root.findViewById(R.id.touch_locking_layout);
        clickableLayout = (LinearLayout) root.findViewById(R.id.clickable_layout);
        parentLayout = (LinearLayout) root.findViewById(R.id.parent_layout);
        panelLayout = (LinearLayout) root.findViewById(R.id.panel_layout);
        header = (LinearLayout) root.findViewById(R.id.optionsCartHeaderId);

        size_container = (LinearLayout) root.findViewById(R.id.size_container);
        color_container = (LinearLayout) root.findViewById(R.id.color_container);
        stock_container = (LinearLayout) root.findViewById(R.id.stock_container);

        size_label_key = (TextView) root.findViewById(R.id.size_label_key);
        size_label_val = (TextView) root.findViewById(R.id.size_label_val);
        size_disclosure = (TextView) root.findViewById(R.id.size_disclosure);
        color_label_key = (TextView) root.findViewById(R.id.color_label_key);
        color_label_val = (TextView) root.findViewById(R.id.color_label_val);
        color_disclosure = (TextView) root.findViewById(R.id.color_disclosure);
        stock_label_key = (TextView) root.findViewById(R.id.stock_label_key);
        stock_label_minus = (TextView) root.findViewById(R.id.stock_label_minus);
        stock_label_val = (TextView) root.findViewById(R.id.stock_label_val);
        stock_label_plus = (TextView) root.findViewById(R.id.stock_label_plus);

        add_to_cart_button = (LinearLayout) root.findViewById(R.id.add_to_cart_button);
        add_to_cart_icon = (TextView) root.findViewById(R.id.add_to_cart_icon);
        add_to_cart_text = (TextView) root.findViewById(R.id.add_to_cart_text);

        // Gives the panel a fixed height equal to the slide distance, so the closed translation
        // moves it fully out of view.
        panelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)translationYQty));

        // A tap on the area around the panel closes it, but only when it is fully open and no
        // animation is running.
        clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOpened()) close();
            }
        });

        // Swallows clicks so that they don't reach the clickable layout behind the panel
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // These labels draw their glyphs from the FontAwesome icon font, so their text must be
        // icon characters.
        size_disclosure.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        color_disclosure.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        stock_label_minus.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        stock_label_plus.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        add_to_cart_icon.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));

        //placeholder color until the product data is loaded
        color_label_val.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), Color.RED, Color.RED, Color.RED, 1, (int)(getResources().getDisplayMetrics().density * 16), 0));
        // Both quantity buttons get a white fill, a light grey border and rounded corners of 16dp.
        stock_label_minus.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), Color.WHITE, Color.WHITE, Color.parseColor("#efefef"), 1, (int)(getResources().getDisplayMetrics().density * 16), 0));
        stock_label_plus.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), Color.WHITE, Color.WHITE, Color.parseColor("#efefef"), 1, (int)(getResources().getDisplayMetrics().density * 16), 0));


        // The add-to-cart button uses one configured colour for all three colour arguments, with
        // zero border width and zero radius.
        add_to_cart_button.setBackgroundDrawable(Utils.getCustomDrawable(
                getContext(),
                ColorParser.parseColor(IPConstants.getKeySafely("app_std_add_to_cart_button_bg_color")),
                ColorParser.parseColor(IPConstants.getKeySafely("app_std_add_to_cart_button_bg_color")),
                ColorParser.parseColor(IPConstants.getKeySafely("app_std_add_to_cart_button_bg_color")),
                0,
                0,
                0));

        // The store must exist before `onResume` and `addToCart` run, because both read from it.
        objectStore = new ObjectStore(getContext());

        // With animations on, `onClosed` moves the panel off-screen before it is ever shown.
        // Without them, the dimming and tap-catching layers are removed so the panel displays
        // inline.
        if(supportsAnimations) {
            onClosed();
        } else {
            root.findViewById(R.id.touch_locking_layout).setVisibility(View.GONE);
            root.findViewById(R.id.clickable_layout).setVisibility(View.GONE);
        }
        return root;
    }

    /**
     * The animators are built here rather than in `onCreateView` so they pick up the
     * `translationYQty` computed there. They are rebuilt after data loads because the height can
     * change.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(supportsAnimations) {
            buildTranslateAnimations();
            buildColorAnimations();
        }
        if(bundle != null) load(component, rules, bundle);
    }

    /**
     * Each animator stores its start and end values when it is built. If `translationYQty`
     * changes, these objects must be recreated, or the panel would slide by the old distance.
     */
    private void buildTranslateAnimations(){
        // Opening slides from the closed offset to 0 over 400 ms after a 100 ms delay.
        // `listenerIn` makes the layers visible when the animation starts.
        animatorIn = ObjectAnimator.ofFloat(parentLayout, "translationY", translationYQty, 0);
        animatorIn.setInterpolator(new FastOutSlowInInterpolator());
        animatorIn.setDuration(400);
        animatorIn.setStartDelay(100);
        animatorIn.addListener(listenerIn);

        // Closing runs the same motion in reverse; `listenerOut` hides the layers once the panel
        // is off-screen.
        animatorOut = ObjectAnimator.ofFloat(parentLayout, "translationY", 0, translationYQty);
        animatorOut.setInterpolator(new FastOutSlowInInterpolator());
        animatorOut.setDuration(400);
        animatorOut.setStartDelay(100);
        animatorOut.addListener(listenerOut);
    }

    /**
     * The alpha fades use the same duration, delay and interpolator as the slides, so the dimming
     * layer stays in step with the panel.
     */
    private void buildColorAnimations(){
        colorIn = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", 0, 1);
        colorIn.setInterpolator(new FastOutSlowInInterpolator());
        colorIn.setDuration(400);
        colorIn.setStartDelay(100);

        colorOut = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", 1, 0);
        colorOut.setInterpolator(new FastOutSlowInInterpolator());
        colorOut.setDuration(400);
        colorOut.setStartDelay(100);
    }

    /**
     * Looks up the platform's navigation bar height dimension by name; if the resource does not
     * exist, the identifier is 0 and the method returns 0.
     */
    private int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Always answers true, so the `isReady()` checks in `forceOpen`, `forceClose` and
     * `onFragmentLoaded` never block.
     */
    public boolean isReady(){
        return true;
    }

    /**
     * Runs on the UI thread after `load` stores a valid response in `data`; when `data` is null it
     * does nothing at all.
     */
    public void onFragmentLoaded(){

        if(data != null){

            // Wraps the product as {"data":[product]} so the data provider can bind it to the
            // header as item 0, using the component's "args.bindings" when they exist.
            JSONObject resp = new JSONObject();
            JSONArray arr = new JSONArray();
            try {
                arr.put(data);
                resp.put("data", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new MIADataProvider(getActivity(),
                    resp,
                    component != null && component.optJSONObject("args") != null ? component.optJSONObject("args").optJSONArray("bindings") : null,
                    component,
                    rules,
                    false).bindViewHolder(header, 0);

            // "sizes" must hold a list of strings, and "colors" and "stock" lists of objects
            // (JSONUtils answers nested lists as JSONArrays). A missing key yields null, and the
            // matching row is hidden below.
            sizes = data.optJSONArray("sizes");
            colors = data.optJSONArray("colors");
            stocks = data.optJSONArray("stock");


            // The height is recomputed from full size on every load, so rows hidden for an earlier
            // product do not shrink it twice.
            translationYQty = getResources().getDisplayMetrics().density * 100f + getResources().getDisplayMetrics().density * 211f;

            // Example: with no component, no sizes and the colour option off, the height is 311 −
            // 100 − 49 − 49 = 113dp.
            if(component == null){
                header.setVisibility(View.GONE);
                translationYQty = translationYQty - (getResources().getDisplayMetrics().density * 100f);
            }
            else header.setVisibility(View.VISIBLE);

            // An empty sizes array is handled like a missing one: the row and its separator are
            // hidden and 49dp is removed.
            if(sizes == null || sizes.length() == 0){
                translationYQty = translationYQty - (getResources().getDisplayMetrics().density * 49f);
                size_container.setVisibility(View.GONE);
                root.findViewById(R.id.separator1).setVisibility(View.GONE);
            }
            else {
                root.findViewById(R.id.separator1).setVisibility(View.VISIBLE);
                size_container.setVisibility(View.VISIBLE);
                // Shows the first size in upper case. `updateMinMaxQty` below writes its argument
                // into the same label again.
                size_label_val.setText(sizes != null && sizes.optString(0) != null ? sizes.optString(0).toUpperCase() : "");
                size_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the choice list with the sizes serialized as a JSON string, type
                        // "sizes" and the child flag set.
                        Intent i = new Intent(getActivity(), MIACartChoiceListActivity.class);
                        Utils.copyBundleValue("isChild", true, i);
                        Utils.copyBundleValue("values", sizes.toString(), i);
                        Utils.copyBundleValue("type", "sizes", i);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), i);
                    }
                });
            }

            // The colour row appears only when the app setting equals "YES", compared without
            // regard to case; otherwise it is hidden and 49dp is removed.
            if(!IPConstants.getKeySafely("app_std_add_selected_color_cart_option").equalsIgnoreCase("YES")){
                translationYQty = translationYQty - (getResources().getDisplayMetrics().density * 49f);
                color_container.setVisibility(View.GONE);
                root.findViewById(R.id.separator2).setVisibility(View.GONE);
            }
            else {
                color_container.setVisibility(View.VISIBLE);

                // The disclosure arrow and the click handler are set only when at least one colour
                // exists. Even then, the click opens the choice list only when animations are off.
                if(colors != null && colors.length() > 0){
                    color_disclosure.setVisibility(View.VISIBLE);
                    color_container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!supportsAnimations){
                                Intent i = new Intent(getActivity(), MIACartChoiceListActivity.class);
                                Utils.copyBundleValue("isChild", true, i);
                                Utils.copyBundleValue("values", colors.toString(), i);
                                Utils.copyBundleValue("type", "colors", i);
                                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), i);
                            }
                        }
                    });
                }
                else {
                    color_disclosure.setVisibility(View.GONE);
                }

                root.findViewById(R.id.separator2).setVisibility(View.VISIBLE);
            }


            // Runs after both branches so the separator always matches the colour row's
            // visibility.
            if(color_container.getVisibility() == View.VISIBLE) root.findViewById(R.id.separator2).setVisibility(View.VISIBLE);

            // A missing or empty "color_code" falls back to "eeeeee", so the swatch always gets a
            // parsed colour in place of the red placeholder.
            String color_hex = data.optString("color_code");
            if(color_hex == null || color_hex.length() == 0) color_hex = "eeeeee";
            int colorInt = ColorParser.parseColor(color_hex);
            color_label_val.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), colorInt, colorInt, Color.parseColor("#efefef"), 1, (int)(getResources().getDisplayMetrics().density * 16), 0));

            add_to_cart_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToCart();
                }
            });

            // Sets up the quantity limits for the first size, or for "" when there are no sizes.
            // `updateMinMaxQty` also writes this value into the size label, replacing the
            // upper-cased text set above.
            updateMinMaxQty(sizes != null ? sizes.optString(0) : "");

            // The height must be applied before the animators are rebuilt, and both must happen
            // before `forceOpen`, so the panel slides exactly the recomputed distance.
            panelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)translationYQty));
            // `Animator.cancel()` also delivers `onAnimationEnd`, so stopping here still runs the
            // listeners' snap-to-open or snap-to-closed code before the new animators replace the
            // old ones.
            stopInAnimations();
            stopOutAnimations();
            if(supportsAnimations) {
                buildTranslateAnimations();
                buildColorAnimations();
            }
            if(isReady()) forceOpen();
        }
    }

    /**
     * Finds the stock entry whose "size" equals `val` (ignoring case) and uses its "qty" as the
     * upper limit for the plus button. If no entry matches, the quantity row, its listeners and
     * the size label keep their previous state.
     */
    public void updateMinMaxQty(final String val){
        JSONObject qty = null;
        // There is no break, so if several entries match, the last one wins. Example:
        // [{"size":"M","qty":"5"}] with val "m" gives a limit of 5.
        if(stocks != null && stocks.length() > 0) {
            for (int k = 0; k < stocks.length(); k++) {
                if (stocks.optJSONObject(k) != null &&
                        stocks.optJSONObject(k).optString("size") != null &&
                        stocks.optJSONObject(k).optString("size").equalsIgnoreCase(val)) {
                    qty = stocks.optJSONObject(k);
                }
            }
        }
        else {
            // With no stock list, or an empty one, a single entry with Integer.MAX_VALUE as the
            // quantity is made, so there is effectively no upper limit.
            qty = new JSONObject();
            try {
                qty.put("qty", Integer.MAX_VALUE+""); //infinite stock
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(qty != null){

            // "qty" is parsed as a float and truncated, so "3.0" becomes 3. The synthetic
            // "2147483647" becomes the float 2147483648, which the int cast clamps back to
            // Integer.MAX_VALUE.
            final int stockMax = (int) Float.parseFloat(qty.optString("qty"));
            root.findViewById(R.id.separator3).setVisibility(View.VISIBLE);
            stock_container.setVisibility(View.VISIBLE);
            // Every size change resets the quantity to 1.
            stock_label_val.setText("1");
            size_label_val.setText(val);

            stock_label_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int val = Integer.parseInt(stock_label_val.getText().toString());
                    // The minus button never goes below 1: 3 becomes 2, and 1 stays 1.
                    val = Math.max(1, val-1);
                    stock_label_val.setText(""+val);
                }
            });

            stock_label_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int val = Integer.parseInt(stock_label_val.getText().toString());
                    // The plus button stops at `stockMax`: with a limit of 5, a quantity of 5
                    // stays 5.
                    val = Math.min(stockMax, val+1);
                    stock_label_val.setText(""+val);
                }
            });
        }
    }

    /**
     * Stores the component and rules, clears any previous product, and fetches the product
     * described by `data`. Anything that is not a JSONObject is treated like null, so the query
     * carries an empty unique id.
     */
    public void load(JSONObject component, JSONObject rules, Object data) {

        this.component = component;
        this.rules = rules;
        // Clearing `data` first means an older product is not shown while the new one is being
        // fetched.
        this.data = null;
        final JSONObject obj = (data != null && data instanceof JSONObject) ? (JSONObject) data : null;
        new TaskBuilder().addWorkOperation
                (new TaskBuilder.WorkOperation() {
                    @Override
                    public void doWork() {
                        // The currency comes from the first key of the "prices" object when it has
                        // one. Otherwise the "settings.selected_currency" value is used, or ""
                        // when there are no settings.
                        String cur = obj != null && obj.optJSONObject("settings") != null ? obj.optJSONObject("settings").optString("selected_currency") : "";
                        String keyCur = "";
                        if(obj != null && obj.optJSONObject("prices") != null && obj.optJSONObject("prices").keys().hasNext()){
                            keyCur = obj.optJSONObject("prices").keys().next();
                        }
                        else keyCur = cur;
                        // The query carries the app's user id resource, the device locale's
                        // language code, the product's "uniqueid", the chosen currency and the
                        // current session token.
                        String link = "https://api.storefront.example/v2/getproductsext.php?userid=" +
                                getResources().getString(R.string.user_id) +
                                "&ccode=" +
                                LocaleUtils.getInstance().getLocale(getContext()).getLanguage() +
                                "&uniqid=" +
                                (obj != null ? obj.optString("uniqueid") : "") +
                                "&app_version=2" +
                                "&currency="+ keyCur +"&token="+MIAAuthenticationService.getInstance().session.getToken();
                        HttpBackgroundThread thread = new HttpBackgroundThread(getContext(), link, new HttpBackgroundThread.OnDownloadListener() {
                            @Override
                            public void onJSONDownloadListener(ResponseObject res, Class<?> bodyClass, String link, String response) {

                                JSONObject result = null;
                                // With no input stream, the request is sent to `onError`, which
                                // does nothing here.
                                if(res.getInputStream() != null){
                                    String str = "";
                                    try
                                    {
                                        // Reads the whole body in 8192-byte chunks and decodes it
                                        // as UTF-8. If the read fails, `str` stays "", the parse
                                        // fails, `result` stays null and `onError` is called.
                                        byte[] buffer  = new byte[8192];
                                        int bytesRead;
                                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                                        while ((bytesRead = res.getInputStream().read(buffer)) != -1)
                                        {
                                            output.write(buffer, 0, bytesRead);
                                            output.flush();
                                        }
                                        str = output.toString("UTF-8");
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        // The body is parsed into a HashMap and converted back to
                                        // a JSONObject, so nested values take the types
                                        // `JSONUtils` produces.
                                        result = JSONUtils.HashMapToJSONObject((HashMap<String, Object>) JSONParser.getInstance().parse(str, HashMap.class));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Rejects the response when it is null, has an "error" key, or
                                    // has a non-null "code" whose text is not "200". For example,
                                    // {"code":404} is rejected, while {"code":200} and
                                    // {"code":"200"} are accepted.
                                    if(result == null || (result != null && (result.has("error") || (result.has("code") && !(result.opt("code") == null) && !result.opt("code").toString().equalsIgnoreCase("200"))))){
                                        onError(res, bodyClass, link);
                                    }
                                    else {
                                        Logger.onChannel(Channel.DEBUG, "# response : " + result);
                                        // `data` is set before `onFragmentLoaded` is posted,
                                        // because that method reads only the field.
                                        CartFragment.this.data = result;
                                        try {
                                            // The UI work is posted only when the activity is
                                            // still running; the catch also covers a null activity
                                            // once the fragment has been detached.
                                            if(!getActivity().isFinishing()) getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onFragmentLoaded();
                                                }
                                            });
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                        // Clearing `bundle` means a later `onViewCreated`, for
                                        // example after the view is rebuilt, reuses nothing and
                                        // does not fetch again.
                                        CartFragment.this.bundle = null;
                                    }
                                }else{
                                    onError(res, bodyClass, link);
                                }
                            }

                            // Failed requests are ignored, so the panel stays in whatever state it
                            // had and does not open.
                            @Override
                            public void onError(ResponseObject res, Class<?> bodyClass, String link) {
                            }

                            @Override
                            public void onImageDownloadComplete(ResponseObject res, int arg1, int arg2, Class<?> bodyClass, String link, String response) {
                            }
                        });
                        thread.setTag("GET");
                        thread.setShowDialog(false);
                        thread.setReq_mode("GET");
                        thread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
                        thread.run();
                    }
                }).build().run();
    }

    /**
     * Closes with animation. When animations are off this does nothing, because `forceClose`
     * checks `supportsAnimations`.
     */
    public void close(){
        forceClose();
    }

    /**
     * Any close animation is cancelled before the open animation starts, so the two never run at
     * the same time.
     */
    private void forceOpen(){
        if(isReady() && supportsAnimations){
            stopOutAnimations();
            startInAnimations();
        }
    }

    private void forceClose(){
        if(isReady() && supportsAnimations){
            stopInAnimations();
            startOutAnimations();
        }
    }

    /**
     * Snaps the panel and dimming layer to their final open values. It runs when the open
     * animation ends, including after a cancel, because cancel also delivers the end callback.
     */
    public void onOpened(){
        stopInAnimations();
        stopOutAnimations();
        parentLayout.setTranslationY(0);
        touchLockingLayout.setAlpha(1);
    }

    /**
     * Snaps the panel to the off-screen offset and the dimming layer to transparent. It uses the
     * current `translationYQty`, so it also fits a resized panel.
     */
    public void onClosed(){
        stopInAnimations();
        stopOutAnimations();
        parentLayout.setTranslationY(translationYQty);
        touchLockingLayout.setAlpha(0);
    }

    /**
     * The layers must be made visible at the start of the open animation, because the close
     * animation sets them to GONE when it ends.
     */
    private Animator.AnimatorListener listenerIn = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            clickableLayout.setVisibility(View.VISIBLE);
            touchLockingLayout.setVisibility(View.VISIBLE);
            parentLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            onOpened();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

    };

    private Animator.AnimatorListener listenerOut = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        // Hides all three layers so the area behind the panel can receive touches again, then
        // snaps to the closed values.
        @Override
        public void onAnimationEnd(Animator animation) {
            clickableLayout.setVisibility(View.GONE);
            touchLockingLayout.setVisibility(View.GONE);
            parentLayout.setVisibility(View.GONE);
            onClosed();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

    };

    /**
     * Each animator is cancelled only when it is running; null ones are skipped, which covers
     * animation-free mode where they are never built.
     */
    private void stopInAnimations(){
        if(animatorIn != null && animatorIn.isRunning()){
            animatorIn.cancel();
        }
        if(colorIn != null && colorIn.isRunning()){
            colorIn.cancel();
        }
    }

    private void stopOutAnimations(){
        if(animatorOut != null && animatorOut.isRunning()){
            animatorOut.cancel();
        }
        if(colorOut != null && colorOut.isRunning()){
            colorOut.cancel();
        }
    }

    /**
     * Starts each animator only when it is not already running, so a repeated open request does
     * not restart an animation in progress.
     */
    private void startInAnimations(){
        if(animatorIn != null && !animatorIn.isRunning()){
            animatorIn.start();
        }
        if(colorIn != null && !colorIn.isRunning()){
            colorIn.start();
        }
    }

    private void startOutAnimations(){
        if(animatorOut != null && !animatorOut.isRunning()){
            animatorOut.start();
        }
        if(colorOut != null && !colorOut.isRunning()){
            colorOut.start();
        }
    }

    /**
     * True while any of the four animators is running; null animators count as not running.
     */
    public boolean isAnimating(){
        return ((animatorIn != null && animatorIn.isRunning())
                ||
                (animatorOut != null && animatorOut.isRunning())
                ||
                (colorIn != null && colorIn.isRunning())
                ||
                (colorOut != null && colorOut.isRunning()));
    }

    /**
     * Open means not animating and at translation 0. Without animations it is always true, so a
     * tap on the surrounding area would call `close`, which then does nothing.
     */
    public boolean isOpened(){
       return supportsAnimations ? (!isAnimating() && parentLayout.getTranslationY() == 0) : true;
    }

    /**
     * Closed means animations are on, nothing is running, and the panel sits below its resting
     * place; without animations this is always false.
     */
    public boolean isClosed(){
        return supportsAnimations && !isAnimating() && parentLayout.getTranslationY() > 0;
    }

    public void setBundle(Object bundle) {
        this.bundle = bundle;
    }

    public void setComponent(JSONObject component) {
        this.component = component;
    }

    public void setRules(JSONObject rules) {
        this.rules = rules;
    }

    /**
     * Null input gives null and an empty list gives an empty array. Null elements are skipped, so
     * the result may be shorter than the input.
     */
    private JSONArray convertMapArray(ArrayList<LinkedTreeMap<String, Object>> arr){
        if(arr == null) return null;
        if(arr.size() == 0) return new JSONArray();
        JSONArray values = new JSONArray();
        for (LinkedTreeMap<String, Object> hashMap :
                arr) {
            if(hashMap != null) values.put(JSONUtils.HashMapToJSONObject(HashMapUtils.linkedTreeMapToHashMap(hashMap)));
        }
        return values;
    }

    /**
     * Uses the same rules as `convertMapArray`, applied to strings: null gives null, empty gives
     * empty, and null entries are dropped.
     */
    private JSONArray convertStrArray(ArrayList<String> arr){
        if(arr == null) return null;
        if(arr.size() == 0) return new JSONArray();
        JSONArray values = new JSONArray();
        for (String hashMap :
                arr) {
            if(hashMap != null) values.put(hashMap);
        }
        return values;
    }

    /**
     * Handles the result of adding an item: it shows the service's error message or closes the
     * panel, and then in both cases refreshes the cart.
     */
    private ShopDataBlock addShopDataBlock = new ShopDataBlock() {

        @Override
        public void onCallback(final Object error, boolean success, MIAShopItem output, MIAShopCart cart) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // error is cast to JSONObject; its "error" entry must be an object holding a
                    // "message".
                    JSONObject resp = ((error != null) ? (JSONObject) error : null);

                    // A response with a non-null "error" entry shows its message, localized, in a
                    // dialog, and the panel stays open.
                    if(resp != null && resp.opt("error") != null) {

                        JSONObject map = resp.optJSONObject("error");
                        showError(StringUtils.localizeRaw(getContext(), map.opt("message").toString()));
                    }
                    else {
                        // With no error the panel closes; in animation-free mode `close` does
                        // nothing.
                        close();
                    }

                    // The refresh runs after the error check whether the add succeeded or not.
                    // When the channel exists, the cart is updated and the listeners get its new
                    // item count.
                    new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
                        @Override
                        public void doWork() {
                            if(MIAShopCartService.getService().getChannelWithId("testChannel") != null){
                                MIAShopCartService.getService().updateCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
                                    @Override
                                    public void onCallback(MIAShopCart output, Object error, boolean success) {

                                        if(success && output != null){
                                            MIAShopCartService.getService().callOnCartUpdatedListeners(output.getCount());
                                        }
                                    }
                                });
                            }
                            else{
                                // When the channel is missing, the stored session id is removed
                                // and `addToCart` runs again. That call finds no session, so it
                                // creates a new cart before adding.
                                objectStore.remove("cart_session_id");
                                addToCart();
                            }
                        }
                    }).build().run();
                }
            });
        }
    };

    /**
     * The item is added only after a cart session exists. Without a stored session id, a cart is
     * created first and the add runs from its callback.
     */
    private void addToCart() {
        String user_id = getResources().getString(R.string.user_id);
        // An empty quantity label counts as 1; any other text must be an integer, or `parseInt`
        // throws.
        final int qty = Integer.parseInt(stock_label_val.getText().toString().length() > 0 ? stock_label_val.getText().toString(): "1");
        JSONObject cart = new JSONObject();
        try {
            cart.put("userid", user_id);
            // The stored session id is sent only when one exists; otherwise the request carries
            // just the user id and the method.
            if(objectStore.contains("cart_session_id")) cart.put("session_id", objectStore.get("cart_session_id", String.class));
            cart.put("method", "POST");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!objectStore.contains("cart_session_id")){
            createCartImpl(cart, new ShopCartBlock() {
                @Override
                public void onCallback(MIAShopCart output, Object error, boolean success) {
                    addToCartImpl(data,
                            qty,
                            addShopDataBlock);
                }
            });
        }
        else {
            addToCartImpl(data,
                    qty,
                    addShopDataBlock);
        }
    }

    /**
     * Posts a dialog with a fixed title and a single dismiss button to the UI thread, so it can be
     * called from any thread while the fragment has an activity.
     */
    public void showError(final String errMessage){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("Errore");
                dialog.setMessage(errMessage);
                dialog.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Creates the fixed-id channel if it is missing, then asks the service for a new cart. When
     * the answer includes a session id, it is stored so later adds reuse this cart.
     */
    private void createCartImpl(JSONObject data, final ShopCartBlock b){
        if(MIAShopCartService.getService().getChannelWithId("testChannel") == null) {
            MIAShopCartService.getService().createNewChannelWithId("testChannel");
        }

        MIAShopCartService.getService().createNewCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), data, new ShopCartBlock() {
            @Override
            public void onCallback(MIAShopCart cart, Object error, boolean success) {
                if (cart != null) {

                    // `b` is called only when a cart comes back. If the service returns no cart,
                    // nothing else happens and the pending item is not added.
                    if(cart.getCartId() != null && cart.getCartId().getSessionID() != null) objectStore.store("cart_session_id", cart.getCartId().getSessionID());
                    if(b != null) b.onCallback(cart, error, success);
                }
            }
        });
    }

    /**
     * The size shown in the label is sent as user info under "size", and only when it is
     * non-empty; the colour and other choices are not sent.
     */
    private void addToCartImpl(JSONObject data, final int qty, final ShopDataBlock b){
        JSONObject userInfo = new JSONObject();

        String size = size_label_val.getText().toString();
        if(size.length() > 0) try {
            userInfo.put("size", size);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        MIAShopCartService.getService().addItem(data, MIAShopCartService.getService().getChannelWithId("testChannel"), userInfo, qty, b);
    }

    public void setSupportsAnimations(boolean supportsAnimations){
        this.supportsAnimations = supportsAnimations;
    }

    /**
     * Applies an option the user picked on another screen and saved in the object store. It is
     * removed before use, so each saved choice is applied at most once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(objectStore.contains("cart_saved_choice_change")){
            try {
                JSONObject res = new JSONObject(objectStore.get("cart_saved_choice_change", String.class));
                objectStore.remove("cart_saved_choice_change");
                // A size choice is applied only when sizes were loaded. It is upper-cased, written
                // to the label, and used to reset the stock limits and the quantity.
                if(res.optString("type").equalsIgnoreCase("size") && sizes != null) {
                    size_label_val.setText(res.optString("value") != null ? res.optString("value").toUpperCase() : "");
                    size_label_val.invalidate();
                    size_label_val.requestLayout();
                    updateMinMaxQty(res.optString("value") != null ? res.optString("value").toUpperCase() : "");
                }
                else if(res.optString("type").equalsIgnoreCase("color") && !supportsAnimations && colors != null){
                    int colorInt = ColorParser.parseColor(res.optString("value"));
                    color_label_val.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), colorInt, colorInt, Color.parseColor("#efefef"), 1, (int)(getResources().getDisplayMetrics().density * 16), 0));
                    color_label_val.invalidate();
                    color_label_val.requestLayout();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
