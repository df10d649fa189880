/*
 * Shows a swipeable tutorial: a ViewPager of TutorialFragment pages with a circle indicator and an
 * optional close button. onCreate styles the indicator from the IPConstants app settings. It
 * builds the pages from the "tutorial_pages" list in the "controller_args" intent extra and hands
 * them to the pager through TutorialFragmentAdapter. prepareTutorialFragments also sets showPager,
 * so it must run before the indicator's visibility is decided. Either the boolean "show_close"
 * extra or a "show_close" of "1" nested in the "controller_for_permissions" JSON makes the close
 * button visible, and nothing here hides it.
 */
package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class TutorialActivity extends FragmentActivity {

    //region static variables
    public static final String JSON_CONF_NAME = "JSON_CONF_NAME";
    //endregion

    //region variables
    private HackyViewPager viewPager;
    private CirclePageIndicator indicator;


    /**
     * Forwarding target for pager events; as a plain SimpleOnPageChangeListener, its callbacks do
     * nothing.
     */
    private ViewPager.SimpleOnPageChangeListener indicatorListener;

    private ImageButton close;
    /**
     * Cleared in prepareTutorialFragments when controller_args has show_pager equal to 0, which
     * then hides the indicator.
     */
    private Boolean showPager = true;
    //endregion

    //region overrided methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.tutorial_activity_layout);
        // This background colour is replaced below by the indicator_bg_color setting.
        int bg_color = ColorParser.parseColor(IPConstants.getKeySafely("tutorial_pager_view_bg_color"));

        close = (ImageButton) findViewById(R.id.close);
        viewPager = (HackyViewPager) findViewById(R.id.pager);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setBackgroundColor(bg_color);

        // Stroke width defaults to 1, and the radius below to 4; each default stays when its
        // setting is absent, empty or not a number.
        float indicator_stroke_width = 1;
        if (IPConstants.app_settings.containsKey("indicator_stroke_width")) {

            String s_indicator_stroke_width = IPConstants.getKeySafely("indicator_stroke_width");
            if (StringUtils.isNotEmpty(s_indicator_stroke_width)) {
                try {
                    indicator_stroke_width = Float.valueOf(s_indicator_stroke_width);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        indicator.setStrokeWidth(indicator_stroke_width);
        indicator.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_bg_color")));
        indicator.setPageColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_page_color")));
        indicator.setFillColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_fill_color")));
        indicator.setStrokeColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_stroke_color")));

        float indicator_circle_radius = 4;
        if (IPConstants.app_settings.containsKey("indicator_circle_radius")) {

            String s_indicator_circle_radius = IPConstants.getKeySafely("indicator_circle_radius");
            if (StringUtils.isNotEmpty(s_indicator_circle_radius)) {
                try {
                    indicator_circle_radius = Float.valueOf(s_indicator_circle_radius);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // The radius setting is in dp, so 4 at density 2.0 gives an 8 px circle radius.
        indicator.setRadius(indicator_circle_radius * getResources().getDisplayMetrics().density);

        indicatorListener = new ViewPager.SimpleOnPageChangeListener();

        // The close image is looked up by name through ImageManager.
        Bitmap close_bmp = new ImageManager(this).getImageF("app_std_tutorial_close_button_image_workout");
        close.setImageBitmap(close_bmp);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialActivity.this.finish();
            }
        });

        // Must run before the showPager check below, since it sets that flag.
        ArrayList<Fragment> pages = prepareTutorialFragments();

        TutorialFragmentAdapter fAdapter = new TutorialFragmentAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(fAdapter);

        // Every pager callback is passed on unchanged to indicatorListener.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicatorListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                indicatorListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                indicatorListener.onPageScrollStateChanged(state);
            }
        });

        indicator.setViewPager(viewPager);

        if (!showPager)
            indicator.setVisibility(View.GONE);

        // The plain boolean extra is one way to show the close button; it defaults to false.
        if (this.getIntent().getBooleanExtra("show_close", false))
            close.setVisibility(View.VISIBLE);

        final Object oControllerPermission = Utils.getBundleValue(this.getIntent(), "controller_for_permissions");
        final String sControllerPermission = oControllerPermission != null ? oControllerPermission.toString() : null;
        try {
            // The chain runs from the controller_for_permissions JSON to its controller_args
            // string, which is parsed again as JSON, and then to its show_close value. optString
            // yields "" when a key is absent, and new JSONObject("") throws. A missing level
            // therefore ends in the catch and leaves the button unchanged.
            JSONObject jsonControllerPermission = sControllerPermission != null ? new JSONObject(sControllerPermission) : new JSONObject();
            final String sControllerExtra = jsonControllerPermission.optString("controller_args");

            JSONObject jsonControllerExtra = sControllerExtra != null ? new JSONObject(sControllerExtra) : new JSONObject();
            final String sShowClose = jsonControllerExtra.optString("show_close");

            if (sShowClose != null && sShowClose.equalsIgnoreCase("1")) {
                close.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onCreate(savedInstanceState);
    }

    //endregion

    //region Tutorial Custom Adapter
    public class TutorialFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * The list is built once in onCreate, and getItem returns those same instances instead of
         * creating new ones.
         */
        private ArrayList<Fragment> tutorials = new ArrayList<Fragment>();

        public TutorialFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fTutorials) {
            super(fm);
            this.tutorials = fTutorials;
        }

        public ArrayList<Fragment> getTutorials() {
            return tutorials;
        }

        public void setTutorials(ArrayList<Fragment> fTutorials) {
            this.tutorials = fTutorials;
        }

        @Override
        public Fragment getItem(int position) {
            return this.tutorials.get(position);
        }

        @Override
        public int getCount() {
            // A null list, possible through setTutorials, counts as no pages.
            if (this.tutorials == null) {
                return 0;
            } else {
                return this.tutorials.size();
            }
        }

    }
    //endregion

    //region Private methods

    private ArrayList<Fragment> prepareTutorialFragments() {
        ArrayList<Fragment> tutorials = new ArrayList<Fragment>();
        String sControllerArgs = "";
        try {
            // Missing extras throw here and leave sControllerArgs as "".
            sControllerArgs = getIntent().getExtras().getString("controller_args");
        } catch (Exception e) {
        }

        // The args are parsed into a map; tutorial_pages must be a list of maps, and each map
        // becomes one page in list order, otherwise no pages are added.
        HashMap<String, Object> hmControllersArgsJSON = (HashMap<String, Object>) JSONParser.getInstance().parse(sControllerArgs, HashMap.class);
        Object oTutorialPages = hmControllersArgsJSON.get("tutorial_pages");
        if (oTutorialPages instanceof ArrayList<?>) {
            ArrayList<LinkedTreeMap<String, Object>> alPages = (ArrayList<LinkedTreeMap<String, Object>>) oTutorialPages;


            if (alPages != null && alPages.size() > 0) {
                for (LinkedTreeMap<String, Object> hmPage : alPages) {

                    // Each page reads text, subtitle, image and type, converted to strings by
                    // Utils.parseObjectToString.
                    String text_s = Utils.parseObjectToString(hmPage.get("text"));
                    String subtitle_s = Utils.parseObjectToString(hmPage.get("subtitle"));
                    String image_s = Utils.parseObjectToString(hmPage.get("image"));
                    String tutorial_type = Utils.parseObjectToString(hmPage.get("type"));

                    TutorialFragment tutorial = new TutorialFragment();
                    tutorial.setTutorial_type(tutorial_type);
                    tutorial.setText_s(text_s);
                    tutorial.setSubtitle_s(subtitle_s);
                    tutorial.setImage_s(image_s);

                    tutorials.add(tutorial);
                }
            }
        }


        Object oShowPager = hmControllersArgsJSON.get("show_pager");
        // Only a number read as a Double equal to 0 hides the indicator; the string "0" or any
        // other value leaves it shown.
        if (oShowPager instanceof Double && (Double) oShowPager == 0)
            showPager = false;

        return tutorials;
    }

    //endregion
}
