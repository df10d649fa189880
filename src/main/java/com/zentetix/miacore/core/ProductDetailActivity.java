/*
 * Shows the detail page of one product. onCreate reads the product id from the launching intent
 * and starts ProductDetailTask. When online the task loads the record from the server; when
 * offline it reads it from the local database. It stores the first row in the shared detailMap and
 * posts onCreateContentView to the UI thread. onCreateContentView styles and fills the layout from
 * detailMap and the app settings, wires the share, favourite, web and comment actions, builds the
 * image gallery from the related-images cursor and shows a discounted price when the intent
 * carries original price data. A progress dialog and a hidden scroll view cover the load until
 * either onCreateContentView or the task's onPostExecute reveals the content.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes inherited ZenteTixActivity state: detailMap, productMap, mDatabaseHelper,
 * mScrollView, widthDevice, density, comments and mGalleryImages. Both the task and
 * onCreateContentView share this state.
 */
public class ProductDetailActivity extends ZenteTixActivity {

    /**
     * Starts empty, so when the intent has neither "id" nor "uniqueid" the non-empty check in
     * onCreate fails and no load starts. It is also the content id handed to the comments view and
     * the comments screen.
     */
    private String uniqueID = "";

    /**
     * Kept so onDestroy can cancel the load that onCreate started.
     */
    private ProductDetailTask productDetailTask;
    /**
     * Set only when a product has no related images but has an image name. A new download cancels
     * the previous one before replacing this field.
     */
    private DownloadImagesTask downloadImagesTask;
    private UserCommentsView comments_view;
    /**
     * Assigned only in the gallery branch for products without related images.
     */
    private LinearLayout imagepbar_container;

    @Override
    protected void onDestroy() {
        // Either task may still be null, because onCreate skips the load for an empty id and the
        // download only starts in one gallery branch. Both are cancelled before super.onDestroy
        // runs.
        if (productDetailTask != null)
            productDetailTask.cancel(true);
        if (downloadImagesTask != null) {
            downloadImagesTask.cancel(true);
        }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        detailView = setContentView(R.layout.products_details_view_layout2, R.id.product_main_scroll_container);
        setScrollView();

        // check if the uniqueid passed to the activity
        if (getIntent().hasExtra("id")) {
            uniqueID = getIntent().getStringExtra("id");
        }

        // Read after "id", so when an intent carries both extras this value wins.
        if (getIntent().hasExtra("uniqueid")) {
            uniqueID = getIntent().getStringExtra("uniqueid");
        }

        // With an empty id no progress dialog is shown and the scroll view is never hidden, so the
        // bare layout appears.
        if (Utils.isNotEmpty(uniqueID)) {
            showProgressDialog();
            // The content stays hidden until onCreateContentView or the task's end shows it.
            mScrollView.setVisibility(View.GONE);

            productDetailTask = new ProductDetailTask(uniqueID, true);
            // setupRequest builds the request URL from the id given to the constructor, and run
            // starts the load with that URL.
            productDetailTask.run(productDetailTask.setupRequest());

        }

        // The container background comes from a settings colour and is applied only when the
        // inflated layout actually contains that view.
        if (this.findViewById(R.id.product_main_scroll_container) != null)
            this.findViewById(R.id.product_main_scroll_container).setBackgroundColor(
                    ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
    }//onCreate

    /**
     * Runs on the UI thread once detailMap holds the loaded row. Every value below comes from that
     * map. A key that is absent gives a null local.
     */
    @Override
    public void onCreateContentView() {

        String address = detailMap.get("address");
        String alias = detailMap.get("alias");
        String category = detailMap.get("category");
        String category_id = detailMap.get("category_id");
        String category_info = detailMap.get("category_info");
        String city = detailMap.get("city");
        String color = detailMap.get("color");
        String cover_gallery = detailMap.get("cover_gallery");
        String default_location = detailMap.get("default_location");
        String gallerypreview = detailMap.get("gallerypreview");
        String icon = detailMap.get("icon");
        String email1 = detailMap.get("email1");
        String email2 = detailMap.get("email2");
        String image = detailMap.get("image");
        String image_height = detailMap.get("image_height");
        String image_width = detailMap.get("image_width");
        String last_update = detailMap.get("last_update");
        String lat = detailMap.get("lat");
        String lng = detailMap.get("lng");
        String name = detailMap.get("name");
        String title = detailMap.get("title");
        String phone1 = detailMap.get("phone1");
        String phone2 = detailMap.get("phone2");
        String phone3 = detailMap.get("phone3");
        String rating = detailMap.get("rating");
        String social_feed = detailMap.get("social_feed");
        String suggestions = detailMap.get("suggestions");
        String text = detailMap.get("text");
        String uniqueid = detailMap.get("uniqueid");
        String zip = detailMap.get("zip");
        String link_name_1 = detailMap.get("link_name_1");
        String link_name_2 = detailMap.get("link_name_2");
        // Only the link URLs, url and website pass through Utils.urlBuilder; names and other
        // fields are used raw. The web button below tests the raw "url" value, not the built one.
        String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
        String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
        String app_link_android = detailMap.get("app_link_android");
        String url = Utils.urlBuilder(detailMap.get("url"));
        String website = Utils.urlBuilder(detailMap.get("website"));

        // Writes these six values into the intent extras. The favourite button later serialises
        // all intent extras through Utils.getBundleValues, so they become part of the stored
        // favourite record.
        Utils.copyBundleValue("lat", lat, getIntent());
        Utils.copyBundleValue("lng", lng, getIntent());
        Utils.copyBundleValue("name", name, getIntent());
        Utils.copyBundleValue("title", title, getIntent());
        Utils.copyBundleValue("image", image, getIntent());
        Utils.copyBundleValue("address", address, getIntent());

        final int navIcons_color = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

        // The title goes into the nav bar when the logo flag is missing or equals "NO" in any
        // case. Any other value leaves the bar untouched here.
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo")
                || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0)
            ableNavText(title, navIcons_color);

        Cursor images = null;
        try {
            // parseInt throws on a radius that is not an integer. The catch at the end of this
            // block then skips all remaining layout work, but the dialog is still hidden and the
            // content still shown afterwards.
            int boxBorderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
            // Defaults are an opaque border 2 px wide and a 10 px side margin. The alpha is
            // overwritten a few lines below from the border colour setting.
            int boxBorderAlpha = 255;
            int boxBorderSizePx = 2;
            int box_paddingLeft = 10;

            // A full-width box drops the side margins, the corner radius and the border. For
            // example, radius setting "8" with full width "yes" ends as radius 0, border 0 and
            // margin 0.
            if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
                box_paddingLeft = 0;
                boxBorderRadius = 0;
                boxBorderSizePx = 0;
            }

            // In each colour setting below, the word "clear" in any case maps to
            // Color.TRANSPARENT; any other value goes through ColorParser.
            int titleColor = IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_color"));
            int subtitleColor = IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_color"));
            int textColor = IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));
            int boxBorderColor = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
            // The border alpha follows the same "clear" test, so a clear border also has alpha 0.
            boxBorderAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : 255;
            int bgColor = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));
            int labelColor = IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_color"));

            // The background alpha setting is a fraction from 0 to 1, scaled to 0..255 and
            // rounded. For example, "0.5" gives 127.5, which rounds to 128.
            int boxBorderAlphaF = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);

            // determina se si deve usare l'immagine per le label
            BitmapDrawable priceIcon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico"), getActivity());

            // Both bitmaps are cast to BitmapDrawable. They are displayed only when the inherited
            // hasLabelImage flag is set.
            BitmapDrawable categoryIcon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), getActivity());

            // costruisco il box della detailView sulla base dei settings
            LinearLayout cLayout = (LinearLayout) findViewById(R.id.detail_container);
            // The container background is a shaped drawable built from the radius, colours, alphas
            // and border width worked out above.
            cLayout.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(boxBorderRadius, bgColor, boxBorderColor, boxBorderAlphaF, boxBorderAlpha, boxBorderSizePx, null));

            //setto il titolo
            TextView tv = (TextView) detailView.findViewById(R.id.name);
            tv.setTextColor(titleColor);

            // When the overlay is on, its background and font colours replace the title colour set
            // just above. The two values are parsed from app_settings.get rather than
            // getKeySafely.
            if (IPConstants.app_settings.containsKey("app_detail_title_overlay") && IPConstants.getKeySafely("app_detail_title_overlay").equalsIgnoreCase("yes")) {
                int overlayBgColor;
                overlayBgColor = IPConstants.getKeySafely("app_detail_title_overlay_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_detail_title_overlay_color"));

                int overlayTextColor;
                overlayTextColor = IPConstants.getKeySafely("app_detail_title_overlay_font_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_detail_title_overlay_font_color"));

                tv.setBackgroundColor(overlayBgColor);
                tv.setTextColor(overlayTextColor);
            }

            TextView sTv = (TextView) findViewById(R.id.subtitle);
            sTv.setTextColor(subtitleColor);
            TextView pTv = (TextView) findViewById(R.id.price);
            pTv.setTextColor(labelColor);
            TextView cTv = (TextView) findViewById(R.id.category);
            cTv.setTextColor(labelColor);
            //setto il testo
            MIAWebView t = (MIAWebView) detailView.findViewById(R.id.text);
            String detailContent = "";
            // A missing text becomes "" so the HTML passed to the web view never contains the word
            // null.
            if (detailMap.get("text") == null) {
                detailContent = "";
            } else {
                detailContent = detailMap.get("text");
            }
            // With a custom text font, a @font-face rule points at that name plus ".ttf" in the
            // PathManager fonts directory. The body font size is the size setting parsed as a
            // float, so "14" becomes "14.0px".
            String myDataA = IPConstants.app_settings.containsKey("app_std_text_box_font_android") ? "<style type='text/css'>@font-face {" + "font-family: MyFont;" + "src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>" : "";
            // The FontAwesome face, loaded from the app assets, is always appended, so the product
            // HTML can use that family.
            String myData = myDataA + "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";

            // Both style blocks are prepended to the product HTML. The page loads with a null base
            // URL as UTF-8 text/html.
            t.loadDataWithBaseURL(null, myData + detailContent, "text/html", "UTF-8", null);

            tv.setText(detailMap.get("title"));
            sTv.setText(Utils.capitalizeFirstLetters(detailMap.get("subtitle")));
            final String price = detailMap.get("price");
            final String categoryLabel = detailMap.get("category");

            //setto le icone
            ImageView priceIconIV = (ImageView) findViewById(R.id.detail_icon_1);
            ImageView categoryIconIV = (ImageView) findViewById(R.id.detail_icon_2);

            AwesomeTextView priceIconTV = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
            AwesomeTextView categoryIconTV = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_2);

            // An empty price hides its label and both icon views. Otherwise exactly one icon
            // shows: the bitmap when hasLabelImage is set, else the font glyph.
            if (Utils.isEmpty(price)) {
                pTv.setVisibility(View.GONE);
                priceIconIV.setVisibility(View.GONE);
                priceIconTV.setVisibility(View.GONE);
            } else {

                if (hasLabelImage) {
                    priceIconIV.setImageDrawable(priceIcon);
                    priceIconIV.setVisibility(View.VISIBLE);
                    priceIconTV.setVisibility(View.GONE);
                } else {
                    priceIconIV.setVisibility(View.GONE);
                    priceIconTV.setVisibility(View.VISIBLE);
                    // The glyph comes from the icon_price setting, coloured with the inherited
                    // detailViewLabelColor at size 12.
                    priceIconTV.setIcon(IPConstants.getKeySafely("icon_price"));
                    priceIconTV.setIconColor(detailViewLabelColor);
                    priceIconTV.setIconSize(12);

                }

                pTv.setVisibility(View.VISIBLE);
                pTv.setText(price);
            }


            // The category label follows the same rules as the price, using icon_category for the
            // glyph.
            if (Utils.isEmpty(categoryLabel)) {
                cTv.setVisibility(View.GONE);
                categoryIconIV.setVisibility(View.GONE);
                categoryIconTV.setVisibility(View.GONE);
            } else {

                if (hasLabelImage) {
                    categoryIconIV.setImageDrawable(categoryIcon);
                    categoryIconIV.setVisibility(View.VISIBLE);
                    categoryIconTV.setVisibility(View.GONE);
                } else {
                    categoryIconIV.setVisibility(View.GONE);
                    categoryIconTV.setVisibility(View.VISIBLE);

                    categoryIconTV.setIcon(IPConstants.getKeySafely("icon_category"));
                    categoryIconTV.setIconColor(detailViewLabelColor);
                    categoryIconTV.setIconSize(12);


                }

                cTv.setVisibility(View.VISIBLE);
                cTv.setText(categoryLabel);


            }

            // The separators are hidden only when both labels are empty. If either label is
            // present, both separators stay as the layout has them.
            if (Utils.isEmpty(categoryLabel) && Utils.isEmpty(price)) {
                LinearLayout separator1 = (LinearLayout) findViewById(R.id.separator_1);
                LinearLayout separator2 = (LinearLayout) findViewById(R.id.separator_2);
                separator1.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
            }

            // Replaces the title text set above with its upper-case form.
            if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
                tv.setText(detailMap.get("title").toUpperCase());
            }

            // Each font and size below is applied only when its key exists. Sizes are parsed as
            // floats.
            if (IPConstants.app_settings.containsKey("app_std_title_box_font_android"))
                tv.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android")));

            if (IPConstants.app_settings.containsKey("app_std_title_box_size"))
                tv.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));

            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android"))
                sTv.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_box_font_android")));

            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size"))
                sTv.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));

            if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {
                Typeface plainFont = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_label_box_font_android"));
                pTv.setTypeface(plainFont);
                cTv.setTypeface(plainFont);
            }

            if (IPConstants.app_settings.containsKey("app_std_text_box_font_android"))
                FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_text_box_font_android"));

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // The side margins are 10 px, or 0 px in full-width mode; the top and bottom margins
            // are always 5 px.
            lparams.setMargins(box_paddingLeft, 5, box_paddingLeft, 5);

            cLayout.setLayoutParams(lparams);

            // SHARE BUTTON
            String externalL = detailMap.get("url");

            // The uniqueid doubles as the key checked in the favourites table below.
            String shareReferrer = detailMap.get("uniqueid");
            String shareTitle = detailMap.get("title");
            String shareText = detailMap.get("subtitle");
            String shareImage = detailMap.get("image");
            String detail_url = detailMap.get("url");

            Logger.onChannel(Channel.DEBUG, "@@@ arrivato a share_button");

            LinearLayout shareBLayout = (LinearLayout) findViewById(R.id.share_button);
            shareBLayout.setVisibility(View.VISIBLE);

            shareBtn = new ClickableLayout(getActivity(), "share");
            shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);

            // These final copies exist so the anonymous share listener can capture them.
            final String title_final = title;
            final String url_final = url;
            final String link_name_first = link_name_1;
            final String link_name_second = link_name_2;
            final String link_url_first = link_url_1;
            final String link_url_second = link_url_2;
            final String web_site = website;
            final String app_link = app_link_android;


            shareBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    String urlToShare = null;

                    // The first non-null URL wins, in this order: url, link_url_1, link_url_2,
                    // website, app_link_android. If all are null, no Url key is added.
                    if (url_final != null)
                        urlToShare = url_final;
                    else if (link_url_first != null)
                        urlToShare = link_url_first;
                    else if (link_url_second != null)
                        urlToShare = link_url_second;
                    else if (web_site != null)
                        urlToShare = web_site;
                    else if (app_link != null)
                        urlToShare = app_link;


                    String titleToShare = null;

                    // The title falls back in this order: name, title, first link name, second
                    // link name.
                    if (name != null)
                        titleToShare = name;
                    else if (title_final != null)
                        titleToShare = title_final;
                    else if (link_name_first != null)
                        titleToShare = link_name_first;
                    else if (link_name_second != null)
                        titleToShare = link_name_second;

                    // Only non-null values are added. Id and contentId both carry the uniqueid,
                    // and sectionId is always "news". The inherited adMap is added when present.
                    HashMap<String, Object> shareObject = new HashMap<>();

                    if (uniqueid != null)
                        shareObject.put("Id", uniqueid);
                    if (urlToShare != null) {
                        shareObject.put("Url", urlToShare);
                    }
                    if (titleToShare != null)
                        shareObject.put("Title", titleToShare);
                    if (address != null)
                        shareObject.put("Description", address);
                    if (image != null)
                        shareObject.put("Image", image);

                    if (adMap != null)
                        shareObject.put("adMap", adMap);

                    shareObject.put("sectionId", "news");
                    shareObject.put("contentId", uniqueid);

                    // Each click builds a new SharePanel, stores it in the inherited field, fills
                    // it and opens it.
                    sharePanel = new SharePanel(ProductDetailActivity.this);
                    sharePanel.updateContents(shareObject);
                    sharePanel.open();

                }
            });

            // Clearing the container first keeps exactly one share button, even if this method
            // runs more than once.
            shareBLayout.removeAllViews();
            shareBLayout.addView(shareBtn);

            Logger.onChannel(Channel.DEBUG, "@@@ arrivato a favorites_button");

            LinearLayout favoritesBLayout = (LinearLayout) findViewById(R.id.add_favorites_button);

            // The button is hidden when a "products" favourite with this uniqueid already exists,
            // or when the intent marks the screen as opened from favourites.
            if (mDatabaseHelper.isFavoriteExist(shareReferrer, "products") || Utils.hasBundleValue(getIntent(), "from_favorite"))
                favoritesBLayout.setVisibility(View.GONE);
            else {
                favoritesBLayout.setVisibility(View.VISIBLE);

                //add to favourite
                addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
                addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
                addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {

                                                           Logger.onChannel(Channel.DEBUG, "# CLICKED FAV IN PRODUCT-DETAIL-ACTIVITY !!!");

                                                           // The whole intent bundle is turned into JSON and
                                                           // stored. A true result shows the added toast; false
                                                           // shows the already-existing toast.
                                                           if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "products")) {
                                                               addedToFavToast();
                                                           } else {
                                                               existedInFavToast();
                                                           }
                                                       }//onClick
                                                   }
                );

                favoritesBLayout.addView(addFavouriteBtn);
            }

            Logger.onChannel(Channel.DEBUG, "@@@ arrivato a contacts_button");

            LinearLayout contactsBLayout = (LinearLayout) findViewById(R.id.contacts_button);

            // The web button appears only when the raw "url" is non-empty. Otherwise the whole
            // contacts container is hidden.
            if (Utils.isNotEmpty(externalL)) {
                webBtn = new ClickableLayout(getActivity(), "web");
                webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
                webBtn.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        try {
                            // The web view activity class is resolved by name through the
                            // Controller factory. Any exception, including a failed lookup, is
                            // printed and nothing opens.
                            Intent i = new Intent(ProductDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                            Utils.copyBundleValue("isChild", true, i);
                            Utils.copyBundleValue("url", url, i);
                            startActivity(i);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                contactsBLayout.addView(webBtn);
            } else
                contactsBLayout.setVisibility(View.GONE);


            // The subtitle is hidden when empty. The category check repeats the earlier hiding and
            // also hides the bitmap icon slot.
            if (Utils.isEmpty(detailMap.get("subtitle"))) {
                sTv.setVisibility(View.GONE);
            }
            if (Utils.isEmpty(detailMap.get("category"))) {
                cTv.setVisibility(View.GONE);
                findViewById(R.id.detail_icon_2).setVisibility(View.GONE);
            }

            float density = this.density;

            RelativeLayout v = (RelativeLayout) findViewById(R.id.gallery);
            // Fetches the related images for this uniqueid. Each gallery branch walks the cursor
            // from the first row until isAfterLast.
            images = mDatabaseHelper.getRelatedImages(detailMap.get("uniqueid"));

            images.moveToFirst();


            final ImageView iv1R = (ImageView) findViewById(R.id.picture);

            iv1R.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Six thumbnail slots cap the thumbnail gallery at six images.
            int[] thumbIds = {R.id.thumb1, R.id.thumb2,
                    R.id.thumb3, R.id.thumb4,
                    R.id.thumb5, R.id.thumb6};

            if (images.getCount() > 0) {
                // When isPhotoPager() returns false, this ViewPager branch runs; the thumbnail
                // grid runs when it returns true.
                if (!isPhotoPager()) {
                    ArrayList<String> thumbsArray = new ArrayList<>();
                    ArrayList<String> fullSizeArray = new ArrayList<>();

                    while (!images.isAfterLast()) {
                        String photo_url = images.getString(images.getColumnIndex("image"));
                        // A square CDN URL: base_cdn, the user_id string resource, then width x
                        // width, then the file name. For example, width 720 and "a.jpg" give base
                        // + id + "/720x720/a.jpg".
                        String gallery_url = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + widthDevice + "x" + widthDevice + "/" + photo_url;

                        // Raw names go to the full-size list and CDN URLs go to the thumbnail
                        // list, in cursor order, so index i pairs the two entries.
                        fullSizeArray.add(photo_url);
                        thumbsArray.add(gallery_url);
                        images.moveToNext();
                    }

                    HackyViewPager pager = (HackyViewPager) findViewById(R.id.photo_pager);
                    pager.setAdapter(new PhotoViewPagerAdapter(mContext, thumbsArray, fullSizeArray));

                    CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
                    indicator.setViewPager(pager);

                    float DEFAULT_RADIUS = 4;
                    float radius;

                    // The radius falls back to 4 when the key is absent, empty or unparsable. It
                    // is then scaled by density: "6" at density 2.0 gives 12.
                    if (IPConstants.app_settings.containsKey("indicator_circle_radius")) {
                        String r = IPConstants.getKeySafely("indicator_circle_radius");
                        if (StringUtils.isNotEmpty(r)) {
                            try {
                                radius = Float.valueOf(r);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                radius = DEFAULT_RADIUS;
                            }
                        } else
                            radius = DEFAULT_RADIUS;
                    } else
                        radius = DEFAULT_RADIUS;

                    indicator.setRadius(radius * this.density);

                    // The stroke width uses the same fallback rules with a default of 1, but it is
                    // not multiplied by density.
                    float DEFAULT_STROKE_WIDTH = 1;

                    float strokeWidth;
                    if (IPConstants.app_settings.containsKey("indicator_stroke_width")) {
                        String sw = IPConstants.getKeySafely("indicator_stroke_width");
                        if (StringUtils.isNotEmpty(sw)) {
                            try {
                                strokeWidth = Float.valueOf(sw);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                strokeWidth = DEFAULT_STROKE_WIDTH;
                            }
                        } else
                            strokeWidth = DEFAULT_STROKE_WIDTH;
                    } else
                        strokeWidth = DEFAULT_STROKE_WIDTH;

                    indicator.setStrokeWidth(strokeWidth);
                    // The four indicator colours are read with app_settings.get, not getKeySafely.
                    indicator.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_bg_color")));
                    indicator.setPageColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_page_color")));
                    indicator.setFillColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_fill_color")));
                    indicator.setStrokeColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_stroke_color")));


                } else {
                    int img_count = 0;
                    while (!images.isAfterLast()) {

                        // Rows beyond the six slots are skipped, but moveToNext still runs for
                        // them, so the loop always reaches the end of the cursor.
                        if (img_count < thumbIds.length) {

                            final String custom_img = images.getString(images.getColumnIndex("image"));
                            ImageView thumb = (ImageView) findViewById(thumbIds[img_count]);

                            final String gallery_url = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + widthDevice + "x" + widthDevice + "/" + custom_img;

                            Drawable placeHolder = ImageUtils.getAppIcon(mContext);

                            Glide.with(mContext)
                                    .load(gallery_url)
                                    .placeholder(placeHolder)
                                    .into(thumb);
                            // A thumbnail click stores the raw image name as the main image's tag
                            // and loads the CDN URL into it. The main image's click handler
                            // forwards that tag.
                            thumb.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    iv1R.setTag(custom_img);
                                    Glide.with(mContext).load(gallery_url)
                                            .into(iv1R);
                                }
                            });
                            img_count++;
                        } // if (img_count < thumbIds.length)

                        images.moveToNext();
                    }
                }
            } else {
                // Reached only when there are no related images, so the single product image is
                // downloaded instead.
                imagepbar_container = (LinearLayout) findViewById(R.id.image_pbar_container);

                LinearLayout id_progressBar = (LinearLayout) findViewById(R.id.id_progressBar);
                mPic = (ImageView) findViewById(R.id.pic);

                // The progress bar shows only when online. Offline, both the progress bar and the
                // picture are hidden.
                if (haveNetConnection())
                    id_progressBar.setVisibility(View.VISIBLE);
                else {
                    id_progressBar.setVisibility(View.GONE);
                    mPic.setVisibility(View.GONE);
                }

                // While the progress bar is visible the picture stays hidden, so when online the
                // picture always starts hidden.
                if (id_progressBar.getVisibility() == View.VISIBLE)
                    mPic.setVisibility(View.GONE);

                // widthDevice is refreshed here, after the gallery branches above have already
                // used their earlier value.
                widthDevice = getDeviceWidth();
                if (detailMap.get("image").length() > 0) {
                    // This branch builds the URL from the "userid" setting rather than the user_id
                    // string resource.
                    String location = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + widthDevice + "x" + widthDevice + "/" + detailMap.get("image");
                    Logger.onChannel(Channel.DEBUG, "# IMAGE URL : " + location);

                    // The location is stored on the view tag before the download task receives the
                    // view.
                    mPic.setTag(location);

                    imagepbar_container.setVisibility(View.VISIBLE);
                    // The earlier download is cancelled before the field is replaced, so onDestroy
                    // always sees the latest task.
                    if (downloadImagesTask != null)
                        downloadImagesTask.cancel(true);
                    downloadImagesTask = new DownloadImagesTask(widthDevice, getActivity(), id_progressBar);
                    downloadImagesTask.execute(new ImageView[]{mPic});
                } else {
                    imagepbar_container.setVisibility(View.GONE);
                }
            }

            // The gallery container is hidden when offline or when there are no images. Otherwise
            // isPhotoPager decides which container shows; the pager container shows when it
            // returns false.
            if (!haveNetConnection() || images.getCount() <= 0) {
                v.setVisibility(View.GONE);
            } else {
                if (!isPhotoPager()) {
                    findViewById(R.id.pager_gallery).setVisibility(View.VISIBLE);
                    findViewById(R.id.gallery).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.pager_gallery).setVisibility(View.GONE);
                    findViewById(R.id.gallery).setVisibility(View.VISIBLE);
                }
            }

            // The cursor is handed to Utils.manageCursor after use. If an exception happens first,
            // the catch below closes it directly.
            Utils.manageCursor(images);


            final String imgURL = image;
            // The main image shows only when the product has an image name; otherwise the view is
            // hidden.
            if (Utils.isNotEmpty(imgURL)) {

                int int_pic_height;

                if (IPConstants.app_settings.containsKey("app_std_detail_image_height") && Integer.parseInt(IPConstants.getKeySafely("app_std_detail_image_height")) > 0) {
                    int_pic_height = Integer.parseInt(IPConstants.getKeySafely("app_std_detail_image_height"));
                }

                // Uses the same square URL form as the no-images branch, with the current
                // widthDevice.
                String location = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + widthDevice + "x" + widthDevice + "/" + imgURL;
                Logger.onChannel(Channel.DEBUG, "# IMAGE URL : " + location);

                Drawable placeHolder = ImageUtils.getAppIcon(mContext);

                Glide.with(mContext)
                        .load(location)
                        .placeholder(placeHolder)
                        .into(iv1R);
                // opens the full-size gallery on click
                iv1R.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Passes the inherited mGalleryImages and the main image's tag to the
                        // gallery activity. In this class, the only code that sets that tag is the
                        // thumbnail listener.
                        Intent i = new Intent(ProductDetailActivity.this, PhotoGalleryViewPagerActivity.class);
                        i.putExtra("imageList", ProductDetailActivity.this.mGalleryImages);
                        i.putExtra("image", (String) iv1R.getTag());
                        startActivity(i);

                    }
                });
            } else {
                iv1R.setVisibility(View.GONE);
            }//If deve NON esserci immagine

        } catch (Exception e) {
            // Any failure in the layout work is printed. A cursor that is still open is closed
            // here.
            e.printStackTrace();
            if (images != null && !images.isClosed())
                images.close();
        }

        // Runs whether or not the block above threw, so the dialog always closes and the content
        // is always revealed.
        hideProgressDialog();
        mScrollView.setVisibility(View.VISIBLE);

        // The comments view uses the intent's uniqueID, section "products", instance "0" and the
        // user_id resource. init is called only after all of these are set.
        comments_view = (UserCommentsView) findViewById(R.id.comments);
        comments_view.setActivity(this);
        comments_view.setContent_id(uniqueID);
        comments_view.setSection_id("products");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();

        // A tap on the view opens the comments screen for the same section and content.
        comments_view.setOnViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent comments_intent = new Intent(mContext, UserCommentsActivity.class);
                comments_intent.putExtra(UserCommentsActivity.SECTION_ID, "products");
                comments_intent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
                startActivity(comments_intent);
            }
        });
        // Same as the view tap, but also asks the comments screen to show the keyboard.
        comments_view.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent comments_intent = new Intent(mContext, UserCommentsActivity.class);
                comments_intent.putExtra(UserCommentsActivity.SECTION_ID, "products");
                comments_intent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
                comments_intent.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
                startActivity(comments_intent);
            }
        });

        // Hands over the inherited comments, which the task fills from the record's "comments"
        // field.
        comments_view.setComments(comments);

        try {
            //gestione prezzi
            LinkedTreeMap prices;
            ArrayList original_price;
            int percentage;

            // Reads this activity's own intent values. The block runs only when original_price has
            // more than two characters, so "[]" (two characters) is skipped.
            HashMap myFinalMap = Utils.getBundleValues(this);
            HashMapUtils.printObjectMap(myFinalMap);
            if (myFinalMap != null && myFinalMap.containsKey("original_price") && myFinalMap.get("original_price") != null && myFinalMap.get("original_price").toString().length() > 2) {
                int bgHex = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
                // The badge drawable uses the nav icon colour for all three of its colours.
                LayerDrawable shape = Utils.getCustomDrawable(this, bgHex, bgHex, bgHex, 1, 9999, 8);
                findViewById(R.id.percentage).setBackgroundDrawable(shape);
                ((TextView) findViewById(R.id.percentage)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Medium"));
                ((TextView) findViewById(R.id.price_now)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Regular"));
                ((TextView) findViewById(R.id.instead_of)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Regular"));
                ((TextView) findViewById(R.id.price_old)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Light"));
                ((TextView) findViewById(R.id.price_old)).setPaintFlags(((TextView) findViewById(R.id.price_old)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // original_price is parsed as a JSON array and only its first element is used. A
                // missing value, currency or percentage key throws into the catch below.
                original_price = (ArrayList) JSONParser.getInstance().parse(myFinalMap.get("original_price").toString(), ArrayList.class);
                LinkedTreeMap firstOriginalPrice = (LinkedTreeMap) original_price.get(0);
                String priceOne = firstOriginalPrice.get("value").toString();

                String currency = "";
                // Currency codes are matched ignoring case, so "usd" also gives "$". Any unknown
                // code leaves the symbol blank.
                if (firstOriginalPrice.get("currency").toString().equalsIgnoreCase("EUR"))
                    currency = "€";
                else if (firstOriginalPrice.get("currency").toString().equalsIgnoreCase("USD"))
                    currency = "$";
                else if (firstOriginalPrice.get("currency").toString().equalsIgnoreCase("GBP"))
                    currency = "£";
                else if (firstOriginalPrice.get("currency").toString().equalsIgnoreCase("NOK"))
                    currency = "kr";
                else if (firstOriginalPrice.get("currency").toString().equalsIgnoreCase("RON"))
                    currency = "L";
                else if (firstOriginalPrice.get("currency").toString().equalsIgnoreCase("WON"))
                    currency = "₩";
                else if (firstOriginalPrice.get("currency").toString().equalsIgnoreCase("CHF"))
                    currency = "Fr.";
                else
                    currency = "";

                String priceTwo = "";
                // The percentage is truncated to an integer: "33.7" becomes 33 and is shown as
                // "-33%".
                percentage = (int) Float.parseFloat(firstOriginalPrice.get("percentage").toString());

                // prices is parsed as a JSON object. The loop keeps the value of the last entry it
                // sees.
                prices = (LinkedTreeMap) JSONParser.getInstance().parse(myFinalMap.get("prices").toString(), LinkedTreeMap.class);
                Iterator it = prices.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    priceTwo = pair.getValue() + "";
                }

                // Pads a single trailing zero: "12.0" becomes "12.00", while "12.5" and "12" stay
                // as they are.
                if (priceOne.endsWith(".0"))
                    priceOne += "0";
                if (priceTwo.endsWith(".0"))
                    priceTwo += "0";

                ((TextView) findViewById(R.id.price_old)).setText(priceOne + " " + currency);
                ((TextView) findViewById(R.id.percentage)).setText("-" + percentage + "%");
                ((TextView) findViewById(R.id.price_now)).setText(priceTwo + " " + currency);

                // price_view is shown only when the old and new strings differ, ignoring case.
                // Equal prices leave it as the layout defines it.
                if (!((TextView) findViewById(R.id.price_old)).getText().toString().equalsIgnoreCase(((TextView) findViewById(R.id.price_now)).getText().toString()))
                    findViewById(R.id.price_view).setVisibility(View.VISIBLE);
            }
        } catch (Exception pe) {
            // Any failure, such as a missing key, bad JSON or an empty array, is printed and the
            // price view is left untouched.
            pe.printStackTrace();
        }
    }

    /**
     * Returns true only when the key exists, is non-empty and equals "yes" in any case.
     */
    protected boolean isPhotoPager() {
        return IPConstants.app_settings.containsKey("pager_photo_galley_on_detail_view") &&
                Utils.isNotEmpty(IPConstants.getKeySafely("pager_photo_galley_on_detail_view")) &&
                IPConstants.getKeySafely("pager_photo_galley_on_detail_view").equalsIgnoreCase("yes");
    }

    /**
     * Loads one product by id and posts the UI build with runOnUiThread once detailMap holds a
     * row.
     */
    private class ProductDetailTask extends AsyncTask {

        private String productUniqueId;

        /**
         * Passes the activity and false to the base class, and keeps the id for setupRequest and
         * the offline lookup.
         */
        ProductDetailTask(final String productUniqueId, boolean update) {
            super(ProductDetailActivity.this.getActivity(), false);
            this.productUniqueId = productUniqueId;
        }

        @Override
        protected Void doInBackground(String... url) {

            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + url[0]);
            Cursor cursor = null;
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> results = null;

            try {
                // The inherited haveNet flag picks the server or the database. An empty server
                // response does not fall back to the database.
                if (haveNet == true) {

                    // The REST query uses the inherited offlineBody and loadingDialog.
                    // parseDetailJSON turns the response into a list of row maps.
                    results = parseDetailJSON(queryRESTurl(ProductDetailActivity.this.getActivity(), url[0], offlineBody, loadingDialog));

                    // detailMap is reset to an empty map before the results are checked. With null
                    // or empty results it stays empty and no UI rebuild is posted; onPostExecute
                    // then hides the dialog and shows the scroll view.
                    detailMap = new ConcurrentHashMap<String, String>();
                    productMap = new ConcurrentHashMap<String, String>();

                    if (results != null) {
                        if (results.size() > 0) {
                            detailMap = results.get(0);
                            // getComments receives the raw "comments" field of the first row.
                            getComments(detailMap.get("comments"));
                            // All returned rows, together with mGalleryImages, are written to
                            // "app_products" before the UI build is posted.
                            mDatabaseHelper.createOrUpdate(results, mGalleryImages, "app_products", "yes");
                            // onCreateContentView touches views, so it is posted to the UI thread.
                            // The post follows the database write, so the related images are
                            // already stored when the UI reads them.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    onCreateContentView();
                                }
                            });
                        }
                    }
                } else {
                    // Offline, the lookup runs only for a non-empty id. detailMap is reset only
                    // when rows are found; otherwise it keeps its earlier value and no UI build is
                    // posted.
                    if (Utils.isNotEmpty(productUniqueId)) {
                        cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_PRODUCTS, productUniqueId);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            results = converter(cursor);
                            detailMap = new ConcurrentHashMap<String, String>();
                            productMap = new ConcurrentHashMap<String, String>();
                            if (results != null) {
                                if (results.size() > 0) {
                                    detailMap = results.get(0);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            onCreateContentView();
                                        }
                                    });
                                }

                            }
                        }
                    }
                    // Only the offline path opens a cursor; it is handed to Utils.manageCursor
                    // afterwards.
                    Utils.manageCursor(cursor);
                }
            } catch (Exception e) {
                // Any exception from the query, parsing or database work is printed, and the task
                // still returns null.
                e.printStackTrace();
            }

            return null;
        }//doInBackground

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

        }

        @Override
        protected void onPostExecute(Void o) {

            // Closes the dialog and reveals the scroll view whatever the load produced, so an
            // empty or failed load still shows the layout.
            hideProgressDialog();
            mScrollView.setVisibility(View.VISIBLE);
            super.onPostExecute(o);
        }


        @Override
        public String setupRequest() {

            // Appends the id without encoding. For example, id "p42" gives the base URL followed
            // by "&uniqid=p42&app_version=2".
            String s = getBaseUrl("getproducts");
            s += "&uniqid=" + productUniqueId;
            s += "&app_version=2";

            return s;
        }//setupRequest
    }//DetailTask

}
