/*
 * Shows vouchers as pages of a ViewPager, one page per voucher status, navigated either by a title
 * indicator or by a row of dynamic tabs chosen from a setting. onCreate sets the layout, stores
 * the instance in a static field, and then onCreateContentView builds the tabs, the indicator, the
 * pager adapter and its status list in that order. Page changes reported to PageListener update
 * mCurrentPage and the selected tab, while tab clicks move the indicator to the tapped page. The
 * list callbacks inherited from ZenteTixListActivity do nothing here, and getRowLayout returns 0.
 */
package com.zentetix.miacore.core;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VouchersViewPagerActivity extends ZenteTixListActivity {

    private ViewPager mPager;
    private TitlePageIndicator mIndicator;

    /**
     * Holds the index of the page last selected, either by swiping or by a tab click.
     */
    protected int mCurrentPage = 0;

    /**
     * Set to the last created instance in onCreate and returned by getPagerActivity; cleared in
     * onDestroy while it still refers to the instance being destroyed.
     */
    private static VouchersViewPagerActivity pagerActivity;
    private TabIndicatorView tivIndictor;
    private List<SingleTabView> currentTabs = new ArrayList<SingleTabView>();
    /**
     * Starts at 2 and becomes 3 when the gifted-voucher page is added.
     */
    private int limit_tabs = 2;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.pageviewer_pagetitles_events, R.id.pageviewer_pagetitles_events);
        // Assigned before the content is built, so getPagerActivity already returns this instance
        // while setup runs.
        pagerActivity = this;
        onCreateContentView();
    }

    private void generateVoucherTabs() {

        tabIndicatorLayout = (LinearLayout) findViewById(R.id.vtabs_container);
        dynamicTab = new DynamicTabView(getActivity());
        tabIndicatorLayout.addView(dynamicTab);

        String[] indexes = VoucherListTabs.getTabNames(mContext);
        // Builds one tab per name across the device width and returns the tab views; each one gets
        // the same click listener below.
        currentTabs = dynamicTab.addTabs(indexes,
                widthDevice, true, true);
        tivIndictor = (TabIndicatorView) dynamicTab.findViewById(R.id.tivIndictor);

        int len = currentTabs.size();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                currentTabs.get(i).setOnClickListener(tabClickListener);
            }
        }
    }


    @Override
    public void onCreateContentView() {

        // An exception at any step is only printed, and the remaining setup steps are skipped.
        try {
            generateVoucherTabs();
            if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
            }

            mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);

            mIndicator.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_event_tabs_color"))));

            if (IPConstants.app_settings.containsKey("app_std_title_event_tabs_color")) {
                mIndicator.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
                mIndicator.setFooterColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
                mIndicator.setSelectedColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
            }

            mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);

            mIndicator.setFooterIndicatorHeight(10f);

            mIndicator.setFooterLineHeight(5f);
            mIndicator.setOnPageChangeListener(new PageListener());

            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setOnPageChangeListener(new PageListener());

            // The pager adapter receives the tab titles here and its status list further down,
            // before it is attached to the pager.
            VouchersViewPagerAdapter pagerAdapter = new VouchersViewPagerAdapter(getSupportFragmentManager(), VoucherListTabs.getTitles(mContext));

            //Voucher status shown on each page, in page order
            ArrayList<Integer> status = new ArrayList<Integer>();
            status.add(0);

            // The gifted page (status 3) is inserted second only when the setting is "YES".
            // Otherwise the pages are 0, 1, 2.
            if (IPConstants.app_settings.containsKey("app_has_gifted_vouchers") && IPConstants.getKeySafely("app_has_gifted_vouchers").equalsIgnoreCase("YES")) {
                status.add(3);
                limit_tabs = 3;
            }

            status.add(1);
            status.add(2);

            pagerAdapter.setStatus(status);

            mPager.setAdapter(pagerAdapter);
            mIndicator.setViewPager(mPager);

            // When indicator_as_bread_crumb is "yes", breadCrumb becomes false and the tab row
            // replaces the indicator. With the key absent or holding any other value, the
            // indicator is shown and the tab row is hidden.
            boolean breadCrumb = true;
            if (IPConstants.app_settings.containsKey("indicator_as_bread_crumb")) {
                String breadProp = IPConstants.getKeySafely("indicator_as_bread_crumb");
                if (Utils.isNotEmpty(breadProp) && breadProp.equalsIgnoreCase("yes")) {
                    breadCrumb = false;
                }
            }

            int id = R.id.vtabs_container;
            if (breadCrumb) {
                mIndicator.setVisibility(View.VISIBLE);
                tabIndicatorLayout.setVisibility(View.GONE);
            } else {
                mIndicator.setVisibility(View.GONE);
                tabIndicatorLayout.setVisibility(View.VISIBLE);
                // Only in tab mode are the pager and the offline body moved below the tab
                // container so the tab row does not overlap them.
                RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
                paramsViewPager.addRule(RelativeLayout.BELOW, id);
                mPager.setLayoutParams(paramsViewPager);

                RelativeLayout.LayoutParams paramsOfflineBody = (RelativeLayout.LayoutParams) offlineBody.getLayoutParams();
                paramsOfflineBody.addRule(RelativeLayout.BELOW, id);
                offlineBody.setLayoutParams(paramsOfflineBody);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (v instanceof SingleTabView) {
                    SingleTabView singleTab = (SingleTabView) v;
                    // The tab's tag must be the page index as a string. A non-numeric tag throws
                    // and is caught, and the indicator is moved only when the tag stored under
                    // R.id.id is non-empty, though mCurrentPage is updated either way.
                    int position = Integer.valueOf((String) singleTab.getTag());

                    if (Utils.isNotEmpty((String) singleTab.getTag(R.id.id))) {
                        if (position > -1 && mIndicator != null) {
                            mIndicator.setViewPager(mPager, position);
                        }
                    }
                    mCurrentPage = position;

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    };

    public static VouchersViewPagerActivity getPagerActivity() {
        return pagerActivity;
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only if it still points to this instance, so a newer instance
        // registered in onCreate stays reachable.
        if (pagerActivity == this) {
            pagerActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private class PageListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {

            mCurrentPage = position;
            // Keeps the tab row in step with the page, so a swipe also changes the highlighted
            // tab.
            selectTab(position);
            mIndicator.setViewPager(mPager, position);


        }
    }

    /**
     * Runs only when the tab bar was built. position must be below the size of currentTabs; every
     * other tab is deselected.
     */
    private void selectTab(int position) {

        if (tivIndictor != null) {
            SingleTabView currentTab;
            // Throws IndexOutOfBoundsException if the page index is not below the number of tabs
            // built.
            currentTab = currentTabs.get(position);

            currentTab.setOnClickListener(tabClickListener);
            tivIndictor.setTabByIndex(position);
            currentTab.setSelected(true);
            // The indicator view is moved to the tab and redrawn before the other tabs are cleared
            // below.
            dynamicTab.invalidateTabIndicatorView(position);

            for (int i = 0; i < currentTabs.size(); i++) {
                if (i != position) {
                    currentTabs.get(i).setSelected(false);
                }
            }
        }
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
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> viewDataSet) {

    }

    @Override
    public void setVariablesForDataSets() {

    }

    @Override
    public int getRowLayout() {
        return 0;
    }

    @Override
    public void resetParams() {

    }

    @Override
    public void offlineListView() {

    }
}
