/*
 * Shows one e-commerce product's detail page and keeps the navbar cart badge in sync with the shop
 * cart service. onCreate reads the product id and calls loadDetail. loadDetail runs
 * ProductDetailTask, which fills the shared detailMap from the network or from the local products
 * table. The task then posts onCreateContentView to the UI thread, which builds the page from
 * detailMap: theming, price blocks, share, favorite, web and form buttons, the gallery, comments,
 * the rating widget and the cart panel. Cart count changes reach onCartUpdated, are stored in
 * `current` on the main thread, and are drawn by `runnable`, which also pulses the cart icon
 * through `animator`. onResume re-applies a colour or size choice saved in ObjectStore and
 * refreshes the cart count and comments.
 */
package com.zentetix.miacore.core;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.bumptech.glide.Glide;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.CartPanel;
import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EComProductDetailActivity extends PayPalPaymentActivity
{
    /**
     * Set by isPhotoPager() just before the gallery is built; true selects the swipeable photo
     * pager, false selects the six-thumbnail grid.
     */
    private boolean isPhotoPager;
    /**
     * Kept so onDestroy can cancel the running load and RatingTask can rebuild the same request
     * URL through setupRequest().
     */
    private ProductDetailTask productDetailTask;
    /**
     * The location lookup started by the marker button; linkOpenListener cancels and replaces it
     * on each accepted click.
     */
    private LocationDetailRestAsyncTask mLocationDetailTask;
    private DownloadImagesTask downloadImageTask;
    private UserCommentsView comments_view;

    /**
     * Location linked to the product, copied from detailMap's "location_id" in
     * onCreateContentView; linkOpenListener only starts a lookup when this is non-empty.
     */
    private String locationUniqueID = StringUtils.EMPTY;
    /**
     * Blocks a second location lookup while one is in flight; linkOpenListener sets it and
     * LocationDetailRestAsyncTask.onPostExecute clears it.
     */
    private boolean btnIsClicked = false;

    private LinearLayout imagepbar_container;
    /**
     * True when a "form-requires-login" value parses to a number above zero; switchActivity then
     * sends users without a session token to the login screen instead of the form.
     */
    private boolean formRequiresLogin = false;
    /**
     * Created once in onCreateContentView and reused when the page is rebuilt; onResume forwards
     * size changes to its cart fragment.
     */
    private CartPanel detailCartPanel;
    /**
     * Pulse animation for the cart icon, built once in onCreateContentView and restarted by
     * runnable whenever the displayed count changes.
     */
    private ValueAnimator animator;
    /**
     * Latest cart item count delivered through onCartUpdated; runnable copies it into the counter
     * view.
     */
    private int current = 0;
    /**
     * Navbar cart button holding `icon` and `counter`; all three are built together once, and
     * resumeCartCount does nothing until container exists.
     */
    private FrameLayout container;
    private AppCompatTextView icon;
    private AppCompatTextView counter;
    /**
     * Set to true in onCreate so the first count shown after launch appears without a pulse.
     */
    private boolean firstTime;
    /**
     * Raw rating JSON string taken from detailMap (or from RatingTask); updateRatingView parses it
     * each time it runs.
     */
    private String rating = StringUtils.EMPTY;
    /**
     * Main-looper handler that runs `runnable`, so the counter view is only touched on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Draws `current` into the counter and pulses the icon only when the shown number actually
     * changed.
     */
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            int old;
            // Reads the number currently on screen; if the text is not an integer, old falls back
            // to current, so the update counts as unchanged and no pulse plays.
            try {
                old = Integer.parseInt(counter.getText().toString());
            } catch (Exception e)
            {
                old = current;
            }
            // Example: the counter shows "2" and current is 3, so the text becomes "3" and, after
            // the first run, the pulse starts; if current were still 2, only the text would be
            // set.
            counter.setText(String.valueOf(current));
            // The first update after onCreate only sets the text, so a cart that already holds
            // items does not animate on entry.
            if (firstTime)
            {
                firstTime = false;
                return;
            }
            if (old == current)
                return;
            // Cancelling first makes a burst of updates restart the pulse from scale 1, because
            // onAnimationCancel resets the scale before start runs again.
            animator.cancel();
            animator.start();
        }
    };
    /**
     * Registered with MIAShopCartService when the cart button is built and removed in onDestroy;
     * the count may arrive on any thread, so it is posted to the main looper before it touches
     * `current`.
     */
    private OnCartUpdated onCartUpdated = new OnCartUpdated()
    {
        @Override
        public void onCartItemsCountChanged(final int cartItemsCount)
        {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Assigning on the main thread ensures runnable, which is posted right after
                    // on the same looper, reads this value.
                    current = cartItemsCount;
                    handler.post(runnable);
                }
            });
        }
    };


    /**
     * Configuration maps parsed from intent extras in onCreateContentView and normalised to
     * non-null before use.
     */
    LinkedTreeMap<String,Object> legacy_args = null;
  LinkedTreeMap<String,Object> controller_args = null;
  LinkedTreeMap<String,Object> detail_context = null;

  /**
   * Style maps keyed by view tag, with "#" for the whole rating area; updateRatingView applies
   * them through MIAStyler.
   */
  LinkedTreeMap<String,Object> rating_widget_styles = null;
  /**
   * Symbol font, glyphs, count, size and spacing for the rating control, plus the instance ids
   * opened on taps.
   */
  LinkedTreeMap<String,Object> rating_control_build_params = null;
  /**
   * Instance id resolved by NavigationFactory when the star row is tapped to leave a rating.
   */
  String rating_container_id = "";
  /**
   * Instance id resolved by NavigationFactory when the reviews area is tapped to list ratings.
   */
  String rating_listings_container_id = "";


  View mapView = null;

    /**
     * Runs after every return to the page: refreshes the cart badge, applies any pending colour or
     * size choice, and refreshes the comments list.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        resumeCartCount();
        ObjectStore os = new ObjectStore(this);
        // Another screen stores this entry as JSON with "type", "uniqueid", "productid" and
        // "value"; it is consumed once here.
        if (os.contains("cart_saved_choice_change"))
        {
          try {
            JSONObject choiceChange = new JSONObject(os.get("cart_saved_choice_change",String.class));
            // Removed right after reading, so the same choice is not applied again on the next
            // resume even if handling it fails.
            os.remove("cart_saved_choice_change");

            // A colour choice points to another product id, so the whole page is reloaded for it.
            if (choiceChange.optString("type").equalsIgnoreCase("color"))
            {
              String uniqueid = choiceChange.optString("uniqueid");
              // Replacing uniqueID makes loadDetail request that product; ProductDetailTask then
              // builds fresh maps and re-runs onCreateContentView.
              uniqueID = choiceChange.optString("productid");

              loadDetail();
            }
            else if (choiceChange.optString("type").equalsIgnoreCase("size"))
            {
              String uniqueid = choiceChange.optString("uniqueid");
              String sizeString = choiceChange.optString("value");

                // detailCartPanel is created in onCreateContentView; any error raised here lands
                // in the Throwable handler below.
                detailCartPanel.getCartFragment().updateMinMaxQty(sizeString);
            }
          } catch (Throwable e)
          {
            e.printStackTrace();
          }
        }
        // comments_view is assigned in onCreateContentView, so on the first resume, before the
        // detail has loaded, this is skipped.
        if (comments_view != null)
        {
            comments_view.update();
        }

    }
    /**
     * Fetches the cart count for channel "testChannel" and broadcasts it. The first call creates
     * the channel and a cart; later calls update the existing cart. It only works once the navbar
     * cart button exists.
     */
    private void resumeCartCount()
    {

        if (container != null) {
            // A null channel means no cart has been set up in this process yet, so one is created
            // with the request parameters built below.
            if (MIAShopCartService.getService().getChannelWithId("testChannel") == null) {
                MIAShopCartService.getService().createNewChannelWithId("testChannel");
                JSONObject params = new JSONObject();
                try {
                    // The user id comes from a string resource and identifies the app's account on
                    // the cart backend.
                    String userId = getContext().getResources().getString(R.string.user_id);
                    params.put("userid", userId);
                    ObjectStore os = new ObjectStore(getContext());
                    // The session id is sent only when one was stored earlier, letting the backend
                    // attach to an existing cart session.
                    if (os.contains("cart_session_id"))
                    {
                        String session_id = os.get("cart_session_id",String.class);
                        params.put("session_id",session_id);
                    }

                    params.put("method", "POST");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The creation callback reuses the same success handling as the update branch
                // below.
                MIAShopCartService.getService().createNewCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), params, new ShopCartBlock() {
                    @Override
                    public void onCallback(MIAShopCart obj, Object argumentsList, boolean success) {


                        // On success the count goes to every registered listener, including
                        // onCartUpdated.
                        if (success && obj != null) {
                            MIAShopCartService.getService().callOnCartUpdatedListeners(obj.getCount());
                        }
                        else
                        {
                            // On failure only this activity's listener is told, and it shows 0
                            // items.
                            if (onCartUpdated != null) onCartUpdated.onCartItemsCountChanged(0);
                        }
                    }
                });
            } else {
                // The channel already exists, so the cart is refreshed instead of created.
                MIAShopCartService.getService().updateCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
                    @Override
                    public void onCallback(MIAShopCart obj, Object argumentsList, boolean success) {
                        if (success && obj != null) {
                            MIAShopCartService.getService().callOnCartUpdatedListeners(obj.getCount());
                        }
                        else
                        {
                            if (onCartUpdated != null) onCartUpdated.onCartItemsCountChanged(0);
                        }
                    }
                });
            }
        }
    }
/**
 * Sets up the scrollable detail layout, picks the product id from the intent, applies the
 * background colour and starts loading.
 */
@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Makes the first badge update skip the pulse animation; see runnable.
        firstTime = true;
        // The base setContentView returns the inflated detail view, which later lookups use
        // together with findViewById.
        detailView = setContentView(R.layout.products_details_view_layout2, R.id.product_main_scroll_container);
        setScrollView();


        // Get Strings from Detail Layout
        if (getIntent().hasExtra("uniqueid")) {
            uniqueID = getIntent().getStringExtra("uniqueid");
        }

        // "id" is checked after "uniqueid", so when both extras exist, "id" wins.
        if (getIntent().hasExtra("id")) {
            uniqueID = getIntent().getStringExtra("id");
        }

        if (findViewById(R.id.product_main_scroll_container)!=null) {
            findViewById(R.id.product_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }

    loadDetail();
  }

    /**
     * Does nothing when uniqueID is empty. Otherwise the scroll view stays hidden until the
     * detail task ends. The request URL is saved as "detail_view_url" before the
     * task starts.
     */
    private void loadDetail()
    {
      if (Utils.isNotEmpty(uniqueID)) {

        showProgressDialog();
        mScrollView.setVisibility(View.GONE);


        // A new task is built on every call, so a reload after a colour change uses the new
        // uniqueID.
        productDetailTask = new ProductDetailTask(uniqueID, true);
          String detailUrl = productDetailTask.setupRequest();
          mAppPreference.putString("detail_view_url", detailUrl);
        // run passes the URL to doInBackground as data[0]; on success that method posts
        // onCreateContentView to the UI thread.
        productDetailTask.run(detailUrl);
      }
    }

    /**
     * Builds the whole page from detailMap after ProductDetailTask has filled it, and runs on the
     * UI thread because it creates and styles views. It is also re-run for each reload, so
     * containers are cleared before new buttons are added. It calls the base onCreateContentView
     * partway through.
     */
    @Override
    public void onCreateContentView()
    {

        // Each lookup yields null when the key is absent; several of these feed the share fallback
        // chains further down.
        String addressString = detailMap.get("address");
        String aliasString = detailMap.get("alias");
        String categoryString = detailMap.get("category");
        String categoryIdString = detailMap.get("category_id");
        String categoryInfoString = detailMap.get("category_info");
        String cityString = detailMap.get("city");
        String colorString = detailMap.get("color");
        String coverGalleryString = detailMap.get("cover_gallery");
        String defaultLocationString = detailMap.get("default_location");
        String gallerypreviewString = detailMap.get("gallerypreview");
        String iconString = detailMap.get("icon");
        String email1String = detailMap.get("email1");
        String email2String = detailMap.get("email2");
        String imageString = detailMap.get("image");
        String imageHeightString = detailMap.get("image_height");
        String imageWidthString = detailMap.get("image_width");
        String lastUpdateString = detailMap.get("last_update");
        String latString = detailMap.get("lat");
        String lngString = detailMap.get("lng");
        String nameString = detailMap.get("name");
        String titleString = detailMap.get("title");
        String phone1String = detailMap.get("phone1");
        String phone2String = detailMap.get("phone2");
        String phone3String = detailMap.get("phone3");
        String ratingString = detailMap.get("rating");
        String socialFeedString = detailMap.get("social_feed");
        String suggestionsString = detailMap.get("suggestions");
        String textString = detailMap.get("text");
        String uniqueidString = detailMap.get("uniqueid");
        String zipString = detailMap.get("zip");
        String link_name_1 = detailMap.get("link_name_1"); // name of first link
        String link_name_2 = detailMap.get("link_name_2"); // name of second link
        // Link and website values pass through Utils.urlBuilder before use, while mUrl further
        // down keeps the raw "url" value and is built only on click.
        String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1")); // url of first link
        String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2")); // url of second link
        String app_link_android = detailMap.get("app_link_android");
        String url = Utils.urlBuilder(detailMap.get("url")); // product url
        String website = Utils.urlBuilder(detailMap.get("website")); // generic website link
        String products = detailMap.get("products"); // list of products

        // setup Intent
        Utils.copyBundleValue("lat", latString, getIntent());
        Utils.copyBundleValue("lng", lngString, getIntent());
        Utils.copyBundleValue("name", nameString, getIntent());
        Utils.copyBundleValue("title", titleString, getIntent());
        Utils.copyBundleValue("image", imageString, getIntent());
        Utils.copyBundleValue("address", addressString, getIntent());
        for (Map.Entry<String, String> entry : detailMap.entrySet()){
            Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
        }

      try {
        // Reads the "legacy_args" JSON extra; a missing extras bundle or bad JSON leaves an empty
        // map.
        if (legacy_args == null) {
          legacy_args = (LinkedTreeMap) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
        }
      } catch (Exception e)
      {
        e.printStackTrace();
        legacy_args = new LinkedTreeMap<>();
      }

      try {
        // Runs only if legacy_args is still null after the first attempt; it then parses
        // "controller_args" and takes legacy_args from inside it, falling back to empty maps on
        // any error.
        if (legacy_args == null) {
          controller_args = (LinkedTreeMap) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
          legacy_args = (LinkedTreeMap) controller_args.get("legacy_args");
        }
      } catch (Exception e)
      {
        e.printStackTrace();
        controller_args = new LinkedTreeMap<>();
        legacy_args = new LinkedTreeMap<>();
      }

      try {
        // A missing detail_context makes the second line throw, which resets both maps to empty; a
        // context without styles leaves rating_widget_styles null until the normalisation below.
        detail_context = (LinkedTreeMap)legacy_args.get("detail_context");
        rating_widget_styles = (LinkedTreeMap) detail_context.get("rating_widget_styles");
      } catch (Exception e) {
        e.printStackTrace();
        detail_context = new LinkedTreeMap<>();
        rating_widget_styles = new LinkedTreeMap<>();

      }

      try {

        // Container ids are taken from rating_control_build_params first and from detail_context
        // second. For example, if build params hold "A" and the context holds "B", then "A" is
        // used.
        if (detail_context.containsKey("rating_control_build_params")) {
          rating_control_build_params = (LinkedTreeMap<String, Object>) detail_context.get("rating_control_build_params");
        }

        if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_container_id") ) {
          rating_container_id = (String) rating_control_build_params.get("rating_container_id");
        } else if (detail_context.containsKey("rating_container_id")) {
          rating_container_id = (String) detail_context.get("rating_container_id");
        }

        if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_listings_container_id") ) {
          rating_listings_container_id = (String) rating_control_build_params.get("rating_listings_container_id");
        } else if (detail_context.containsKey("rating_listings_container_id")) {
          rating_listings_container_id = (String) detail_context.get("rating_listings_container_id");
        }

      } catch (Exception e)
      {
        e.printStackTrace();
        rating_container_id = "";
        rating_listings_container_id = "";
        rating_control_build_params = new LinkedTreeMap<>();
      }

      // Normalises every config value to non-null so later code can call containsKey and get
      // without null checks.
      if (controller_args == null) controller_args = new LinkedTreeMap<>();
      if (legacy_args == null) legacy_args = new LinkedTreeMap<>();
      if (detail_context == null) detail_context = new LinkedTreeMap<>();
      if (rating_widget_styles == null) rating_widget_styles = new LinkedTreeMap<>();
      if (rating_container_id == null) rating_container_id = "";
      if (rating_listings_container_id == null) rating_listings_container_id = "";
      if (rating_control_build_params == null) rating_control_build_params = new LinkedTreeMap<>();

      // The value is stringified and parsed as a float, so 1, "1" and "1.0" all mean true, while 0
      // means false.
      if (controller_args!=null && controller_args.containsKey("form-requires-login")) {
        String requires_login = ""+controller_args.get("form-requires-login");
        formRequiresLogin = Float.parseFloat(requires_login) > 0;
      } else if (detail_context!=null && detail_context.containsKey("controller_args")){
        LinkedTreeMap<String,Object> controllerArgs = (LinkedTreeMap)detail_context.get("controller_args");
        if (controllerArgs!=null && controllerArgs.containsKey("form-requires-login")) {
          formRequiresLogin = Float.parseFloat(""+controllerArgs.get("form-requires-login")) > 0;
        }
      }

      ObjectStore os = new ObjectStore(EComProductDetailActivity.this);
      // Non-empty rating styles from this launch are saved to ObjectStore; when the intent carries
      // none, the saved copy is restored, so the widget can still be styled.
      if (rating_widget_styles!=null && rating_widget_styles.size() > 0) {
        os.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles));
      } else if (os.getMap("rating_widget_styles", String.class, Object.class) != null) {
        rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap((HashMap) os.getMap("rating_widget_styles",String.class, Object.class));
      }


      // The same save-or-restore rule applies to the rating control build parameters.
      if (rating_control_build_params!=null && rating_control_build_params.size() > 0) {
        os.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params));
      } else if (os.getMap("rating_control_build_params", String.class, Object.class) != null) {
        rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap((HashMap) os.getMap("rating_control_build_params",String.class, Object.class));
      }
        // Recomputes formRequiresLogin from detail_context's controller_args and replaces the
        // value set above; a missing map or a non-numeric value ends in the catch, which sets it
        // to false.
        try {

          Map<String, Object> contextArgs = ((LinkedTreeMap) detail_context.get("controller_args"));
          Object flrVal = contextArgs.get("form-requires-login");
          float flrFloat = Float.parseFloat("" + flrVal);
          formRequiresLogin = flrFloat > 0;

        } catch (Exception e) {
          formRequiresLogin = false;
        }

        int darkBlueColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
        // show the title text unless the navbar uses a logo
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
            ableNavText(titleString, darkBlueColor);
        }

        scrollViewBottomPadResId = R.id.buy_now_view_pad;

        super.onCreateContentView();


        // Default box styling: the configured corner radius, a 10 px side margin and a 2 px
        // border.
        int radius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
        int marginBox = 10 ;

        int boxborderwidth = 2;




        // A full-width box drops the border, margins and rounding so it spans edge to edge.
        if ( IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes") ) {

            boxborderwidth = 0;
            marginBox=0;
            radius = 0;
        }

        int titleColor;


        // For each colour setting, the word "clear" maps to a transparent colour instead of being
        // parsed.
        if (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) {
            titleColor = Color.TRANSPARENT; // clear
        } else {
            titleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
        }


        int subTitleColor;
        if (IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear")) {
            subTitleColor = Color.TRANSPARENT; // clear
        } else {

            subTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
        }
        int boxBorderColor;
        int boxBorderAlpha;
        // The border alpha goes with the border colour: 0 when clear, fully opaque otherwise.
        if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
            boxBorderColor = Color.TRANSPARENT; // clear
            boxBorderAlpha = 0; // clear
        } else {
            boxBorderColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
            boxBorderAlpha = 255;
        }

        int boxBGColor;
        if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) {
            boxBGColor = Color.TRANSPARENT; // clear
        } else {
            boxBGColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
        }

        int boxLabelColor;
        if (IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear")) {
            boxLabelColor = Color.TRANSPARENT; // clear
        } else {
            boxLabelColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
        }




        // The alpha setting is a fraction scaled to 0–255; for example "0.8" gives round(204.0) =
        // 204.
        int boxBGAlpha = Math.round(255 * Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")));


        // The bitmap icons used beside the price and category labels when hasLabelImage is set.
        BitmapDrawable booking_icon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico"),getActivity());
        BitmapDrawable pickup_icon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"),getActivity());


        LinearLayout detail_container = (LinearLayout) findViewById(R.id.detail_container);

        // One shaped drawable combines the radius, fill, border colour, both alphas and border
        // width chosen above.
        detail_container.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(radius, boxBGColor, boxBorderColor,boxBGAlpha, boxBorderAlpha,boxborderwidth, null));



    TextView title = (TextView) detailView.findViewById(R.id.name);
    title.setTextColor(titleColor);

    TextView subtitle = (TextView) findViewById(R.id.subtitle);
    subtitle.setTextColor(subTitleColor);

        TextView priceTV = (TextView) findViewById(R.id.price);
    priceTV.setTextColor(boxLabelColor);

        TextView categoryTV = (TextView) findViewById(R.id.category);
categoryTV.setTextColor(boxLabelColor);



        MIAWebView descriptionTV = (MIAWebView) detailView.findViewById(R.id.text);

    String content= "";
        // A missing description becomes an empty string, so the web view still gets the style
        // header.
        if (detailMap.get("text") == null)
            content= "";
        else
            content = detailMap.get("text");

        String mimeType = "text/html";
        String encoding = "UTF-8";
        String webContentDetail = "";

        // The HTML is built as an optional custom @font-face from the app fonts directory with the
        // configured pixel size, then a FontAwesome face from assets, then the product HTML.
        if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
            webContentDetail = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";
        }
        webContentDetail += "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
        webContentDetail = webContentDetail + content;

        // A null base URL with inline HTML; the fonts are resolved through the absolute file URLs
        // inside the style blocks.
        descriptionTV.loadDataWithBaseURL(null,webContentDetail,mimeType,encoding,null);

      title.setText(detailMap.get("title"));
      subtitle.setText(Utils.capitalizeFirstLetters(detailMap.get("subtitle")));

        String price = detailMap.get("price");

        String category = detailMap.get("category");


        ImageView iconDetail1 = (ImageView) findViewById(R.id.detail_icon_1);
        ImageView iconDetail2 = (ImageView) findViewById(R.id.detail_icon_2);


        AwesomeTextView iconDetailAwesome1 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
    AwesomeTextView iconDetailAwesome2 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_2);


    // place price
    String mPriceText = "";
    // The price line is filled only when isNewPrice is set, using mSymboledPrice; otherwise it
    // stays empty and the price row is hidden.
    if (isNewPrice){
      mPriceText = mSymboledPrice;
    }

    if (Utils.isEmpty(mPriceText)) {
            priceTV.setVisibility(View.GONE);
      iconDetail1.setVisibility(View.GONE);
      iconDetailAwesome1.setVisibility(View.GONE);

    } else {
        // In both branches the price icon views end up GONE; the font-icon branch still sets its
        // glyph, label colour and size 12.
        if (hasLabelImage)
        {
            iconDetail1.setImageDrawable(booking_icon);
            iconDetail1.setVisibility(View.GONE);
            iconDetailAwesome1.setVisibility(View.GONE);
        }
        else
        {
            iconDetail1.setVisibility(View.GONE);
            iconDetailAwesome1.setVisibility(View.GONE);

            iconDetailAwesome1.setIcon(IPConstants.getKeySafely("icon_price"));
            iconDetailAwesome1.setIconColor(detailViewLabelColor);
            iconDetailAwesome1.setIconSize(12);
        }

            priceTV.setVisibility(View.VISIBLE);
            priceTV.setText(Html.fromHtml(mPriceText));
        }
    // For the category, hasLabelImage chooses the bitmap icon; otherwise the font icon is shown
    // with the configured glyph.
    if (Utils.isEmpty(category)) {
            categoryTV.setVisibility(View.GONE);
            iconDetail2.setVisibility(View.GONE);
      iconDetailAwesome2.setVisibility(View.GONE);
    } else {
        if (hasLabelImage)
        {
            iconDetail2.setImageDrawable(pickup_icon);
            iconDetail2.setVisibility(View.VISIBLE);
            iconDetailAwesome2.setVisibility(View.GONE);
        }
        else
        {
            iconDetail2.setVisibility(View.GONE);
            iconDetailAwesome2.setVisibility(View.VISIBLE);

            iconDetailAwesome2.setIcon(IPConstants.getKeySafely("icon_category"));

            iconDetailAwesome2.setIconColor(detailViewLabelColor);
            iconDetailAwesome2.setIconSize(12);
        }


          categoryTV.setVisibility(View.VISIBLE);
            categoryTV.setText(category);
        }

        // The separators are hidden only when both the price and the category are blank.
        if (Utils.isEmpty(category) && Utils.isEmpty(mPriceText)) {
            detailView.findViewById(R.id.separator_1).setVisibility(View.GONE);
            detailView.findViewById(R.id.separator_2).setVisibility(View.GONE);

        }


        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")))
        {
          title.setText(detailMap.get("title").toUpperCase());

        }

        // Fonts and sizes are applied only for keys present in app_settings; setTextSize(float)
        // treats the parsed number as sp.
        if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
            String fontName = IPConstants.getKeySafely("app_std_title_box_font_android");
            Typeface typeFace = FontManager.getInstance(mContext).getFont(fontName);
            title.setTypeface(typeFace);
        }

        if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
            float fontSize = Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size"));
            title.setTextSize(fontSize);
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
            String fontName = IPConstants.getKeySafely("app_std_subtitle_box_font_android");
            Typeface typeFace = FontManager.getInstance(mContext).getFont(fontName);
            subtitle.setTypeface(typeFace);
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
            float fontSize = Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size"));
            subtitle.setTextSize(fontSize);
        }

        if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {
            String fontName = IPConstants.getKeySafely("app_std_label_box_font_android");
            Typeface typeFace = FontManager.getInstance(mContext).getFont(fontName);
            priceTV.setTypeface(typeFace);
            categoryTV.setTypeface(typeFace);
        }

        IPConstants.app_settings.containsKey("app_std_text_box_font_android");


    detail_container.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));


      // mUrl may be null; the web button is only created when the same "url" value (webURL) is
      // non-empty.
      final String mUrl     = detailMap.get("url"); // this could be null!!!
      final String uniqueid = detailMap.get("uniqueid");
      mTitle                = detailMap.get("title");
      String mSubTitle      = detailMap.get("subtitle");
      final String newimage = detailMap.get("image");
      final String webURL   = detailMap.get("url");

      LinearLayout sharearea = (LinearLayout) detailView.findViewById(R.id.share_button);
        shareBtn = new ClickableLayout(getActivity(), "share");
      shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
        shareBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
        {
          // Share URL fallback order: url, link_url_1, link_url_2, website, app_link_android; the
          // title falls back from name to title to the two link names.
          String shareUrl = url;
          if (shareUrl==null) shareUrl = link_url_1;
          if (shareUrl==null) shareUrl = link_url_2;
          if (shareUrl==null) shareUrl = website;
          if (shareUrl==null) shareUrl = app_link_android;
          String shareTitle = nameString;
          if (shareTitle==null) shareTitle = titleString;
          if (shareTitle==null) shareTitle = link_name_1;
          if (shareTitle==null) shareTitle = link_name_2;



          // call share panel
            HashMap<String,Object> sharedcontents = new HashMap<>();
            // Only non-null values go into the share map, while sectionId and contentId are always
            // set.
            if (uniqueid!=null) sharedcontents.put("Id", uniqueid);
            if (shareUrl!=null) sharedcontents.put("Url", shareUrl);
            if (shareTitle!=null) sharedcontents.put("Title", shareTitle);
            if (addressString!=null) sharedcontents.put("Description", addressString);
            if (imageString!=null) sharedcontents.put("Image", imageString);
          if (adMap!=null) sharedcontents.put("adMap", adMap);

            sharedcontents.put("sectionId", "news");
            sharedcontents.put("contentId", uniqueid);

            // A new SharePanel is built on every click with the current contents.
            sharePanel = new SharePanel(EComProductDetailActivity.this);
            sharePanel.updateContents(sharedcontents);
            sharePanel.open();
        }
        });

        // Clearing first keeps a rebuild of the page, for example after a colour reload, from
        // stacking duplicate share buttons.
        sharearea.removeAllViews();
        sharearea.addView(shareBtn);


        // --- init the favorite panel
        LinearLayout addFav = (LinearLayout) findViewById(R.id.add_favorites_button);


        // Hide the Add Favs Button if we have already saved it on the local Favorites
        if (! mDatabaseHelper.isFavoriteExist(uniqueidString, "ecommerce_product") && ! Utils.hasBundleValue(getIntent(), "from_favorite")) {
            addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
            addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
            addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The favorite record is every intent extra, which includes all detail fields
                    // copied at the top of this method.
                    HashMap<String, Object> favs = Utils.getBundleValues(getIntent());
                    JSONObject jsonObj = JSONUtils.HashMapToJSONObject(favs);

                    // A false result is shown as the "already in favorites" toast.
                    boolean ok = mDatabaseHelper.addFavorites(jsonObj, "ecommerce_product");

                    if (ok) {
                        addedToFavToast();
                    } else {
                        existedInFavToast();
                    }
                }
            });
            // Indicate Favorites GUI
            addFav.removeAllViews();
            addFav.addView(addFavouriteBtn);
        } else {
            addFav.setVisibility(View.GONE);
        }

        // The linked location is remembered only when both its id and the product id are
        // non-empty.
        if (detailMap.containsKey("location_id")) {
            String locationUniqueID = detailMap.get("location_id");
            if (Utils.isNotEmpty(locationUniqueID) && StringUtils.isNotEmpty(uniqueID) ) {
                this.locationUniqueID = locationUniqueID;
            }
        }


        LinearLayout linksArea = (LinearLayout) findViewById(R.id.internal_links_button);

        linksArea.setVisibility(View.VISIBLE);

        // The marker button is labelled with "location_name" and opens the location through
        // linkOpenListener.
        if (Utils.isNotEmpty(detailMap.get("location_id"))) {
            ClickableLayout marker = new ClickableLayout(getActivity(), "marker");
            marker.setTexts(IPConstants.getKeySafely("icon_marker_location"), detailMap.get("location_name"));
            marker.setBackgroundDrawablesLocation();
            marker.setOnClickListener(linkOpenListener);

            linksArea.removeAllViews();
            linksArea.addView(marker);
        }

        LinearLayout contacts = (LinearLayout) findViewById(R.id.contacts_button);

        if (Utils.isNotEmpty(webURL)) {
            // Website button
            webBtn = new ClickableLayout(getActivity(), "web");
            webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
            webBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // we click on the Web button
                    try {
                        // Opens the raw product URL after urlBuilder in an external viewer; any
                        // failure, such as no app to handle it, is only printed.
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(Utils.urlBuilder(mUrl)));
                        Utils.copyBundleValue("isChild", true, intent);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            contacts.removeAllViews();
            contacts.addView(webBtn);
        } else {
            contacts.setVisibility(View.GONE);
        }

        LinearLayout bookingButtonView = (LinearLayout) detailView.findViewById(R.id.form_page_button);

        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        boxParams.setMargins(marginBox,0,marginBox,5);
        bookingButtonView.removeAllViews();
        // One button per form in mForms, labelled with its trimmed "button_name" or the default
        // book-now string; each final formMap is captured so every button opens its own form.
        for (final ConcurrentHashMap<String, String> formMap : mForms) {
            String buttonText = Utils.isEmpty(formMap.get("button_name")) ? getApplicationContext().getResources().getString(R.string.book_now): formMap.get("button_name").trim();
            ClickableLayout actionButton = new ClickableLayout(getActivity(), "form");
            actionButton.setTexts(IPConstants.getKeySafely("icon_list_ul"), buttonText);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchActivity(formMap);
                }
            });
            bookingButtonView.addView(actionButton);
        }




        /**
         * Conditional View Hiding
         */
        if (detailMap.get("subtitle") == null || detailMap.get("subtitle").length() == 0) {
            subtitle.setVisibility(View.GONE);
        }
        if (detailMap.get("category") == null || detailMap.get("category").length() == 0) {
            categoryTV.setVisibility(View.GONE);
            findViewById(R.id.detail_icon_2).setVisibility(View.GONE);
        }


        // Refreshes the isPhotoPager field, which the gallery branch below reads.
        isPhotoPager(); //  check to display photo viewpager

        // Base image size of 250, halved on low-density screens: 250 * 0.5f is stored back as 125.
        int img_w = 250;


        // create an image size number right-adapted to the pixel density
        if ( this.density < 1.0 ) img_w *=  0.5f;

        // get the gallery (above videogallery) and collect images for it
        RelativeLayout gallery = (RelativeLayout) findViewById(R.id.gallery);
        // --- get the cursor and grab the related images
        Cursor relatedimages = mDatabaseHelper.getRelatedImages(detailMap.get("uniqueid"));
        relatedimages.moveToFirst();


      final ImageView mStaticImageView = (ImageView) findViewById(R.id.picture);
        int[] resIds = {R.id.thumb1, R.id.thumb2, R.id.thumb3, R.id.thumb4, R.id.thumb5, R.id.thumb6};


        int thumbCounter = 0;
        // There are three cases: related images with the pager, related images with the thumbnail
        // grid, or no related images, where only the main "image" is shown.
        if (relatedimages.getCount() > 0) {
          if (isPhotoPager) {
            final ArrayList<String> images = new ArrayList<>();
            final ArrayList<String> imageNames = new ArrayList<>();
            String newImage;
            String image;
            while (!relatedimages.isAfterLast()) {
              image = relatedimages.getString(relatedimages
                  .getColumnIndex("image"));
              int imageWidth = img_w;


              // With the default width this is base_cdn + user_id + "/0x250/" + image. The raw
              // names go to imageNames alongside the full URLs.
              newImage = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/0x"
                  +  imageWidth + "/" + image;
              imageNames.add(image);
              images.add(newImage);
              relatedimages.moveToNext();
            }
            // The adapter gets full CDN URLs and raw file names as parallel lists, in the same
            // order.
            HackyViewPager pager = (HackyViewPager) findViewById(R.id.photo_pager);

            PhotoViewPagerAdapter adapter = new PhotoViewPagerAdapter(mContext, images, imageNames);
            pager.setAdapter(adapter);
            CirclePageIndicator tabs = (CirclePageIndicator)findViewById(R.id.indicator);
            tabs.setViewPager(pager);


            // The indicator radius defaults to 4 and is scaled by density; for example a setting
            // of "6" at density 2 gives 12 px, and a non-numeric value keeps the default.
            float radiusIndicatorCircle = 4;

            if (IPConstants.app_settings.containsKey("indicator_circle_radius")) {
              String indicator_circle_radius = IPConstants.getKeySafely("indicator_circle_radius");
              if (StringUtils.isNotEmpty(indicator_circle_radius)) {
                try {
                  radiusIndicatorCircle = Float.valueOf(indicator_circle_radius);

                } catch (NumberFormatException e) {
                  e.printStackTrace();
                }
              }
            }

            tabs.setRadius(radiusIndicatorCircle*density);

            // The stroke width defaults to 1 and, unlike the radius, is not scaled by density.
            float strokeWidth = 1;

            if (IPConstants.app_settings.containsKey("indicator_stroke_width")) {
              String indicator_stroke_width = IPConstants.getKeySafely("indicator_stroke_width");
              if (StringUtils.isNotEmpty(indicator_stroke_width)) {
                try {
                  strokeWidth = Float.valueOf(indicator_stroke_width);

                } catch (NumberFormatException e) {
                  e.printStackTrace();
                }
              }
            }
            tabs.setStrokeWidth(strokeWidth);


            tabs.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("indicator_bg_color")));
            tabs.setPageColor(ColorParser.parseColor(IPConstants.getKeySafely("indicator_page_color")));
            tabs.setFillColor(ColorParser.parseColor(IPConstants.getKeySafely("indicator_fill_color")));
            tabs.setStrokeColor(ColorParser.parseColor(IPConstants.getKeySafely("indicator_stroke_color")));



          } else {
            // Only the first six rows fill thumb1 to thumb6; the counter keeps counting so the
            // loop still walks to the end of the cursor.
            thumbCounter = 0;
            String newImage;
            while (!relatedimages.isAfterLast()) {
              if (thumbCounter < 6) { // we added only 6 preview pictures
                String image = relatedimages.getString(relatedimages.getColumnIndex("image"));

                ImageView thumbnail;
                thumbnail = (ImageView) findViewById(resIds[thumbCounter]);

                // Thumbnails use a fixed 300x300 crop path segment, for example base_cdn + user_id
                // + "/300x300c/" + image.
                newImage = IPConstants.getKeySafely("base_cdn")
                    + getResources().getString(R.string.user_id) + "/300x" + "300" + "c/" + image;
                final String newImage1 = newImage;
                final String fileName = image;

                // load a default Bitmap if there is nothing
                Drawable defaultDrawable = ImageUtils.getAppIcon(mContext);


                Glide.with(getContext()).load(newImage1)
                    .placeholder(defaultDrawable)
                    .into(thumbnail);


                thumbnail.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // The tag stores the chosen file name, which the main image's click listener
                    // passes to the photo gallery as the starting image.
                    mStaticImageView.setTag(fileName);

                    Glide.with(EComProductDetailActivity.this.getContext())
                        .load(newImage1)
                        .into(mStaticImageView);
                  }
                });
              }
              thumbCounter = thumbCounter + 1;
              relatedimages.moveToNext();
            }
          }
        } else {

          // check if the image exists (image given only) and attach to the ImageView
          imagepbar_container = (LinearLayout) findViewById(R.id.image_pbar_container);
          LinearLayout image_pbar = (LinearLayout) findViewById(R.id.id_progressBar);
          mPic = (ImageView) findViewById(R.id.pic);

          if (haveNetConnection()) {
            image_pbar.setVisibility(View.VISIBLE);
          } else {
            image_pbar.setVisibility(View.GONE);
            mPic.setVisibility(View.GONE);
          }

          // hide the picture while the progress bar is shown
          if (image_pbar.getVisibility() == View.VISIBLE)
            mPic.setVisibility(View.GONE);

          // The width segment follows the device width with a height of 0, for example "/1080x0/"
          // on a 1080 px wide screen.
          this.widthDevice = this.getDeviceWidth();
          if ((detailMap.get("image") != null) && (detailMap.get("image")).length() > 0) {
            String newImage = IPConstants.getKeySafely("base_cdn")
                + getResources().getString(R.string.user_id) + "/"
                + this.widthDevice + "x" + 0 + "/" + detailMap.get("image");

            Logger.onChannel(Channel.DEBUG, "# imageUrl : " + newImage);

            // The picture is shown straight away and Glide's cross-fade covers the load, so the
            // bar is hidden again.
            image_pbar.setVisibility(View.GONE);
            imagepbar_container.setVisibility(View.VISIBLE);
            mPic.setVisibility(View.VISIBLE);
            Glide.with(this).load(newImage).crossFade().into(mPic);
          } else {
            imagepbar_container.setVisibility(View.GONE);
          }
        }



      // show the related images if exists and if there is internet connection. Hide the Gallery otherwise
      if (haveNetConnection() && relatedimages.getCount() > 0) {
        if (isPhotoPager){
          findViewById(R.id.pager_gallery).setVisibility(View.VISIBLE);
          findViewById(R.id.gallery).setVisibility(View.GONE);
        }else {
          findViewById(R.id.pager_gallery).setVisibility(View.GONE);
          findViewById(R.id.gallery).setVisibility(View.VISIBLE);
        }
      } else {
        gallery.setVisibility(View.GONE);
      }
        // close the relatedimages cursor
        Utils.manageCursor(relatedimages);


      // The main image height comes from the setting when it is positive, else img_w, and the URL
      // asks for twice that: a height of 200 gives "/300x400c/", the default 250 gives
      // "/300x500c/".
      if (Utils.isNotEmpty(newimage)) {
        int mImageHeight = img_w;
        if ((IPConstants.app_settings.containsKey("app_std_detail_image_height"))&&(Integer.parseInt(IPConstants.getKeySafely("app_std_detail_image_height"))>0)){
          mImageHeight = Integer.parseInt(IPConstants.getKeySafely("app_std_detail_image_height"));
        }


        String thumbnailImage1 = IPConstants.getKeySafely("base_cdn")
            + getResources().getString(R.string.user_id) + "/300x" + (mImageHeight*2) + "c/" + newimage;

        // load a default Bitmap if there is nothing
        Drawable defaultDrawable = ImageUtils.getAppIcon(mContext);


        Glide.with(getContext()).load(thumbnailImage1)
            .placeholder(defaultDrawable).into(mStaticImageView);


        mStaticImageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Opens the full gallery with mGalleryImages, starting at the file name tagged by the
            // last thumbnail tap; the tag stays null until a thumbnail is tapped.
            Intent intent = new Intent(EComProductDetailActivity.this, PhotoGalleryViewPagerActivity.class);
            intent.putExtra("imageList", mGalleryImages);
            intent.putExtra("image", (String) mStaticImageView.getTag());
            Utils.copyBundleValue("isChild", true, intent);
            startActivity(intent);
          }
        });
        }
      else {
        mStaticImageView.setVisibility(View.GONE);
      }


        // Loading is done, so the spinner goes away and the page is shown scrolled to the top.
        hideProgressDialog();
        mScrollView.setVisibility(View.VISIBLE);
        mScrollView.scrollTo(0, 0);
        mScrollView.setScrollX(0);
        mScrollView.setScrollY(0);


        //
        // ----- Comments portion
        //
        rating = ratingString;
        updateRatingView();


        // Identifiers are set before init(); both click listeners open the full comment thread for
        // this product with the same extras.
        comments_view = (UserCommentsView) findViewById(R.id.comments);
        comments_view.setActivity(this);
        comments_view.setContent_id(uniqueID);
        comments_view.setSection_id("ecommerce_products");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();
        comments_view.setOnViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID, "ecommerce_products");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
                intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, intent);
                startActivity(intent);
            }
        });
        comments_view.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID, "ecommerce_products");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
                intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, intent);
                startActivity(intent);
            }
        });


        comments_view.setComments(comments);

        String priceValue = "";
        String currencySymbol = "";
        HashMap bundleDataL = Utils.getBundleValues(this);
        try {
            // Requires a prices value longer than two characters, so empty "{}" or "[]" is skipped
            // before parsing.
            if (bundleDataL != null && bundleDataL.containsKey("prices") && bundleDataL.get("prices") != null && bundleDataL.get("prices").toString().length() > 2) {
                Object pricesObject = bundleDataL.get("prices");

                HashMap<String, Object> pricesMap = (HashMap<String, Object>) JSONParser.getInstance().parse(pricesObject.toString(), HashMap.class);
                if (pricesMap!=null) {
                    // The first currency code with a known symbol sets the symbol and value (a
                    // null value becomes "0") and ends the loop; unknown codes leave the symbol
                    // empty and the loop continues.
                    for (Map.Entry<String, Object> entry : pricesMap.entrySet()) {
                        if (entry.getKey().equalsIgnoreCase("EUR")) {
                            currencySymbol = "\u20AC";
                        } else if (entry.getKey().equalsIgnoreCase("USD")) {
                            currencySymbol = "$";
                        } else if (entry.getKey().equalsIgnoreCase("GBP")) {
                            currencySymbol = "\u00A3";
                        } else if (entry.getKey().equalsIgnoreCase("NOK")) {
                            currencySymbol = "kr";
                        } else if (entry.getKey().equalsIgnoreCase("RON")) {
                            currencySymbol = "L";
                        } else if (entry.getKey().equalsIgnoreCase("WON")) {
                            currencySymbol = "\u20A9";
                        } else if (entry.getKey().equalsIgnoreCase("CHF")) {
                            currencySymbol = "Fr.";
                        } else {
                            currencySymbol = "";
                        }

                        if (currencySymbol.length() > 0) {
                            priceValue = entry.getValue() != null ? entry.getValue().toString() : "0";
                        }
                        if ((currencySymbol.length() > 0) && (priceValue.length() > 0)) {
                            break;
                        }
                    }

                    TextView priceTv = (TextView) findViewById(R.id.single_price_text);
                    // For example {"USD":"19.9"} shows "19.9 $"; if no code is recognised, the
                    // text is just a space.
                    priceTv.setText(priceValue + " " + currencySymbol );
                    int  single_price_container_bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_price_container_bg_color_product_detail_advanced"));
                    int  border_container_color= ColorParser.parseColor(IPConstants.getKeySafely("app_std_border_container_color_product_detail_advanced"));

                    priceTv.setBackgroundColor(single_price_container_bg_color);
                    findViewById(R.id.price_view).setBackgroundColor(border_container_color);
                    findViewById(R.id.price_view).setVisibility(View.VISIBLE);
                    String priceFont = IPConstants.getKeySafely("app_std_product_original_price_font");
                    String priceFontSize = IPConstants.getKeySafely("app_std_product_original_price_font_size");
                    String priceColor = IPConstants.getKeySafely("app_std_price_color_product_detail_advanced");

                    // The font falls back to "Roboto-Regular" and the colour to "000000"; a blank
                    // font-size setting makes parseFloat throw, which the outer catch swallows
                    // after the view is already visible.
                    priceFont = (priceFont.equalsIgnoreCase("")) ? "Roboto-Regular" : priceFont ;
                    priceColor = (priceColor.equalsIgnoreCase("")) ? "000000" : priceColor ;
                    priceTv.setTypeface(FontManager.getInstance(getContext()).getFont(priceFont));
                    priceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,Float.parseFloat(priceFontSize));
                    priceTv.setTextColor(ColorParser.parseColor(priceColor));
                }
            }
        } catch (Exception exeption) {
            exeption.printStackTrace();
        }

        try {

            // The original-price block needs an "original_price" value longer than two characters;
            // it is parsed as a JSON array and only the first element's value, currency and
            // percentage are used.
            if (bundleDataL != null && bundleDataL.containsKey("original_price") && bundleDataL.get("original_price") != null && bundleDataL.get("original_price").toString().length() > 2) {

                int  bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
                int[] colors = {bg_color,bg_color,bg_color};

                // The badge background uses the navbar icon colour for all three colour slots with
                // a very large corner radius.
                LayerDrawable gd = Utils.getCustomDrawable(this, colors[0],colors[1],colors[2],1, 9999, 8);

                findViewById(R.id.percentage).setBackgroundDrawable(gd);



                ((TextView) findViewById(R.id.percentage)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Medium"));
                ((TextView) findViewById(R.id.price_now)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Regular"));
                ((TextView) findViewById(R.id.instead_of)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Regular"));
                ((TextView) findViewById(R.id.price_old)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Light"));


                ((TextView)findViewById(R.id.price_old)).setPaintFlags(((TextView)findViewById(R.id.price_old)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


                String originalPrice = "";
                currencySymbol= "";
                String percentage = "";
                priceValue = "";
                ArrayList<LinkedTreeMap<String,Object>> originalPriceHashMap = (ArrayList<LinkedTreeMap<String,Object>>) JSONParser.getInstance().parse(bundleDataL.get("original_price").toString(), ArrayList.class);
                originalPrice = originalPriceHashMap.get(0).get("value").toString();

                if (originalPriceHashMap.get(0).get("currency").toString().equalsIgnoreCase("EUR") ) {
                  currencySymbol = "\u20AC";
                } else if (originalPriceHashMap.get(0).get("currency").toString().equalsIgnoreCase("USD") ){
                  currencySymbol = "$";
                } else if (originalPriceHashMap.get(0).get("currency").toString().equalsIgnoreCase("GBP") ){
                  currencySymbol = "\u00A3";
                } else if (originalPriceHashMap.get(0).get("currency").toString().equalsIgnoreCase("NOK") ){
                  currencySymbol = "kr";
                } else if (originalPriceHashMap.get(0).get("currency").toString().equalsIgnoreCase("RON") ){
                  currencySymbol = "L";
                } else if (originalPriceHashMap.get(0).get("currency").toString().equalsIgnoreCase("WON") ){
                  currencySymbol = "\u20A9";
                } else if (originalPriceHashMap.get(0).get("currency").toString().equalsIgnoreCase("CHF") ){
                  currencySymbol = "Fr.";
                } else {
                  currencySymbol= "";
                }

                // The percentage is truncated to an int: "25.7" becomes 25 and shows as "-25%".
                percentage = "" + (int)Float.parseFloat(originalPriceHashMap.get(0).get("percentage").toString());

                LinkedTreeMap<String, Object> pricesMap = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(bundleDataL.get("prices").toString(), LinkedTreeMap.class);
                // The loop keeps overwriting priceValue, so the last entry of the prices map
                // becomes the current price.
                for (Map.Entry<String, Object> entry : pricesMap.entrySet()) {
                    priceValue = String.valueOf(entry.getValue());
                }

                // A value ending in ".0" gets one more zero, for example "19.0" becomes "19.00".
                if (originalPrice.endsWith(".0")){ originalPrice = originalPrice + 0;}
                if (priceValue.endsWith(".0")){ priceValue = priceValue + 0;}


                TextView priceTv = (TextView) findViewById(R.id.price_old);
                priceTv.setText(originalPrice + " " + currencySymbol);

                priceTv = (TextView) findViewById(R.id.percentage);
                priceTv.setText("-" + percentage + "%");

                priceTv = (TextView) findViewById(R.id.price_now);
                priceTv.setText(priceValue + " " + currencySymbol);
                // The discounted layout replaces the single price view only when the old and new
                // price texts differ.
                if (!((TextView) findViewById(R.id.price_old)).getText().toString().equalsIgnoreCase(((TextView) findViewById(R.id.price_now)).getText().toString())) {
                    findViewById(R.id.original_price_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.price_view).setVisibility(View.GONE);
                }


            }
        }
        catch (Exception e ) {e.printStackTrace();}
//// original price section end
        JSONObject product_info_json = new JSONObject();
        // The cart panel gets the product id and the raw prices string.
        try {
            product_info_json.put("uniqueid", uniqueidString);
            product_info_json.put("prices", detailMap.get("prices"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Created once and reused when the page is rebuilt.
        if (detailCartPanel==null) detailCartPanel = new CartPanel(this);

        JSONObject filledData = new JSONObject();
        // Puts run in order and stop at the first failure, such as a missing "settings" value, so
        // prices and is_buyable are set before the fields that are more likely to fail.
        try {
            filledData.put("prices", new JSONObject(detailMap.get("prices")));
            filledData.put("is_buyable",detailMap.get("is_buyable"));
            filledData.put("settings",new JSONObject(detailMap.get("settings")));
            filledData.put("original_price_label",detailMap.get("original_price_label"));
            filledData.put("original_price",new JSONObject(detailMap.get("original_price")));

            filledData.put("rating",new JSONObject(detailMap.get("rating")));
        }
        catch (Exception e)
        {e.printStackTrace();}
        // The cart panel, pulse animation and navbar cart button are set up only when isValid
        // accepts the product.
        if (isValid(filledData)){
        detailCartPanel.load(null,null, product_info_json,false,R.id.custom_cart_panel_container_detail);

        /////////////////////////////////////////////////////////////////////////////////////////

        if (animator == null) {
            // The animated value runs from 0 to π in 325 ms, and the scale is 1 + 0.275·sin(v): it
            // peaks at 1.275 at π/2 and returns to 1 at the end.
            animator = ValueAnimator.ofFloat(0f, (float) Math.PI);
            animator.setStartDelay(0);
            animator.setDuration(325);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float adjustedValue = (float) (0.275 * Math.sin((float) animation.getAnimatedValue()));
                    icon.setScaleX(adjustedValue + 1);
                    icon.setScaleY(adjustedValue + 1);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // End and cancel both reset the scale to 1, so an interrupted pulse never
                    // leaves the icon enlarged.
                    icon.setScaleX(1);
                    icon.setScaleY(1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    icon.setScaleX(1);
                    icon.setScaleY(1);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }

        if (container == null) {
            // A 56 dp square button; at density 3 that is 168 px per side.
            float container_size = this.getContext().getResources().getDisplayMetrics().density * 56.0f;
            container = (FrameLayout) findViewById(R.id.cart_navbar_button_container);
            container.setLayoutParams(new LinearLayout.LayoutParams((int) container_size, (int) container_size));
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();
            UXUtils.rippleView(container);
            icon = new AppCompatTextView(this.getContext());
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            iconParams.gravity = Gravity.CENTER;
            icon.setLayoutParams(iconParams);
            icon.setGravity(Gravity.CENTER);
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 33);
            icon.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            icon.setTypeface(FontManager.getInstance(this.getContext()).getFont("webFont"));
            // The style JSON can override the icon text, colour and font; JSON that fails to parse
            // keeps the defaults set above.
            String json_icon = IPConstants.getKeySafely("cart_button_style_json");
            JSONObject object_icon;
            try {
                object_icon = new JSONObject(json_icon);

            } catch (JSONException e) {
                e.printStackTrace();
                object_icon = null;
            }

            if (object_icon != null) {
                icon.setText(object_icon.optString("text"));
                icon.setTextColor(ColorParser.parseColor(object_icon.optString("color")));
                icon.setTypeface(FontManager.getInstance(this.getContext()).getFont(object_icon.optString("font_name")));
            }
            container.addView(icon);
            counter = new AppCompatTextView(this.getContext());
            FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            counterParams.gravity = Gravity.CENTER;
            // Small density-scaled margins shift the count slightly away from the icon's centre.
            counterParams.leftMargin = (int) (this.getContext().getResources().getDisplayMetrics().density * 3);
            counterParams.bottomMargin = (int) (this.getContext().getResources().getDisplayMetrics().density * 4);
            counter.setLayoutParams(counterParams);
            counter.setGravity(Gravity.CENTER);
            counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            counter.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_nav_cart_number_color")));
            counter.setTypeface(FontManager.getInstance(this.getContext()).getFont("helveticaneue"));
            counter.setText("0");
            container.addView(counter);

            // The click target class name comes from the style JSON, or an empty string when there
            // is none, and is resolved through the Controller factory.
            final String controller_class = object_icon != null ? object_icon.optString("controller_class") : "";
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentNew = new Intent(EComProductDetailActivity.this, Factory.of(Controller.class).getControllerClass(controller_class));
                    Utils.copyBundleValue("isChild", true, intentNew);
                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(EComProductDetailActivity.this, intentNew);
                }
            });

            // The listener is registered before resumeCartCount, so the count broadcast by its
            // callback reaches this activity.
            if (MIAShopCartService.getService() != null) {
                MIAShopCartService.getService().addOnCartUpdatedListener(onCartUpdated);
            }
            resumeCartCount();
        }
        }


    }
    /**
     * The photo pager is the default when the setting is missing or empty; a non-empty value turns
     * it on only when it equals "yes" in any case.
     */
    protected boolean isPhotoPager(){
        if(IPConstants.app_settings.containsKey("pager_photo_galley_on_detail_view") && Utils.isNotEmpty(IPConstants.getKeySafely("pager_photo_galley_on_detail_view")) ){
            if (IPConstants.getKeySafely("pager_photo_galley_on_detail_view").equalsIgnoreCase("yes")){
                isPhotoPager = true;
            }else{
                isPhotoPager = false;
            }
        }else{
            isPhotoPager = true;
        }
        return isPhotoPager;
    }

    /**
     * Starts a lookup of the product's linked location when online, at most one at a time; offline
     * it records haveNet as false and shows the offline toast.
     */
    private View.OnClickListener linkOpenListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (haveNetConnection()) {
                // haveNet is read by LocationDetailRestAsyncTask.doInBackground to choose between
                // the network and the local database.
                haveNet = true;
                if (!btnIsClicked) {
                    btnIsClicked = true;
                    if (mLocationDetailTask != null) {
                        mLocationDetailTask.cancel(true);
                        mLocationDetailTask = null;
                    }
                    // check if there is a location_id associated with the product
                    if (Utils.isNotEmpty(locationUniqueID)) {
                        mLocationDetailTask = new LocationDetailRestAsyncTask(locationUniqueID, true);
                        String requestData = mLocationDetailTask.setupRequest();
                        mLocationDetailTask.run(requestData);
                    }
                }
            } else {
                haveNet = false;
                showOfflineToast3();
            }

        }
    };

    /**
     * Resolves a location id and, when it exists, opens the advanced location screen for it,
     * either from a network response or from the local locations table.
     */
    private class LocationDetailRestAsyncTask extends AsyncTask
    {
        private String locationUniqueId;

        LocationDetailRestAsyncTask(String locationUniqueId, boolean showProgressDialog) {
            super(EComProductDetailActivity.this.getActivity(), false);
            this.locationUniqueId = locationUniqueId;
        }

      @Override
        protected Void doInBackground(String... params) {
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + params[0]);

            if (haveNet) {
                // The response is parsed into location rows; a non-empty result means the location
                // exists remotely.
                String response = queryRESTurl(EComProductDetailActivity.this.getActivity(), params[0], offlineBody, loadingDialog); // params[0] is the url.
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationsArray = parseDetailJSON(response);
                if ((photo != null) && (photo.length > 0)) {
                    final ArrayList<String> detailGaleryImages = new ArrayList<String>();
                    int l = photo.length;
                    for (int i = 0; i < l; i++) {
                        detailGaleryImages.add(photo[i].getImage());
                    }
                }
                if (locationsArray != null) {
                    if (locationsArray.size() > 0) {
                        (EComProductDetailActivity.this).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // The controller class is looked up by name, and the new
                                    // screen gets only the location id.
                                    Intent intentNew  = new Intent(EComProductDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
                                    intentNew.putExtra("uniqueid",  locationUniqueId);

                                    Utils.copyBundleValue("isChild", true, intentNew);
                                    startActivity(intentNew);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }



                            }
                        });

                        /**
                         *      Update metadata at device
                         */
                        mDatabaseHelper.createOrUpdate(locationsArray, mGalleryImages, "app_locations", "yes");
                    }
                }
            } else {
                // Offline path: the location opens only if a matching row already exists in the
                // local table.
                if (Utils.isNotEmpty(locationUniqueId))
                {
                    Cursor cursor =  mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, locationUniqueId);
                    if (cursor!= null ) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            (EComProductDetailActivity.this).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        Intent intentNew  = new Intent(EComProductDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
                                        intentNew.putExtra("uniqueid",  locationUniqueId);

                                        Utils.copyBundleValue("isChild", true, intentNew);
                                        startActivity(intentNew);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // The cursor is closed whether or not a row was found.
                        Utils.manageCursor(cursor);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);

            // Clears the guard so the marker button can start another lookup.
            btnIsClicked = false;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> datasource) {}

        @Override
        public String setupRequest() {
            // Request URL, for example getBaseUrl("getlocations") + "&uniqid=" + id.
            return getBaseUrl("getlocations") + "&uniqid=" + locationUniqueId;
        }
    }

    /**
     * Sends a form button tap either to the login screen or straight to the form, depending on
     * formRequiresLogin and whether the session has a token.
     */
    private void switchActivity(final ConcurrentHashMap<String, String> formMap)
    {
        try {
            if (SettingsManager.getInstance()==null) SettingsManager.createInstance(mContext);
            if (formRequiresLogin && !MIAAuthenticationService.getInstance().session.hasToken()) {
                Intent intent  = null;

                try {

                  String requestType = formMap.get("request_type");
                  String requestSection = formMap.get("request_section");

                    intent = NavigationFactory.getInstance().getLoginIntent(this);
                    // The internal-link extras are forwarded only when both "Id" and
                    // "isInternalLink" are present.
                    if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")){
                        intent.putExtra("Id", getIntent().getStringExtra("Id"));
                        intent.putExtra("isInternalLink",getIntent().getBooleanExtra("isInternalLink", false));
                    }
                    // unique String indicating whereas the function startActivity is called from the menu or from another activity
                    intent.putExtra("fromParent", "NO");
                    intent.putExtra("root_activity", "EComProductDetailActivity");
                    // Missing request type and section default to "booking_basic" and
                    // "ecommerce_products"; present values are trimmed.
                    intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim() );
                    intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "ecommerce_products" : requestSection.trim());
                    intent.putExtra("request_item_id", uniqueID);

                    Utils.copyBundleValue("isChild", true, intent);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                startFormActivity(formMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens FormViewActivity for this product, but only when uniqueID is non-empty, mForms is
     * non-empty and the chosen form map has at least two entries.
     */
    private void startFormActivity(ConcurrentHashMap<String, String> m)
    {

        try {
            if (Utils.isNotEmpty(uniqueID)) {
              try {
                Intent intent = new Intent(EComProductDetailActivity.this, FormViewActivity.class);
                if ((mForms != null) && (mForms.size() > 0) && (m.size() >= 2)) {
                  ConcurrentHashMap<String, String> formMap = m;

                  String requestType = formMap.get("request_type");
                  String requestSection = formMap.get("request_section");

                  intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim() );
                  intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "ecommerce_products" : requestSection.trim());
                  intent.putExtra("request_item_id", uniqueID);

                  Utils.copyBundleValue("isChild", true, intent);
                  startActivity(intent);
                }
              } catch (ActivityNotFoundException e) {
                e.printStackTrace();
              }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Cancels background work, then unregisters the cart listener so the service stops calling
     * into this activity.
     */
    @Override
    protected void onDestroy()
    {
        if (productDetailTask != null) {
            productDetailTask.cancel(true);
        }

        if (downloadImageTask!=null) {
            downloadImageTask.cancel(true);
        }
        super.onDestroy();

        if (MIAShopCartService.getService() != null) {
            MIAShopCartService.getService().removeOnCartUpdatedListener(onCartUpdated);
        }
    }

    /**
     * A product can go in the cart when cart integration is set to "YES", is_buyable is "1" either
     * inside settings or at the top level, and prices has a key equal to
     * settings.selected_currency.
     */
    private boolean isValid(JSONObject item) {
        boolean isBuyable = (item != null) && (item.optJSONObject("settings") != null) && (item.optJSONObject("settings").optString("is_buyable") != null) && (item.optJSONObject("settings").optString("is_buyable").equalsIgnoreCase("1")) || (item != null) && (item.optString("is_buyable") != null) && (item.optString("is_buyable").equalsIgnoreCase("1"));
        // Example: settings {"is_buyable":"1","selected_currency":"EUR"} with prices {"EUR":…}
        // passes, while prices keyed only by "USD" fails hasPrices.
        boolean hasPrices = (item != null) && (item.optJSONObject("settings") != null) && (item.optJSONObject("settings").optString("selected_currency") != null) && (item.optJSONObject("prices") != null) && (item.optJSONObject("prices").has(item.optJSONObject("settings").optString("selected_currency")));


        return (IPConstants.getKeySafely("app_std_cart_integration_enable").equalsIgnoreCase("YES") && isBuyable && hasPrices);
    }


    /**
     * Loads one product into detailMap, from the network when online and from the local products
     * table otherwise, and then rebuilds the page on the UI thread.
     */
    private class ProductDetailTask extends AsyncTask
    {
        private String productUniqueId;

        ProductDetailTask(String productUniqueId, boolean showProgressDialog) {
            super(EComProductDetailActivity.this.getActivity(), false);
            this.productUniqueId = productUniqueId;
        }

        // Hook method called before the onPostExecute method

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> datasource) {}

        @Override
        protected Void doInBackground(String... data)
        {
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + data[0]);

                try {
          if (haveNetConnection()) {

            // The response holds data and products arrays; only their first elements are used.
            String response = queryRESTurl(EComProductDetailActivity.this.getActivity(), data[0], offlineBody, loadingDialog); // data[0] is the url.


                MultiProductObject object =
                        parseJSONWithMultiProducts(response); // parse data

                // Fresh maps are created before filling, so fields of a previous product, for
                // example before a colour change, do not carry over.
                detailMap = new ConcurrentHashMap<String, String>();
                productMap = new ConcurrentHashMap<String, String>();

                if (object != null && object.getDataArray().size() > 0) {
                    try {
                        // If copying the product entry fails, the detail fields already copied are
                        // kept.
                        EComProductDetailActivity.this.detailMap.putAll((Map) object.getDataArray().get(0));
                        EComProductDetailActivity.this.productMap.putAll((Map) object.getProductsArray().get(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String comments = detailMap.get("comments");
                    // Comments embedded in the detail are parsed here so the comments view can
                    // show them when the page is built.
                    getComments(comments);

            /**
             *      Update metadata at device
             */
            mDatabaseHelper.createOrUpdate(object.getDataArray(), mGalleryImages, "app_products", "yes");
                    (EComProductDetailActivity.this).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCreateContentView();
                        }
                    });
                }
          }
          else {
                    Cursor cursor = null;
                    if (Utils.isNotEmpty(productUniqueId)) {
                        // Offline path: reads the stored product row and uses its first converted
                        // row as detailMap.
                        cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_PRODUCTS_ECOMMERCE, productUniqueId);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationsArray = new CopyOnWriteArrayList<>();
                            locationsArray = converter(cursor);
                            detailMap = new ConcurrentHashMap<String, String>();
                            productMap = new ConcurrentHashMap<String, String>();

                            if ((locationsArray != null) && (locationsArray.size() > 0)) {
                                detailMap = locationsArray.get(0);


                                (EComProductDetailActivity.this).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onCreateContentView();
                                    }
                                });
                            }
                        }
                    }
                    Utils.manageCursor(cursor);
                }
            } catch (Exception exx) {
                exx.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            // Runs after every load, successful or not, so the progress dialog never stays open.
            hideProgressDialog();
            mScrollView.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }


        @Override
        public String setupRequest() {
            // For example getBaseUrl("getproductsext") + "&uniqid=" + id +
            // "&app_version=2&currency=" + the default currency.
            return getBaseUrl("getproductsext") + "&uniqid=" + productUniqueId + "&app_version=2&currency=" + getDefCurrency();
        }
    }

    /**
     * Draws the rating widget from the rating JSON and the style maps, or hides the whole rating
     * area when the rating map, the area view or the styles are missing or empty.
     */
    private void updateRatingView() {
      Logger.onChannel(Channel.DEBUG, "# rating : "+ rating);
      LinkedTreeMap<String,Object> rating_map = (LinkedTreeMap<String,Object>) JSONParser.getInstance().parse(rating, LinkedTreeMap.class);
      Logger.onChannel(Channel.DEBUG, "# rating_map : "+ rating_map);
      LinearLayout ratingArea = (LinearLayout) findViewById(R.id.rating_comments_view);
      if (rating_map!=null && rating_map.size() > 0 && ratingArea!=null && rating_widget_styles!=null && rating_widget_styles.size()>0) {

        LinearLayout ratingView = (LinearLayout) ratingArea.findViewById(R.id.rating_view);
        if (ratingView!=null) ratingView.removeAllViews();
        LinearLayout commentsView = (LinearLayout) ratingArea.findViewById(R.id.comments_view);
        if (commentsView!=null) commentsView.removeAllViews();


        TextView overlayLabel = new TextView(this);

        LinearLayout.LayoutParams overlayLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        overlayLabelParams.gravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;

        overlayLabel.setLayoutParams(overlayLabelParams);
        overlayLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        overlayLabel.setSingleLine(true);
        overlayLabel.setMaxLines(1);

        overlayLabel.setTag("ratingDescriptionLabel");

	      // DecimalFormat uses the default locale, so where the separator is a comma, 4.0 formats
	      // as "4,0" and the trailing ",0" is removed to show "4"; with a dot separator, "4.0"
	      // stays.
	      DecimalFormat df = new DecimalFormat("0.0");
        // The count is parsed as a float and truncated, so "12.0" and 12 both give 12; a missing
        // count gives 0.
        int count = rating_map.containsKey("count") && rating_map.get("count") != null ? (int) Float.parseFloat(rating_map.get("count").toString()) : 0;

        double average = rating_map.containsKey("average") && rating_map.get("average") != null ? Double.parseDouble(rating_map.get("average").toString()) : 0.0;

        String averageString = "" + df.format(average);
        if (averageString.endsWith(",0")) averageString = averageString.replace(",0","");

        overlayLabel.setText(getResources().getString(R.string.rating) + " " + averageString + "/" + count) ;


        float densty = getResources().getDisplayMetrics().density;

        // Default symbol width and height in dp when the build parameters give none.
        int control_default_font_size = 20;


        // font name: FontAwesome
        Typeface symbols_font = rating_control_build_params.containsKey("rating_symbol_font") && rating_control_build_params.get("rating_symbol_font") != null ?
                                FontManager.getInstance(this).getFont(rating_control_build_params.get("rating_symbol_font").toString()) : null;

        // string value, like: f005 (works on FontAwesome)
        String rating_symbol_full_glyph = rating_control_build_params.containsKey("rating_symbol_full_glyph") && rating_control_build_params.get("rating_symbol_full_glyph") != null?
                                          rating_control_build_params.get("rating_symbol_full_glyph").toString() : "";

      String rating_symbol_half_glyph = rating_control_build_params.containsKey("rating_symbol_half_glyph") && rating_control_build_params.get("rating_symbol_half_glyph") != null?
          rating_control_build_params.get("rating_symbol_half_glyph").toString() : "";

        String rating_symbol_empty_glyph = rating_control_build_params.containsKey("rating_symbol_empty_glyph") && rating_control_build_params.get("rating_symbol_empty_glyph") != null ?
                                           rating_control_build_params.get("rating_symbol_empty_glyph").toString() : "";

        // number of elements in the control: i.e. 5
        int rating_symbols_count = rating_control_build_params.containsKey("rating_symbols_count") && rating_control_build_params.get("rating_symbols_count") != null?
                                   (int)Float.parseFloat(rating_control_build_params.get("rating_symbols_count").toString()) : 5;


        // spacing between controls in dp
      int rating_symbol_spacing = rating_control_build_params.containsKey("rating_symbol_spacing") && rating_control_build_params.get("rating_symbol_spacing") != null?
      (int)Float.parseFloat(rating_control_build_params.get("rating_symbol_spacing").toString()) : 0;


        int rating_symbol_width = rating_control_build_params.containsKey("rating_symbol_width") && rating_control_build_params.get("rating_symbol_width") != null?
                                   (int)Float.parseFloat(rating_control_build_params.get("rating_symbol_width").toString()) : control_default_font_size;

      int rating_symbol_height = rating_control_build_params.containsKey("rating_symbol_height") && rating_control_build_params.get("rating_symbol_height") != null?
          (int)Float.parseFloat(rating_control_build_params.get("rating_symbol_height").toString()) : control_default_font_size;



        LinearLayout overlayControl = new LinearLayout(this);
        LinearLayout.LayoutParams overlayControlParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        overlayControlParams.gravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;
        overlayControl.setLayoutParams(overlayControlParams);
        overlayControl.setOrientation(LinearLayout.HORIZONTAL);
        overlayControl.setTag("ratingControl");

        TextView[] overlayTextViews = new TextView[rating_symbols_count];
        for(int i =0; i < rating_symbols_count; i++) {
          overlayTextViews[i] = new TextView(this);
            // Each symbol's size and right margin are dp values scaled by density; for example a
            // width of 20 at density 2 gives 40 px.
            LinearLayout.LayoutParams layoutItemParams = new LinearLayout.LayoutParams((int) (rating_symbol_width *densty), (int) (rating_symbol_height *densty));
            layoutItemParams.gravity=Gravity.CENTER;
            layoutItemParams.rightMargin= ((int) (rating_symbol_spacing *densty));

            overlayTextViews[i].setLayoutParams(layoutItemParams);
            overlayTextViews[i].setGravity(Gravity.CENTER);
            overlayTextViews[i].setSingleLine(true);
            overlayTextViews[i].setMaxLines(1);
            overlayTextViews[i].setTypeface(symbols_font);
            overlayControl.addView(overlayTextViews[i]);
        }


        // The label goes above the symbols when "rating_message_view_on_top" is above zero;
        // otherwise the symbols come first.
        if (rating_control_build_params.containsKey("rating_message_view_on_top") && Float.parseFloat(rating_control_build_params.get("rating_message_view_on_top").toString()) > 0 ) {

            ratingView.addView(overlayLabel);
            ratingView.addView(overlayControl);

        } else { // default bottom

            ratingView.addView(overlayControl);
            ratingView.addView(overlayLabel);
        }


      // Example: an average of 3.7 gives 3 full symbols, (int)7.4 − 6 = 1 half symbol and 1 empty
      // symbol out of 5; an average of 3.4 gives (int)6.8 − 6 = 0 halves, so 3 full and 2 empty.
      int full_count = (int)(average / 1.0f);
      int half_count = (int)(average / 0.5f) - full_count*2;

      // full symbols first, then at most one half symbol, then empty ones
      for(int j =0; j < rating_symbols_count; j++) {
        if (j < full_count) {

          overlayTextViews[j].setText(rating_symbol_full_glyph);
        } else if (j < full_count + half_count) {
          overlayTextViews[j].setText(rating_symbol_half_glyph);

        } else {
          overlayTextViews[j].setText(rating_symbol_empty_glyph);
        }
      }





    // Styles are matched by the tags set on the views: "#" styles the whole rating area, and each
    // other key styles its tagged view.
    if (rating_widget_styles.containsKey("#")) {
      MIAStyler.bindStyle(this, ratingArea, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap)rating_widget_styles.get("#"))));
    }
    if (rating_widget_styles.containsKey("ratingDescriptionLabel")) {
      MIAStyler.bindStyle(this, overlayLabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap)rating_widget_styles.get("ratingDescriptionLabel"))));
    }
    if (rating_widget_styles.containsKey("ratingControl")) {
      LinkedTreeMap ratingControlStyle = (LinkedTreeMap)rating_widget_styles.get("ratingControl");


        // The ratingControl style is applied to every symbol view separately.
        for(int i =0; i < rating_symbols_count; i++) {
          MIAStyler.bindStyle(this, overlayTextViews[i], JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(ratingControlStyle)));
        }

    }
    // The leave-rating container style must include "background-color" and "border-radius"; they
    // give a rounded background with 4 dp padding.
    if (rating_widget_styles.containsKey("leaveRatingContainer")) {
        LinkedTreeMap leaveRatingStyle = (LinkedTreeMap)rating_widget_styles.get("leaveRatingContainer");

        int bg_color = ColorParser.parseColor(leaveRatingStyle.get("background-color").toString());


        float radius = Float.parseFloat(leaveRatingStyle.get("border-radius").toString());

        commentsView.setBackgroundDrawable(Utils.getCustomDrawable(this, bg_color, bg_color, bg_color, 0, radius, 0));
        int p = ((int)(4.0f*densty));
        commentsView.setPadding( p , p, p , p  );

    }

    TextView reviewsCountLabel = new TextView(this);

    LinearLayout.LayoutParams reviewsCountLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    reviewsCountLabelParams.gravity=Gravity.CENTER;
    reviewsCountLabel.setLayoutParams(reviewsCountLabelParams);
    reviewsCountLabel.setGravity(Gravity.CENTER);
    reviewsCountLabel.setSingleLine(true);
    reviewsCountLabel.setMaxLines(1);

    reviewsCountLabel.setTag("reviewsCountLabel");
    // Shows the count followed by the localised label, for example "12 " plus the rating_count
    // string.
    reviewsCountLabel.setText(count + " " + getResources().getString(R.string.rating_count)) ;




    TextView leaveRatingCTALabel = new TextView(this);

    LinearLayout.LayoutParams leaveRatingCTALabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    leaveRatingCTALabelParams.gravity=Gravity.CENTER;
    leaveRatingCTALabel.setLayoutParams(leaveRatingCTALabelParams);
    leaveRatingCTALabel.setGravity(Gravity.CENTER);
    leaveRatingCTALabel.setSingleLine(true);
    leaveRatingCTALabel.setMaxLines(1);
    leaveRatingCTALabel.setTag("leaveRatingCTALabel");
    leaveRatingCTALabel.setText(getResources().getString(R.string.leave_your_own)) ;


        commentsView.addView(reviewsCountLabel);
        commentsView.addView(leaveRatingCTALabel);

    if (rating_widget_styles.containsKey("reviewsCountLabel")) {
      MIAStyler.bindStyle(this, reviewsCountLabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap)rating_widget_styles.get("reviewsCountLabel"))));
    }

      if (rating_widget_styles.containsKey("leaveRatingCTALabel")) {
          MIAStyler.bindStyle(this, leaveRatingCTALabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap)rating_widget_styles.get("leaveRatingCTALabel"))));
      }

        // Whether this user has rated comes from "user_has_rated" parsed as a number above zero; a
        // missing value counts as not rated.
        boolean usedHasRated = rating_map.containsKey("user_has_rated") && rating_map.get("user_has_rated") != null
                ? Float.parseFloat(rating_map.get("user_has_rated").toString()) > 0 : false;

        ratingView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : "+ rating_container_id);
        Logger.onChannel(Channel.DEBUG, "# user has rated ? "+ usedHasRated);
        try {
          // Users who already rated only see a dialog; signed-in users open the rating form
          // instance, and others go to login.
          if (usedHasRated) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EComProductDetailActivity.this);
            builder.setTitle(getResources().getString(R.string.rating_already_left));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
            builder.show();
          } else {

                if (MIAAuthenticationService.getInstance().session.hasToken()) {


                    // The form instance gets the content id, section and type as extras, plus a
                    // form URL carrying the user id, section, content id, session token, language
                    // code and the hide_review setting.
                    Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);

                    if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null)
                        intent.putExtra("content_id", rating_map.get("content_id").toString());
                    if (rating_map.containsKey("section") && rating_map.get("section") != null)
                        intent.putExtra("section_id", rating_map.get("section").toString());
                    if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null)
                        intent.putExtra("content_type", rating_map.get("content_type").toString());
                    intent.putExtra("isChild", true);
                    intent.putExtra("url", "https://ratings-host.example/html/ratings/form.php?userid="
                            + getResources().getString(R.string.user_id) + "&section=" + rating_map.get("section").toString() + "&contentid=" + rating_map.get("content_id").toString() + "&token="+MIAAuthenticationService.getInstance().session.getToken()+"&ccode="+ LocaleUtils.getInstance().getLocale(EComProductDetailActivity.this).getLanguage()+"&hide_review="+ IPConstants.getKeySafely("hide_review"));

                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);

                }
                else
                {
                    Intent intent = NavigationFactory.getInstance().getLoginIntent(EComProductDetailActivity.this);
                    intent.putExtra("isChild", true);
                    startActivity(intent);
                }

          }
        } catch (Exception e) {
          // Any failure, such as a missing section or content_id while building the URL, shows a
          // generic error dialog instead of crashing.
          e.printStackTrace();
          AlertDialog.Builder builder = new AlertDialog.Builder(EComProductDetailActivity.this);
          builder.setTitle(getResources().getString(R.string.std_error_title));
          builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.show();
        }
      }
    });


      // Opens the ratings list instance; note its extras use "section" and "contenttype", while
      // the rating form uses "section_id" and "content_type".
      commentsView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);
        try {
          Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(),rating_listings_container_id);

          if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null)
            intent.putExtra("content_id", rating_map.get("content_id").toString());
          if (rating_map.containsKey("section") && rating_map.get("section") != null)
            intent.putExtra("section", rating_map.get("section").toString());
          if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null)
            intent.putExtra("contenttype", rating_map.get("content_type").toString());
          intent.putExtra("userid", getResources().getString(R.string.user_id));
          intent.putExtra("isChild", true);
          intent.putExtra("url", "http://ratings-host.example/html/ratings/list.php?userid=" + getResources().getString(R.string.user_id) + "&section=" +rating_map.get("section").toString() + "&userid=" + getResources().getString(R.string.user_id) + "&contentid=" +rating_map.get("content_id").toString() + "&ccode="+ LocaleUtils.getInstance().getLocale(EComProductDetailActivity.this).getLanguage()+"&hide_review="+ IPConstants.getKeySafely("hide_review"));

          NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);

        } catch (Exception e) {
          e.printStackTrace();
          AlertDialog.Builder builder = new AlertDialog.Builder(EComProductDetailActivity.this);
          builder.setTitle(getResources().getString(R.string.std_error_title));
          builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.show();
        }
      }
    });
      }
      else
      {

        // With no usable rating data or styles, the rating area is removed from the layout.
        if (ratingArea!=null) {
          ratingArea.setVisibility(View.GONE);
        }
      }



        // Pages opened from favorites with "fromFavorites" set to "YES" never show the rating
        // area.
        if (Utils.hasBundleValue(this.getIntent(),"fromFavorites")&&Utils.getBundleValue(this.getIntent(),"fromFavorites")!=null&&
                Utils.getBundleValue(this.getIntent(),"fromFavorites").toString().equalsIgnoreCase("YES"))
        {
            ratingArea.setVisibility(View.GONE);
        }
        
    }

  /**
   * Re-fetches the product with the same request URL as productDetailTask and redraws only the
   * rating widget from the first data row.
   */
  class RatingTask extends android.os.AsyncTask<Void,Void,Void>
  {
    private MultiProductObject data;

    @Override
    protected Void doInBackground(Void ...args)
    {
      data = null;
      // Needs a network connection and an existing productDetailTask to rebuild the URL; otherwise
      // data stays null and nothing is redrawn.
      if (haveNetConnection() && productDetailTask != null)
      {
        String url = productDetailTask.setupRequest();
        String jsonString = query(url);
        data =parseJSONWithMultiProducts(jsonString);

      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      if (data!=null) {
        try {
          ConcurrentHashMap<String, String> detailMap =
              data.getDataArray().get(0);
          // Replaces the shared rating string before updateRatingView parses it again.
          rating = detailMap.get("rating");
          updateRatingView();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    }

    /**
     * Plain HTTP GET with a 5-second connection timeout, returning the UTF-8 body or an empty
     * string on any failure.
     */
    private String query(String url)
    {
      String response = "";
      HttpClient httpClient = new DefaultHttpClient();
      HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
      HttpGet httpGet = new HttpGet(url);

      try {
        HttpResponse httpResponse = httpClient.execute(httpGet);
        if (httpResponse!=null) {
          HttpEntity entity = httpResponse.getEntity();

          if (entity != null) {
            response = EntityUtils.toString(entity, "UTF-8");
          }
        }
      } catch (Exception e)
      {
        // on failure an empty response is returned
      } finally {
        // The connection manager is shut down in every case, since each call creates its own
        // client.
        httpClient.getConnectionManager().shutdown();
      }
      return response;
    }
  }


}
