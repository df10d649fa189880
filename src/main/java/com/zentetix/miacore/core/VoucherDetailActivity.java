/*
 * Shows one purchased voucher: a QR code of its vcode, the product image, title, price and
 * quantity, plus two share buttons. onCreate turns the launch bundle into the JSON map
 * contextValues and lifts the entries of any nested "params", "itemMap" or "product" value to its
 * top level. With "itemMap" present it renders at once through onCreateContentView; with only
 * "vcode" it starts VoucherDetailTask, which fetches the voucher over REST (or reads the local
 * database when offline), flattens it with parseDetailJSON into detailMap and calls
 * onCreateContentView on the UI thread. onCreateContentView merges detailMap into contextValues
 * and styles every view from IPConstants.app_settings, so both the task and the renderer depend on
 * contextValues, vcode, status and tokenId being set first.
 */
package com.zentetix.miacore.core;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited state from ZenteTixActivity: detailMap, productMap, offlineBody,
 * mScrollView, mAsset, sharePanel, adMap and the database helper are read or replaced here but
 * declared above this class.
 */
public final class VoucherDetailActivity extends ZenteTixActivity {

    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    private VoucherDetailTask voucherDetailTask;
    /**
     * Bundle values, then flattened compound params, then detailMap entries, each step overwriting
     * keys of the same name; read by both onCreateContentView and setupRequest.
     */
    private JSONObject contextValues;

    protected RelativeLayout item_descr_layout;
    protected CircularImageView ivItem;
    protected TextView tvItemTitle;
    protected TextView tvPrice;
    protected TextView tvQuntity;
    protected TextView tvShareWith;
    protected LinearLayout tv_container;
    protected TextView tvCode;
    protected ImageView qrCodeImage;

    protected RelativeLayout content_container;
    protected RelativeLayout share_btns_container;

    // FB + MSGSHARE
    private TextView btnFacebook;
    private TextView btnMsgShare;

    /**
     * Passed to QRCodeEncoder as the size of the QR bitmap.
     */
    private int dimension = 360;
    private int layout_2 = R.layout.vcode_qr_encode_layout;
    private int resId = R.id.view_container;

    /**
     * These four start as "" and are filled from contextValues in onCreate; an empty status is
     * sent as "0" by setupRequest.
     */
    private String voucherUid = "";
    private String tokenId = "";
    private String status = "";
    private String vcode = "";

    /**
     * Set only on the itemMap path; it makes the price come from the ready "symboled_currency"
     * value instead of being formatted from "currency" and "value".
     */
    private boolean isFromIntent = false;
    protected TextView tvItemUniqueid;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate so the flag is already in the intent when the base class and
        // getBundleValues read it.
        if (NavigationHelper.isTabBarNavigation()) Utils.copyBundleValue("isChild", true, getIntent());
        super.onCreate(savedInstanceState);
        contextValues = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(VoucherDetailActivity.this));
        // Order matters: each call overwrites top-level keys, so "product" entries beat "itemMap"
        // entries, which beat "params". If "params" itself holds an "itemMap" key, the next call
        // flattens that one too. The compound keys stay in the map after flattening.
        extractCompoundParam(contextValues, "params");
        extractCompoundParam(contextValues, "itemMap");
        extractCompoundParam(contextValues, "product");
        detailView = setContentView(layout_2, resId);
        setScrollView();

        // findViews returns false when any lookup throws, and then only the progress dialog is
        // hidden and nothing is rendered or fetched.
        if (findViews()) {

            // tokenId starts empty, so whenever the session has a token it is used for the request
            // URL.
            if (MIAAuthenticationService.getInstance().session.hasToken() && Utils.isEmpty(tokenId))
                tokenId = MIAAuthenticationService.getInstance().session.getToken();

            if (offlineBody == null)
                offlineBody = (ErrorView) findViewById(R.id.eView);

            if (contextValues.has("vcode"))
                vcode = contextValues.optString("vcode");

            if (contextValues.has("uniqueid"))
                voucherUid = contextValues.optString("uniqueid");

            if (contextValues.has("status"))
                status = contextValues.optString("status");

            // itemMap wins over vcode: when both are present no network or database lookup
            // happens.
            if (contextValues.has("itemMap")) {
                isFromIntent = true;
                onCreateContentView();
            } else if (contextValues.has("vcode")) {
                showProgressDialog();
                // The scroll view stays hidden until the task's UI-thread runnable has rendered
                // the content and makes it visible again.
                mScrollView.setVisibility(View.GONE);
                voucherDetailTask = new VoucherDetailTask(true);
                // setupRequest is evaluated first, so the URL uses the status and tokenId set just
                // above.
                voucherDetailTask.run(voucherDetailTask.setupRequest());
            }
        } else {
            hideProgressDialog();
        }

        if (findViewById(R.id.view_container) != null)
            findViewById(R.id.view_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));

    }

    /**
     * Copies the entries of a JSON string or object stored under key into the top level of object,
     * replacing keys of the same name. Nothing happens when the key is absent or holds another value.
     */
    private void extractCompoundParam(JSONObject object, String key) {
        if (object != null) {
            if (object.has(key)) {

                JSONObject itemMapJSON = null;

                Object itemMap = object.opt(key);
                if (itemMap instanceof String) {
                    // A string value is parsed as JSON into a HashMap and converted back to a
                    // JSONObject; any other type leaves itemMapJSON null and nothing is copied.
                    itemMapJSON = JSONUtils.HashMapToJSONObject((HashMap) JSONParser.getInstance().parse(itemMap.toString(), HashMap.class));
                } else if (itemMap instanceof JSONObject) {
                    itemMapJSON = (JSONObject) itemMap;
                }

                // if the value was a JSON string, copy its entries into the object itself
                if (itemMapJSON != null) {
                    // Both the parsed string and a value that was already a JSONObject reach this
                    // loop.
                    Iterator keysIterator = itemMapJSON.keys();
                    while (keysIterator.hasNext()) {

                        String keyValue = (String) keysIterator.next();

                        Object value = itemMapJSON.opt(keyValue);
                        try {
                            // put replaces an existing key silently; a JSONException here only
                            // skips that one entry.
                            object.put(keyValue, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreateContentView() {
        // detailMap holds only string values, so every merged entry is a string; these entries
        // overwrite the bundle values of the same name, letting fetched data win.
        JSONObject childJSON = JSONUtils.HashMapToJSONObject(HashMapUtils.concurrentHashMapToHashMap_StringValued(this.detailMap));

        if (childJSON != null) {

            Iterator iterator = childJSON.keys();
            while (iterator != null && iterator.hasNext()) {
                String keyValue = (String) iterator.next();
                Object value = childJSON.opt(keyValue);
                try {
                    contextValues.put(keyValue, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // optString yields "" for a missing key, so none of these locals is null.
        String address = contextValues.optString("address");
        String alias = contextValues.optString("alias");
        String category = contextValues.optString("category");
        String category_id = contextValues.optString("category_id");
        String category_info = contextValues.optString("category_info");
        String city = contextValues.optString("city");
        String color = contextValues.optString("color");
        String cover_gallery = contextValues.optString("cover_gallery");
        String default_location = contextValues.optString("default_location");
        String gallerypreview = contextValues.optString("gallerypreview");
        String icon = contextValues.optString("icon");
        String email1 = contextValues.optString("email1");
        String email2 = contextValues.optString("email2");
        String image = contextValues.optString("image");
        String image_height = contextValues.optString("image_height");
        String image_width = contextValues.optString("image_width");
        String last_update = contextValues.optString("last_update");
        String lat = contextValues.optString("lat");
        String lng = contextValues.optString("lng");
        String name = contextValues.optString("name");
        String title = contextValues.optString("title");
        String phone1 = contextValues.optString("phone1");
        String phone2 = contextValues.optString("phone2");
        String phone3 = contextValues.optString("phone3");
        String rating = contextValues.optString("rating");
        String social_feed = contextValues.optString("social_feed");
        String suggestions = contextValues.optString("suggestions");
        String text = contextValues.optString("text");
        String uniqueid = contextValues.optString("uniqueid");
        String zip = contextValues.optString("zip");

        String link_name_1 = contextValues.optString("link_name_1");
        String link_name_2 = contextValues.optString("link_name_2");
        String link_url_1 = contextValues.optString("link_url_1");
        String link_url_2 = contextValues.optString("link_url_2");
        String app_link_android = contextValues.optString("app_link_android");
        String url = contextValues.optString("url");
        String website = contextValues.optString("website");

        // Only the links pass through Utils.urlBuilder; name, title and image are used as read.
        link_url_1 = Utils.urlBuilder(link_url_1);
        link_url_2 = Utils.urlBuilder(link_url_2);
        website = Utils.urlBuilder(website);
        url = Utils.urlBuilder(url);

        int navIconsColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

        // The title goes into the navbar text when the logo setting is missing or equals "NO" in
        // any letter case.
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") ||
                (IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0)) {
            // Apply the title to the custom navbar
            ableNavText(title, navIconsColor);
        }

        // All content rendering, and the final hideProgressDialog, happen only when there is a
        // vcode, the QR view exists, detailMap is set and contextValues is not empty.
        if (!Utils.isEmpty(vcode) && qrCodeImage != null && (detailMap != null) && contextValues.length() != 0) {

            Bitmap bitmap = null;
            try {
                // A failed encode is only logged; the QR view stays blank and the rest of the
                // screen still renders.
                bitmap = QRCodeEncoder.encodeVCodeAsBitmap(vcode, dimension, "QR_CODE");
                if (bitmap != null)
                    qrCodeImage.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            content_container.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_top_bg_color")));
            tvCode.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_code_title_font_color")));
            // Re-read after the merge so a uniqueid from detailMap replaces the one taken from the
            // bundle in onCreate.
            voucherUid = contextValues.optString("uniqueid");

            if (tvItemUniqueid != null) {
                if (Utils.isNotEmpty(voucherUid)) {
                    tvItemUniqueid.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_color")));
                    tvItemUniqueid.setText(voucherUid.toUpperCase());
                    tvItemUniqueid.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_size")));
                    if (IPConstants.app_settings.containsKey("app_std_voucher_detail_value_code_title_font_name")
                            && Utils.isNotEmpty(IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_name"))) {
                        // The font is loaded from the assets folder "fonts/" plus the configured
                        // file name.
                        Typeface tf = Typeface.createFromAsset(mAsset, "fonts/" + IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_name"));
                        tvItemUniqueid.setTypeface(tf);
                    }
                } else {
                    tvItemUniqueid.setVisibility(View.GONE);
                }
            }

            item_descr_layout.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_product_box_color")));

            ivItem.setBorderWidth(4);
            ivItem.setBorderColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_image_product_border_color")));
            // "product.image" is looked up as a literal key containing a dot, not as a nested
            // path. When it is empty, the plain "image" of the voucher (detailMap merged in) is used.
            String product_image = contextValues.optString("product.image");
            String image_url = "";
            // The three tests all amount to "empty"; then the voucher's own "image" is used
            // instead.
            if (product_image == null || product_image.length() == 0 || product_image.equalsIgnoreCase(""))
                image_url = contextValues.optString("image");
            else
                image_url = product_image;

            // The bare image name becomes a sized CDN URL; an empty name gives "".
            image_url = getItemImageUrl(image_url, voucherUid);
            ivItem.loadImage(image_url);
            tvItemTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_title_font_color")));
            // Same fallback as the image: the literal "product.title" key first, then "title".
            String product_title = contextValues.optString("product.title");
            String item_title = "";
            if (product_title == null || product_title.length() == 0 || product_title.equalsIgnoreCase(""))
                item_title = contextValues.optString("title");
            else
                item_title = product_title;

            tvItemTitle.setText(item_title);
            tvItemTitle.setTextSize(Float.parseFloat(IPConstants.app_settings.get("app_std_voucher_detail_title_font_size")));

            String symboled_currency = "";
            if (isFromIntent) symboled_currency = contextValues.optString("symboled_currency");
            else {
                String currency = contextValues.optString("currency");
                String value = contextValues.optString("value");
                symboled_currency = Utils.getFormattedCurrencyByCode(mContext, currency, value).get("symboled_currency");
            }
            Float price_font_size = Float.valueOf(IPConstants.getKeySafely("app_std_voucher_detail_price_font_size"));
            int priceColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_price_font_color"));
            tvPrice.setTextColor(priceColor);
            String price_text = getString(R.string.item_price);
            String new_price_text = "";
            // The placeholder is replaced as plain text, not through String.format: a template
            // such as "Price: %1$s" with "€5" becomes "Price: €5".
            new_price_text = price_text.replace("%1$s", symboled_currency);
            tvPrice.setText(new_price_text);
            tvPrice.setTextSize(price_font_size);

            String quantity = contextValues.optString("qty");

            // A missing quantity is shown as "1".
            if (quantity == null || quantity.length() == 0 || quantity.equalsIgnoreCase(""))
                quantity = "1";

            if (Utils.isNotEmpty(quantity)) {
                String quantity_text = getString(R.string.item_quantity);
                String new_quantity_text = quantity_text.replace("%1$s", quantity);
                tvQuntity.setTextColor(priceColor);
                tvQuntity.setText(new_quantity_text);
                tvQuntity.setTextSize(price_font_size);
            } else {
                tvQuntity.setVisibility(View.GONE);
            }

            // Filled here when still null, before the price and share typefaces are created from
            // it.
            if (mAsset == null) mAsset = getAssets();
            if (IPConstants.app_settings.containsKey("app_std_voucher_detail_price_font_name") && Utils.isNotEmpty(IPConstants.getKeySafely("app_std_voucher_detail_price_font_name"))) {
                Typeface tf = Typeface.createFromAsset(mAsset, "fonts/" + IPConstants.getKeySafely("app_std_voucher_detail_price_font_name"));
                tvPrice.setTypeface(tf);
                tvQuntity.setTypeface(tf);
            }

            share_btns_container.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_share_container_color")));
            tvShareWith.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_title_share_font_color")));

            // Any failure while styling the share label, such as a bad font file or size, is only
            // logged.
            try {


                if (IPConstants.app_settings.containsKey("purchaged_item_share_msg_font") && Utils.isNotEmpty(IPConstants.getKeySafely("purchaged_item_share_msg_font"))) {
                    Typeface tf = Typeface.createFromAsset(mAsset, "fonts/" + IPConstants.getKeySafely("purchaged_item_share_msg_font"));
                    tvShareWith.setTypeface(tf);
                }
                tvShareWith.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_voucher_detail_facebook_twitter_label_font_size")));

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Computed the same way as symboled_currency above, for the shared description.
            String symbol = "";
            if (isFromIntent) symbol = contextValues.optString("symboled_currency");
            else {
                String currency = contextValues.optString("currency");
                String value = contextValues.optString("value");
                symbol = Utils.getFormattedCurrencyByCode(mContext, currency, value).get("symboled_currency");
            }

            String qta = contextValues.optString("qty");
            String descr = null;
            descr = (Utils.isNotEmpty(symbol)) ? getString(R.string.item_price).replace("%1$s", symbol) : symbol;
            // Unlike the label, the raw "qty" is used with no default: symbol "€5" and empty qty
            // give the price line followed by a lone "\n".
            descr += "\n" + ((Utils.isNotEmpty(qta)) ? getString(R.string.item_quantity).replace("%1$s", qta) : qta);

            // Copies into effectively final locals so the anonymous click listeners below can
            // capture them.
            String finalLink_name_1 = link_name_1;
            String finalLink_name_2 = link_name_2;
            String finalLink_url_1 = link_url_1;
            String finalLink_url_2 = link_url_2;
            String finalApp_link_android = app_link_android;
            String finalUrl1 = url;
            String finalWebsite = website;
            String finalName = name;
            String finalTitle1 = title;
            String finalImage1 = image;
            String finalUniqueid1 = uniqueid;
            String finalDescr = descr;

            // Builds a share map from the captured values and hands it to a SharePanel that
            // dispatches without opening its own UI.
            btnFacebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // name and title come from optString, which returns "" rather than null for a
                    // missing key. So the title chain skips empty values.
                    String finalUrl = (finalUrl1 != null) ? finalUrl1 :
                            (finalLink_url_1 != null) ? finalLink_url_1 :
                                    (finalLink_url_2 != null) ? finalLink_url_2 :
                                            (finalWebsite != null) ? finalWebsite : finalApp_link_android;

                    String finalTitle = Utils.isNotEmpty(finalName) ? finalName :
                            Utils.isNotEmpty(finalTitle1) ? finalTitle1 :
                                    Utils.isNotEmpty(finalLink_name_1) ? finalLink_name_1 : finalLink_name_2;

                    final String finalImage = finalImage1;
                    final String finalUniqueid = finalUniqueid1;

                    // Keys read by SharePanel: Id, Url, Title, Description, Image and, when set,
                    // the inherited adMap.
                    HashMap<String, Object> mMap = new HashMap<String, Object>();
                    if (finalUniqueid != null)
                        mMap.put("Id", finalUniqueid);
                    if (finalUrl != null)
                        mMap.put("Url", finalUrl);
                    if (finalTitle != null)
                        mMap.put("Title", finalTitle);
                    if (finalDescr != null)
                        mMap.put("Description", finalDescr);
                    if (finalImage != null)
                        mMap.put("Image", finalImage);
                    if (adMap != null)
                        mMap.put("adMap", adMap);

                    mMap.put("sectionId", "news");
                    // uniqueid is the local read from contextValues, captured because it is
                    // effectively final.
                    mMap.put("contentId", uniqueid);

                    //push2fb
                    sharePanel = new SharePanel(VoucherDetailActivity.this);
                    sharePanel.setDispatchListener(new SharePanel.DispatchListener() {
                        @Override
                        public void onDispatchedSilently() {
                            sharePanel = null;
                        }
                    });
                    sharePanel.updateContents(mMap);
                    sharePanel.dispatchSilent(1);
                }
            });

            // Holds the same text as finalDescr, for the second listener.
            final String finalDescr1 = descr;
            // Builds the same share map as the Facebook button but opens the panel's own UI; this
            // listener never clears sharePanel.
            btnMsgShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final String finalUrl = (finalUrl1 != null) ? finalUrl1 :
                            (finalLink_url_1 != null) ? finalLink_url_1 :
                                    (finalLink_url_2 != null) ? finalLink_url_2 :
                                            (finalWebsite != null) ? finalWebsite : finalApp_link_android;

                    final String finalTitle = Utils.isNotEmpty(finalName) ? finalName :
                            Utils.isNotEmpty(finalTitle1) ? finalTitle1 :
                                    Utils.isNotEmpty(finalLink_name_1) ? finalLink_name_1 : finalLink_name_2;

                    final String finalImage = finalImage1;

                    final String finalUniqueid = finalUniqueid1;

                    HashMap<String, Object> mMap = new HashMap<String, Object>();
                    if (finalUniqueid != null)
                        mMap.put("Id", finalUniqueid);
                    if (finalUrl != null)
                        mMap.put("Url", finalUrl);
                    if (finalTitle != null)
                        mMap.put("Title", finalTitle);
                    if (finalDescr1 != null)
                        mMap.put("Description", finalDescr1);
                    if (finalImage != null)
                        mMap.put("Image", finalImage);
                    if (adMap != null)
                        mMap.put("adMap", adMap);

                    mMap.put("sectionId", "news");
                    mMap.put("contentId", uniqueid);

                    sharePanel = new SharePanel(VoucherDetailActivity.this);
                    sharePanel.updateContents(mMap);
                    sharePanel.open();
                }
            });

            // One configured color is used for both share button labels.
            int fontColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_facebook_twitter_label_font_color"));

            btnFacebook.setTextColor(fontColor);
            btnMsgShare.setTextColor(fontColor);

            // Reached only at the end of a full render, so the dialog shown before the fetch
            // closes here.
            hideProgressDialog();
        }
    }

    /**
     * Returns base_cdn + the user_id string + "/" + size + "/" + image, where size is the
     * configured size times screen density, rounded, in "WxHc" form: setting 80 with density 2.0
     * gives "160x160c". Empty image gives "".
     */
    private String getItemImageUrl(String image, String uniqueid) {
        if (Utils.isNotEmpty(image)) {
            String size = "";
            size = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("purchaged_item_rounded_image_size")) * density)) + "x"
                    + String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("purchaged_item_rounded_image_size")) * density)) + "c";

            return IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id)
                    + File.separator + size + File.separator + image;

        }

        return "";
    }

    /**
     * A missing view makes findViewById return null, which the casts accept; if a share button is
     * missing, setBackgroundDrawable throws, the exception is caught and false is returned.
     */
    private boolean findViews() {
        try {
            qrCodeImage = (ImageView) findViewById(R.id.vcodeQR);
            ivItem = (CircularImageView) findViewById(R.id.ivItem);
            tvCode = (TextView) findViewById(R.id.tvCode);
            tvItemUniqueid = (TextView) findViewById(R.id.tvItemUniqueid);
            tvItemTitle = (TextView) findViewById(R.id.tvItemTitle);
            tvPrice = (TextView) findViewById(R.id.tvPrice);
            tvQuntity = (TextView) findViewById(R.id.tvQuntity);
            tvShareWith = (TextView) findViewById(R.id.tvShareWith);
            content_container = (RelativeLayout) findViewById(R.id.content_container);
            item_descr_layout = (RelativeLayout) findViewById(R.id.item_descr_layout);
            share_btns_container = (RelativeLayout) findViewById(R.id.share_btns_container);
            tv_container = (LinearLayout) findViewById(R.id.tv_container);

            btnFacebook = (TextView) findViewById(R.id.btnFacebook);
            btnMsgShare = (TextView) findViewById(R.id.btnMsgShare);

            btnFacebook.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.facebook_button_background));
            btnMsgShare.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.msgshare_button_background));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Flattens one voucher response into a single map wrapped in a one-element list: entries of
     * price.data and of product are lifted to the top, every other key is stored as its string
     * form. For
     * {"uniqueid":"A","product":{"uniqueid":"B","title":"T"},"price":{"data":{"value":"5"}}} the
     * map is {uniqueid:A, product_uniqueid:B, title:T, value:5}. Any parse error calls
     * handleExceptions with "nonet" and returns null.
     */
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String object) {
        JSONObject jObj = null;
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cA = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

        try {

            jObj = new JSONObject(object);
            Iterator keysToCopyIterator = jObj.keys();
            ConcurrentHashMap<String, String> hM = new ConcurrentHashMap<String, String>();
            while (keysToCopyIterator.hasNext()) {

                String key = (String) keysToCopyIterator.next();
                // A "price" or "product" value that is not an object is dropped entirely, not
                // stored as a string.
                if (key.equalsIgnoreCase("price")) {
                    if (jObj.get(key) instanceof JSONObject) {
                        JSONObject object1 = jObj.getJSONObject(key);
                        Iterator keysIterator = object1.keys();
                        while (keysIterator.hasNext()) {

                            String key2 = (String) keysIterator.next();
                            if (key2.equalsIgnoreCase("data")) {
                                // A "data" entry that is not an object throws, which fails the
                                // whole parse.
                                JSONObject object2 = object1.getJSONObject(key2);
                                Iterator keysIterator2 = object2.keys();
                                while (keysIterator2.hasNext()) {
                                    String key3 = (String) keysIterator2.next();
                                    hM.put(key3, object2.optString(key3));
                                }
                            }
                        }
                    }
                } else if (key.equalsIgnoreCase("product")) {
                    if (jObj.get(key) instanceof JSONObject) {
                        JSONObject object1 = jObj.getJSONObject(key);

                        Iterator keysIterator = object1.keys();
                        while (keysIterator.hasNext()) {

                            String key2 = (String) keysIterator.next();
                            // Renamed so the product's id doesn't overwrite the voucher's own
                            // "uniqueid"; other product keys do overwrite same-named voucher keys
                            // when read later.
                            if (key2.equalsIgnoreCase("uniqueid"))
                                hM.put("product_uniqueid", object1.optString(key2));
                            else
                                hM.put(key2, object1.optString(key2));
                        }
                    }
                } else {
                    hM.put(key, jObj.optString(key));
                }
            }
            cA.add(hM);

            return cA;

        } catch (Exception e) {
            e.printStackTrace();
            handleExceptions(offlineBody, loadingDialog, "nonet");
            return null;
        }
    }

    /**
     * Builds the request URL, loads the voucher online or from the local table, stores the first
     * result in detailMap and renders it on the UI thread.
     */
    private class VoucherDetailTask extends AsyncTask {

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

        }


        VoucherDetailTask(boolean to_offline) {
            // The boolean argument of this constructor is not passed on; the base class always
            // gets false.
            super(VoucherDetailActivity.this.getActivity(), false);
        }

        @Override
        public String setupRequest() {
            if (contextValues.has("status"))
                status = contextValues.optString("status");

            // An empty status is replaced by "0" both in the URL and in the field, which the
            // offline lookup also uses.
            if (Utils.isEmpty(status))
                status = "0";

            return getBaseUrl("getuservouchers") + "&vcode=" + Uri.encode(vcode) + "&status=" + status + "&token=" + tokenId;
        }

        @Override
        protected Void doInBackground(String... uris) {
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + uris[0]);

            String data = "";
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> editResult = null;

            try {

                // haveNet is inherited and picks the REST path or the local database path.
                if (haveNet) {
                    data = queryRESTurl(VoucherDetailActivity.this.getActivity(), uris[0], offlineBody, loadingDialog);
                    // If the response can't be parsed, parseDetailJSON already reports "nonet" and
                    // returns null, and the check below then reports "nodata" as well.
                    editResult = parseDetailJSON(data);
                    // Both maps are reset before the result is checked, so a failed fetch leaves
                    // detailMap empty rather than holding an earlier voucher.
                    detailMap = new ConcurrentHashMap<String, String>();
                    productMap = new ConcurrentHashMap<String, String>();

                    if ((editResult != null) && editResult.size() > 0) {
                        detailMap = editResult.get(0);

                        // Views may only be touched on the UI thread, so rendering and revealing
                        // the scroll view are posted there.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                onCreateContentView();
                                mScrollView.setVisibility(View.VISIBLE);
                            }
                        });

                        // Caches the fetched rows in app_user_vouchers for the offline path; this
                        // runs right after posting the render, not after it completes.
                        mDatabaseHelper.createOrUpdate(editResult, null, "app_user_vouchers", "yes");

                    } else {
                        handleExceptions(offlineBody, loadingDialog, "nodata");
                    }
                } else {

                    //offline db query
                    Log("VCODE ID" + vcode);
                    Cursor cursor = null;

                    if (Utils.isNotEmpty(vcode)) {


                        // Looks the voucher up by the same status and vcode that the online
                        // request would send.
                        cursor = mDatabaseHelper.getVoucherDetails(status, vcode);
                        // convert cursor's data in CopyOnWriteArrayList<ConcurrentHashMap<String, String>>
                        if (cursor.getCount() > 0) {
                            // The cursor is moved to its first row before converter turns it into
                            // the list of maps.
                            cursor.moveToFirst();
                            editResult = converter(cursor);
                            if ((editResult != null) && editResult.size() > 0) {
                                detailMap = new ConcurrentHashMap<String, String>();
                                productMap = new ConcurrentHashMap<String, String>();
                                detailMap = editResult.get(0);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        onCreateContentView();
                                        mScrollView.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else
                                handleExceptions(offlineBody, loadingDialog, "nodata");
                        } else {
                            handleExceptions(offlineBody, loadingDialog, "nodata");
                        }
                    } else
                        handleExceptions(offlineBody, loadingDialog, "nodata");

                    // Reached on every offline outcome that doesn't throw, including a null cursor
                    // when vcode is empty.
                    Utils.manageCursor(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception on either path ends in a "nodata" report and no render.
                handleExceptions(offlineBody, loadingDialog, "nodata");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidValue) {
            super.onPostExecute(voidValue);
        }
    }

    @Override
    public void onDestroy() {
        if (voucherDetailTask != null)
            voucherDetailTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


}
