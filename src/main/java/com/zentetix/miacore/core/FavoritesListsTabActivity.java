/*
 * Builds a tabbed screen of favorites lists, one tab per section enabled in the launching intent's
 * "controller_args" JSON, each tab hosting its own child activity. onCreate first runs
 * getLegacyArgs, which fills active_sections and the tab style, spacing and locale fields, then
 * sets up the TabHost with a LocalActivityManager, then calls onCreateContentView to add the tabs.
 * The lifecycle overrides forward resume, pause, stop and destroy to that manager so the embedded
 * activities follow this one. Tab appearance is repainted on every tab change by drawTabHost and
 * drawSelectedTab, which merge the parsed normal and selected style maps through the inner
 * TabStyle class.
 */
package com.zentetix.miacore.core;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesListsTabActivity extends ZenteTixActivity {


    /**
     * Section names parsed from "legacy_args"; onCreateContentView adds a tab only for names found
     * here. It stays null if getLegacyArgs throws, and then every section block in
     * onCreateContentView fails inside its own try and no tab is added.
     */
    private ArrayList<String> active_sections;


    private TabHost tabHost;

    /**
     * Runs the activities shown inside the tabs; created in onCreate and handed to tabHost.setup,
     * so intent-based tab content can start.
     */
    private LocalActivityManager alm;
    //HashMap with item styles
    private HashMap<String, Object> normal = null;
    /**
     * Each of these maps stays null unless the "mia.step_control" component's items style has that
     * key; the tab drawing code reads only normal and selected.
     */
    private HashMap<String, Object> highlighted = null;
    private HashMap<String, Object> selected = null;
    private HashMap<String, Object> disabled = null;


    /**
     * Item spacing in pixels: the "item-spacing" value times the display density, e.g. 8 at
     * density 2.0 gives 16.
     */
    private int margins;
    private boolean needsTranslate = false;
    /**
     * Either empty or "_" plus the locale language, e.g. "_es"; appended to each title key so a
     * localized key is tried before the plain one.
     */
    private String localeString = "";



    /**
     * will overide these methods to stop and resume local activity manager,
     * which runs the activities contained within the tabs
     */
    protected void onResume(){
        // Checked for null because onResume can run even if onCreate failed before alm was
        // assigned; the child activities resume before this activity's own resume work.
        if(alm!=null){
            alm.dispatchResume();
        }
        super.onResume();
    }

    protected void onPause(){
        if(alm!=null){
            // Passing isFinishing() tells the manager whether the child activities are pausing for
            // good.
            alm.dispatchPause(isFinishing());
        }
        super.onPause();
    }

    /**
     * Reads the intent's "controller_args" JSON twice: once through JSONParser to pull the nested
     * "legacy_args" string and its "active_sections" list, and once through org.json to find the
     * step-control component's styles, spacing and localize flag. Parse failures are logged and
     * fall back to empty results, so the method returns a list that may be empty. The style,
     * margins, needsTranslate and localeString fields are set as a side effect.
     */
    private ArrayList<String> getLegacyArgs(){
        ArrayList<String> active_sections = new ArrayList<>();
        JSONParser lParser = JSONParser.getInstance();

        String controller_args = "";
        try {
            Bundle params = this.getIntent().getExtras();
            // With no extras, getExtras returns null and the call throws; the catch leaves
            // controller_args as the empty string.
            controller_args = params.getString("controller_args");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        HashMap<String, Object> map;
        try {
            map = (HashMap)lParser.parse(controller_args,
                    HashMap.class);
        }
        catch (Exception e){
            e.printStackTrace();
            map = new HashMap<String, Object>();
        }
        // "legacy_args" holds a JSON string of its own, so it is converted with toString and
        // parsed a second time.
        if(map!=null&&map.containsKey("legacy_args")){
            String legacy_args = map.get("legacy_args").toString();
            HashMap<String, Object> legacy_map;
            try {
                legacy_map = (HashMap) lParser.parse(legacy_args,
                        HashMap.class);
            }
            catch (Exception e){
                e.printStackTrace();
                legacy_map = new HashMap<String, Object>();
            }
            if(legacy_map!=null&&legacy_map.containsKey("active_sections")){
                String sections = legacy_map.get("active_sections").toString();
                // The list value is turned into text and split by hand, e.g. "[news, events]"
                // becomes "news,events" and yields the tokens news and events; "[]" yields no
                // tokens.
                if(sections!=null&&sections.length()>1){
                    sections = sections.trim();
                    sections = sections.replace("[", "");
                    sections = sections.replace("]", "");
                    sections = sections.replace(" ", "");
                    StringTokenizer tokenizer = new StringTokenizer(sections, ",");
                    while(tokenizer.hasMoreTokens()){
                        active_sections.add(tokenizer.nextToken());
                    }
                }
            }
        }

        // An empty controller_args makes the JSONObject constructor throw, so the catch below
        // leaves all style fields at their defaults.
        try{
            JSONObject json = new JSONObject(controller_args);
            //reeeeally shoud make a cached version of this stuff
            JSONArray components = json.getJSONArray("components");
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                String component_name = component.get("name").toString();
                // Matched case-insensitively; if several components match, the last one's values
                // win.
                if(component_name.equalsIgnoreCase("mia.step_control")){
                    JSONObject args = component.getJSONObject("args");
                    JSONObject styles = args.getJSONObject("styles");
                    JSONObject items_style = styles.getJSONObject("items");

                    if(items_style.has("normal")) {
                        normal = (HashMap<String, Object>)JSONParser.getInstance().
                                parse(items_style.get("normal").toString(), HashMap.class);
                    }
                    if(items_style.has("highlighted")) {
                        highlighted = (HashMap<String, Object>)JSONParser.getInstance().
                                parse(items_style.get("highlighted").toString(), HashMap.class);
                    }
                    if(items_style.has("selected")) {
                        selected = (HashMap<String, Object>)JSONParser.getInstance().
                                parse(items_style.get("selected").toString(), HashMap.class);
                    }
                    if(items_style.has("disabled")) {
                        disabled = (HashMap<String, Object>)JSONParser.getInstance().
                                parse(items_style.get("disabled").toString(), HashMap.class);
                    }

                    // getInt throws when "item-spacing" is absent, which jumps to the outer catch
                    // and ends the loop, so the localize step below is skipped and styles parsed
                    // above remain set.
                    margins = args.getInt("item-spacing");
                    margins = (int)(margins * getResources().getDisplayMetrics().density);


                    needsTranslate = false;
                    try{
                        // Only the value 1 turns localization on; a missing "localize" key throws
                        // inside this inner try and leaves needsTranslate false and localeString
                        // unchanged.
                        int translateAttribute = args.getInt("localize");
                        needsTranslate = translateAttribute==1;
                        if(needsTranslate){
                            LocaleUtils lsection = LocaleUtils.getInstance();
                            Locale lSetLocale = lsection.getLocale(FavoritesListsTabActivity.this);
                            localeString = "_"+lSetLocale.getLanguage();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return active_sections;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_view_layout, R.id.favoriteListsTabLayout);

        try{
            // Must run before onCreateContentView, which reads active_sections and localeString to
            // build the tabs.
            active_sections = getLegacyArgs();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // The second argument puts the manager in single mode. dispatchCreate must precede
        // tabHost.setup(alm), which needs a working manager to start tab activities.
        alm = new LocalActivityManager(this, true);
        try {
            tabHost = (TabHost) findViewById(android.R.id.tabhost);
            alm.dispatchCreate(savedInstanceState);
            tabHost.setup(alm);
            // Removes the default divider and strip drawables so only the drawables set by
            // drawTabHost show.
            tabHost.getTabWidget().setDividerDrawable(null);
            tabHost.getTabWidget().setLeftStripDrawable(null);
            tabHost.getTabWidget().setRightStripDrawable(null);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Runs after tabHost is set up; if findViewById or setup threw, the addTab calls fail
        // inside each section's try.
        onCreateContentView();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        // Stops the child activities, and destroys them only when this activity is finishing so
        // they survive a plain stop.
        if(alm!=null){
            alm.dispatchStop();
            if(isFinishing()){
                alm.dispatchDestroy(true);
            }
        }
        super.onStop();
    }

    @Override
    public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> aListToSection, String sectionKey) {
        CopyOnWriteArrayList<SectionListItem> aResult = new CopyOnWriteArrayList<SectionListItem>();

        HashMap<String, String> uniqueHeaders = new HashMap<String, String>();

        for (ConcurrentHashMap<String, String> aContent : aListToSection) {
            // Using the value as both key and value deduplicates headings and lets sorting by
            // value order them by heading text.
            uniqueHeaders.put(aContent.get(sectionKey), aContent.get(sectionKey));
        }

        Map<String, String> sortedHeaders = ManipulateDataSets.sortMap(uniqueHeaders, "byValue");

        Iterator<Entry<String, String>> titles = sortedHeaders.entrySet().iterator();

        while (titles.hasNext()) {
            Entry<String, String> heading = titles.next();
            String sHeading = heading.getKey();
            for (Map<String, String> anItemList : aListToSection) {
                // Compared without regard to case, and every row is checked against every heading,
                // so work grows with headings times rows.
                if (anItemList.get(sectionKey).equalsIgnoreCase(sHeading)) {
                    Map<String, String> aMap = new HashMap<String, String>();
                    aMap.put("title_key", anItemList.get("title_key"));
                    aMap.put("icon_key", anItemList.get("icon_key"));
                    aMap.put("android_controller", anItemList.get("android_controller"));
                    aResult.add(new SectionListItem(aMap, sHeading));
                }
            }
        }


        return aResult;
    }

    /**
     * Called from the tab-change listener set in onCreateContentView; repaints all tabs so the
     * newly current one gets the selected style.
     */
    public void onTabSwitched() {

        drawSelectedTab(tabHost);
    }

    /**
     * Repaints every tab with the normal style only. drawSelectedTab then paints the current tab
     * over it. Roundness is scaled by 10, so 0.5 becomes a radius of 5. Each tab gets its own
     * drawable.
     */
    public void drawTabHost(TabHost tabHost){
        try {
            TabStyle tabStyle = new TabStyle();
            tabStyle.applyStyles(this.normal, null);

            // Height, width and padding are reset on every call, so this method also fixes tab
            // sizes each time the tab changes.
            for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
                LayerDrawable shape = Utils.getCustomDrawable(getActivity(),
                        tabStyle.getBackgroundColor(), tabStyle.getBackgroundColor(),
                        tabStyle.getBorderColor(), 0 ,tabStyle.getRoundness() * 10f, 4f);
                tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(shape);


                ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).
                        setTypeface(tabStyle.getFontFamily());
                ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).
                        setTextColor(tabStyle.getTextColor());

                // 44 dp and 6 dp converted to pixels, e.g. at density 2.0 the tab is 88 px high
                // with 12 px padding on each side.
                int itemHeight = (int)(44 * getResources().getDisplayMetrics().density);
                tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = itemHeight;

                float leftRightPadding = 6 * getResources().getDisplayMetrics().density;
                float topBottomPadding = 6 * getResources().getDisplayMetrics().density;
                tabHost.getTabWidget().getChildAt(i).setPadding((int) leftRightPadding, (int) topBottomPadding, (int) leftRightPadding, (int) topBottomPadding);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Paints in two passes: drawTabHost paints every tab with the normal style, then only the
     * current tab is painted again with normal merged with selected. Any exception is logged and
     * leaves tabs as far as painted.
     */
    public void drawSelectedTab(TabHost tabHost) {
        try {
            // change style of tab selected
            drawTabHost(tabHost);

            TabStyle tabStyle = new TabStyle();
            // Selected values override normal ones key by key; keys absent from selected keep the
            // normal value. Example: normal {background-color red, text-color white} and selected
            // {background-color blue} give a blue tab with white text.
            tabStyle.applyStyles(this.normal, this.selected);

            LayerDrawable selectedShape = Utils.getCustomDrawable(getActivity(),
                    tabStyle.getBackgroundColor(), tabStyle.getBackgroundColor(), tabStyle.getBorderColor(),
                    0f, tabStyle.getRoundness() * 10f, 4f);

            // getCurrentTab is the index of the visible tab, which is also its child index in the
            // tab widget.
            tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundDrawable(selectedShape);
            ((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title)).
                    setTypeface(tabStyle.getFontFamily());
            ((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title)).
                    setTextColor(tabStyle.getTextColor());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getDeviceWidth() {
        // Width in pixels of the whole display, read from the application's resources rather than
        // from this window.
        DisplayMetrics display = this.getApplication().getResources().getDisplayMetrics();
        return display.widthPixels;
    }

    @Override
    public boolean hasInForYouLogin() {
        return InforYouLoginHelper.hasInForYouLogin();
    }

    @Override
    public void onCreateContentView() {
        // Each tab keeps its intent and falls back to the unresolved title when the title lookup fails

        // news
        try {
            // The "news" section; each child intent is marked with "isChild" and "isTab" through
            // Utils.copyBundleValue.
            if (active_sections.contains("news")) {
                Intent newsControllerActivity = null;
                String tabTitle = null;
                try {
                    newsControllerActivity = new Intent(activity, FavoritesNewsListActivity.class);
                    Utils.copyBundleValue("isChild", true, newsControllerActivity);
                    Utils.copyBundleValue("isTab", true, newsControllerActivity);
                    String title_key = "app_std_news_view_title"+localeString;
                    // With localeString "_es" the key tried first is "app_std_news_view_title_es";
                    // the plain key is used when that returns null or empty.
                    tabTitle = IPConstants.getKeySafely(title_key);
                    if (tabTitle == null || tabTitle.length() == 0) {
                        title_key = "app_std_news_view_title";
                        tabTitle = IPConstants.getKeySafely(title_key);
                    }
                    // The looked-up value is normalized and used as the name of a string resource
                    // in this package; when no such resource exists getIdentifier returns 0 and
                    // getString throws, so the catch keeps the unresolved value.
                    tabTitle = getContext().getResources().getString(
                            getContext().getApplicationContext().getResources().getIdentifier(
                                    StringUtils.normalizeForLocalization(tabTitle), "string", getContext().getPackageName()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if (newsControllerActivity == null) {
                        newsControllerActivity = new Intent(activity, FavoritesNewsListActivity.class);
                    }
                }
                tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tabTitle).setContent(newsControllerActivity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // events
        try {
            if (active_sections.contains("events")) {
                Intent eventsControllerActivity = null;
                String tabTitle = null;
                try {
                    // create intent for events and key attributes
                    eventsControllerActivity = new Intent(activity, FavoritesEventsListActivity.class);
                    Utils.copyBundleValue("isChild", true, eventsControllerActivity);
                    Utils.copyBundleValue("isTab", true, eventsControllerActivity);
                    String title_key = "app_std_events_view_title"+localeString;
                    tabTitle = IPConstants.getKeySafely(title_key);
                    if (tabTitle == null || tabTitle.length() == 0) {
                        title_key = "app_std_events_view_title";
                        tabTitle = IPConstants.getKeySafely(title_key);
                    }
                    tabTitle = getContext().getResources().getString(
                            getContext().getApplicationContext().getResources().getIdentifier(
                                    StringUtils.normalizeForLocalization(tabTitle), "string", getContext().getPackageName()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if (eventsControllerActivity == null) {
                        eventsControllerActivity = new Intent(activity, FavoritesEventsListActivity.class);
                    }
                }
                tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tabTitle).setContent(eventsControllerActivity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // videos
        try {
            // The section name here is "videogallery", not "videos".
            if (active_sections.contains("videogallery")) {
                Intent videosControllerActivity = null;
                String tabTitle = null;
                try {
                    videosControllerActivity = new Intent(activity, FavoritesVideosListActivity.class);
                    Utils.copyBundleValue("isChild", true, videosControllerActivity);
                    Utils.copyBundleValue("isTab", true, videosControllerActivity);
                    String title_key = "app_std_videogallery_view_title"+localeString;
                    tabTitle = IPConstants.getKeySafely(title_key);
                    if (tabTitle == null || tabTitle.length() == 0) {
                        title_key = "app_std_videogallery_view_title";
                        tabTitle = IPConstants.getKeySafely(title_key);
                    }
                    tabTitle = getContext().getResources().getString(
                            getContext().getApplicationContext().getResources().getIdentifier(
                                    StringUtils.normalizeForLocalization(tabTitle), "string", getContext().getPackageName()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if (videosControllerActivity == null) {
                        videosControllerActivity = new Intent(activity, FavoritesVideosListActivity.class);
                    }
                }
                tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(tabTitle).setContent(videosControllerActivity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // booking
        try {
            // The booking tab is enabled by the "courses" section name.
            if (active_sections.contains("courses")) {
                // Declared without a value, so both the try and the catch must assign it before
                // addTab can use it.
                String bookingTitle;
                Intent bookingControllerActivity = null;
                try {
                    bookingControllerActivity = new Intent(activity, FavoritesBookingListActivity.class);
                    Utils.copyBundleValue("isChild", true, bookingControllerActivity);
                    Utils.copyBundleValue("isTab", true, bookingControllerActivity);
                    String title_key = "app_std_booking_list_view_title"+localeString;
                    bookingTitle = IPConstants.getKeySafely(title_key);

                    if (bookingTitle == null || bookingTitle.length() == 0) {
                        // Unlike the other tabs, the fallback here is a different key, the
                        // day-selector title, and it has no locale suffix.
                        title_key = "app_std_booking_day_selector_view_title";
                        bookingTitle = IPConstants.getKeySafely(title_key);
                    }

                    bookingTitle = getContext().getResources().getString(
                            getContext().getApplicationContext().getResources().getIdentifier(
                                    StringUtils.normalizeForLocalization(bookingTitle), "string", getContext().getPackageName()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if (bookingControllerActivity == null) {
                        bookingControllerActivity = new Intent(activity, FavoritesBookingListActivity.class);
                    }
                    // Any failure in this block sets the title to the raw day-selector value,
                    // replacing the value found by the list-title lookup.
                    bookingTitle = IPConstants.getKeySafely("app_std_booking_day_selector_view_title");
                }
                tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(bookingTitle).setContent(bookingControllerActivity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // location
        try {
            if (active_sections.contains("locations")) {
                Intent locationsControllerActivity = null;
                String tabTitle = null;
                try {
                    // create intent for location and key attributes
                    locationsControllerActivity = new Intent(activity, FavoritesLocationsListActivity.class);
                    Utils.copyBundleValue("isChild", true, locationsControllerActivity);
                    Utils.copyBundleValue("isTab", true, locationsControllerActivity);
                    String title_key = "app_std_locations_view_title"+localeString;
                    tabTitle = IPConstants.getKeySafely(title_key);

                    if (tabTitle == null || tabTitle.length() == 0) {
                        title_key = "app_std_locations_view_title";
                        tabTitle = IPConstants.getKeySafely(title_key);
                    }
                    tabTitle = getContext().getResources().getString(
                            getContext().getApplicationContext().getResources().getIdentifier(
                                    StringUtils.normalizeForLocalization(tabTitle), "string", getContext().getPackageName()));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (locationsControllerActivity == null) {
                        locationsControllerActivity = new Intent(activity, FavoritesLocationsListActivity.class);
                    }
                }
                tabHost.addTab(tabHost.newTabSpec("tab5").setIndicator(tabTitle).setContent(
                        locationsControllerActivity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // e-commerce
        try {
            // Enabled by "ecommerce_product"; its title comes from the "product2" keys, while the
            // "products" tab below uses the "product" keys.
            if (active_sections.contains("ecommerce_product")) {
                Intent eComControllerActivity = null;
                String tabTitle = null;
                try {
                    eComControllerActivity = new Intent(activity, FavoritesEComProductsListActivity.class);
                    Utils.copyBundleValue("isChild", true, eComControllerActivity);
                    Utils.copyBundleValue("isTab", true, eComControllerActivity);
                    String title_key = "app_std_product2_view_title"+localeString;
                    tabTitle = IPConstants.getKeySafely(title_key);
                    if (tabTitle == null || tabTitle.length() == 0) {
                        title_key = "app_std_product2_view_title";
                        tabTitle = IPConstants.getKeySafely(title_key);
                    }
                    tabTitle = getContext().getResources().getString(
                            getContext().getApplicationContext().getResources().getIdentifier(
                                    StringUtils.normalizeForLocalization(tabTitle), "string", getContext().getPackageName()));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (eComControllerActivity == null) {
                        eComControllerActivity = new Intent(activity, FavoritesEComProductsListActivity.class);
                    }
                }
                tabHost.addTab(tabHost.newTabSpec("tab6").setIndicator(tabTitle).setContent(eComControllerActivity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // products
        try {
            if (active_sections.contains("products")) {
                Intent productsControllerActivity = null;
                String tabTitle = null;
                try {
                    productsControllerActivity = new Intent(activity, FavoritesProductsListActivity.class);
                    Utils.copyBundleValue("isChild", true, productsControllerActivity);
                    Utils.copyBundleValue("isTab", true, productsControllerActivity);
                    String title_key = "app_std_product_view_title"+localeString;
                    tabTitle = IPConstants.getKeySafely(title_key);
                    if (tabTitle == null || tabTitle.length() == 0) {
                        title_key = "app_std_product_view_title";
                        tabTitle = IPConstants.getKeySafely(title_key);
                    }
                    tabTitle = getContext().getResources().getString(
                            getContext().getApplicationContext().getResources().getIdentifier(
                                    StringUtils.normalizeForLocalization(tabTitle), "string", getContext().getPackageName()));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (productsControllerActivity == null) {
                        productsControllerActivity = new Intent(activity, FavoritesProductsListActivity.class);
                    }
                }
                tabHost.addTab(tabHost.newTabSpec("tab7").setIndicator(tabTitle).setContent(productsControllerActivity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // poi
        try {
            if (active_sections.contains("poi")) {
                Intent poiControllerActivity = null;
                String tabTitle = null;
                try {
                    poiControllerActivity = new Intent(activity, FavoritesPOIsListActivity.class);
                    Utils.copyBundleValue("isChild", true, poiControllerActivity);
                    Utils.copyBundleValue("isTab", true, poiControllerActivity);
                    String title_key = "app_std_points_of_interest_view_title"+localeString;
                    tabTitle = IPConstants.getKeySafely(title_key);
                    if (tabTitle == null || tabTitle.length() == 0) {
                        title_key = "app_std_points_of_interest_view_title";
                        tabTitle = IPConstants.getKeySafely(title_key);
                    }
                    tabTitle = getContext().getResources().getString(
                            getContext().getApplicationContext().getResources().getIdentifier(
                                    StringUtils.normalizeForLocalization(tabTitle), "string", getContext().getPackageName()));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (poiControllerActivity == null) {
                        poiControllerActivity = new Intent(activity, FavoritesPOIsListActivity.class);
                    }
                }
                tabHost.addTab(tabHost.newTabSpec("tab8").setIndicator(tabTitle).setContent(poiControllerActivity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // staff
        try {
            if (active_sections.contains("staff")) {
                Intent staffControllerActivity = null;
                String tabTitle = null;
                try {
                    staffControllerActivity = new Intent(activity, FavoritesStaffListActivity.class);
                    Utils.copyBundleValue("isChild", true, staffControllerActivity);
                    Utils.copyBundleValue("isTab", true, staffControllerActivity);
                    String title_key = "app_std_staff_view_title"+localeString;
                    tabTitle = IPConstants.getKeySafely(title_key);
                    if (tabTitle == null || tabTitle.length() == 0) {
                        title_key = "app_std_staff_view_title";
                        tabTitle = IPConstants.getKeySafely(title_key);
                    }
                    tabTitle = getContext().getResources().getString(
                            getContext().getApplicationContext().getResources().getIdentifier(
                                    StringUtils.normalizeForLocalization(tabTitle), "string", getContext().getPackageName()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if (staffControllerActivity == null) {
                        staffControllerActivity = new Intent(activity, FavoritesStaffListActivity.class);
                    }
                }
                tabHost.addTab(tabHost.newTabSpec("tab9").setIndicator(tabTitle).setContent(staffControllerActivity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // services
        try {
            // The "services" tab reuses the booking variable names but starts
            // FavoritesServicesListActivity with the services title keys.
            if (active_sections.contains("services")) {
                String bookingTitle = null;
                Intent bookingControllerActivity = null;
                try {
                    bookingControllerActivity = new Intent(activity, FavoritesServicesListActivity.class);
                    Utils.copyBundleValue("isChild", true, bookingControllerActivity);
                    Utils.copyBundleValue("isTab", true, bookingControllerActivity);
                    String title_key = "app_std_services_view_title"+localeString;
                    bookingTitle = IPConstants.getKeySafely(title_key);

                    if (bookingTitle == null || bookingTitle.length() == 0) {
                        title_key = "app_std_services_view_title";
                        bookingTitle = IPConstants.getKeySafely(title_key);
                    }

                    bookingTitle = getContext().getResources().getString(
                            getContext().getApplicationContext().getResources().getIdentifier(
                                    StringUtils.normalizeForLocalization(bookingTitle), "string", getContext().getPackageName()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if (bookingControllerActivity == null) {
                        bookingControllerActivity = new Intent(activity, FavoritesServicesListActivity.class);
                    }
                }
                tabHost.addTab(tabHost.newTabSpec("tab10").setIndicator(bookingTitle).setContent(bookingControllerActivity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // style tabs
        drawSelectedTab(tabHost);

        // Set after drawSelectedTab so that tab switches triggered by later user taps repaint
        // through onTabSwitched.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {

                // change style upon tab switch
                onTabSwitched();
            }
        });

        // Called after the tabs are built and styled, even when some sections failed.
        hideProgressDialog();
    }

    /**
     * Holds one resolved tab look: starts from fixed defaults and is overwritten by the style maps
     * passed to applyStyles, in the order given.
     */
    private class TabStyle{

        /**
         * Defaults used when a style map is null, empty or lacks a key: black background and
         * border, white text, no border and no rounding.
         */
        private int backgroundColor = Color.BLACK;
        private int borderWidth = 0;
        private float roundness = 0;
        /**
         * Field initializers run on construction, so the font manager is asked for its font for a
         * null name before any style is applied.
         */
        private Typeface fontFamily = FontManager.getInstance(getActivity()).getFont(null);
        private int textColor = Color.WHITE;
        private int borderColor = Color.BLACK;

        public TabStyle(){

        }

        /**
         * Empty or null maps are skipped; the second map is applied after the first so its keys
         * override.
         */
        public void applyStyles(HashMap<String, Object> normalStyles, HashMap<String, Object> selectedStyles){

            if(normalStyles!=null&&normalStyles.size()!=0){
                addStyle(normalStyles);
            }
            if(selectedStyles!=null&&selectedStyles.size()!=0){
                addStyle(selectedStyles);
            }
        }

        /**
         * Each key is read in its own try, so a missing key (toString on null throws) or an
         * unparsable value is logged and only that attribute keeps its earlier value.
         */
        private void addStyle(HashMap<String, Object> style){
            try {
                backgroundColor = ColorParser.parseColor(style.get("background-color").toString());
            } catch(Exception e){
                e.printStackTrace();
            }
            try {
                // Parsed as a float and truncated, e.g. "1.7" becomes 1.
                borderWidth = (int)Float.parseFloat(style.get("border-width").toString());
            } catch(Exception e){
                e.printStackTrace();
            }
            try {
                // Stored unscaled; the drawing methods multiply it by 10 when building the tab
                // shape.
                roundness = Float.parseFloat(style.get("roundness").toString());
            } catch(Exception e){
                e.printStackTrace();
            }
            try {
                fontFamily = FontManager.getInstance(getActivity()).
                        getFont(style.get("font-family").toString());
            } catch(Exception e){
                e.printStackTrace();
            }
            try {
                // Unlike the background and border colors, the text color is parsed with white
                // passed as a second argument to ColorParser.parseColor.
                textColor = ColorParser.parseColor(style.get("text-color").toString(), Color.WHITE);
            } catch(Exception e){
                e.printStackTrace();
            }
            try {
                borderColor = ColorParser.parseColor(style.get("border-color").toString());
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * The drawing methods pass this value as both of the first two color arguments of
         * Utils.getCustomDrawable.
         */
        public int getBackgroundColor(){
            return backgroundColor;
        }

        public int getBorderWidth(){
            return borderWidth;
        }

        /**
         * Raw value from the style map; callers scale it by 10 before drawing.
         */
        public float getRoundness(){
            return roundness;
        }

        /**
         * Set on each tab title's TextView by drawTabHost and drawSelectedTab.
         */
        public Typeface getFontFamily(){
            return fontFamily;
        }

        public int getTextColor(){
            return textColor;
        }

        /**
         * Passed to Utils.getCustomDrawable together with the background color when each tab shape
         * is built.
         */
        public int getBorderColor(){
            return borderColor;
        }
    }

}
