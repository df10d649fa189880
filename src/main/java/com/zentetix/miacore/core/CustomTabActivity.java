/*
 * Tab activity that paints each tab in its TabHost with a shaped, colored background. The first
 * tab gets rounded left corners, the last gets rounded right corners, and any tab between them
 * gets square corners. Colors come from app settings once onCreate has run. drawTabHost paints
 * every tab in the unselected colors and sets its height; drawSelectedTab calls it and then
 * repaints only the current tab in the selected colors, and onTabChanged reruns that on each
 * switch. The activity also sizes a logo image against the device width.
 */
package com.zentetix.miacore.core;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

/**
 * Tab activity that draws rounded, colored backgrounds for its tabs.
 *
 */
public class CustomTabActivity extends GenericTabActivity implements TabHost.OnTabChangeListener {

    /**
     * Gray fallback colors, used only until onCreate replaces them with settings values.
     */
    private int light_color = Color.LTGRAY;
    private int dark_color = Color.DKGRAY;
    private int darken_color = Color.GRAY;
    /**
     * Corner radii follow the RoundRectShape order of x,y pairs for top-left, top-right,
     * bottom-right and bottom-left. This array rounds only the two left corners by 20, and
     * rightShapeRadius rounds only the two right corners.
     */
    private float[] leftShapeRadius = new float[]{20, 20, 0, 0, 0, 0, 20, 20};
    private float[] centerShapeRadius = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    private float[] rightShapeRadius = new float[]{0, 0, 20, 20, 20, 20, 0, 0};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Overwrites the gray defaults, so tabs drawn before this point keep the default colors.
        light_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_android_light_color"));
        dark_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_android_dark_color"));
        darken_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_android_darken_color"));

    }

    /**
     * Repaints every tab whenever the selection changes, so the previously selected tab loses its
     * highlight.
     */
    @Override
    public void onTabChanged(String arg0) {
        drawSelectedTab(getTabHost());
    }

    /**
     * Custom method to set the background of Tabhost of 1st, last and remaining
     * tabs.
     *
     * @param tabhost
     *            - instance of TabHost widget.
     */
    public void drawTabHost(TabHost tabhost) {
        float dens = getResources().getDisplayMetrics().density;

        for (int i = 0; i < tabhost.getTabWidget().getTabCount(); i++) {

            // The first check wins, so a TabHost with a single tab gets the left-rounded shape.
            if (i == 0) {

                RoundRectShape roundShape = new RoundRectShape(
                        leftShapeRadius, null, null);

                // Unselected tabs pass dark_color and darken_color. The selected-tab drawable
                // later puts light_color and dark_color in those first two slots.
                CustomShapeDrawable cgd = new CustomShapeDrawable(
                        roundShape, dark_color, darken_color, darken_color, 2);

                (tabhost.getTabWidget().getChildAt(i))
                        .setBackgroundDrawable(cgd);


            } else if (i == tabhost.getTabWidget().getTabCount() - 1) {
                RoundRectShape roundShape = new RoundRectShape(
                        rightShapeRadius, null, null);

                CustomShapeDrawable cgd = new CustomShapeDrawable(
                        roundShape, dark_color, darken_color, darken_color, 2);

                (tabhost.getTabWidget().getChildAt(i))
                        .setBackgroundDrawable(cgd);


            } else {
                RoundRectShape roundShape = new RoundRectShape(
                        centerShapeRadius, null, null);

                CustomShapeDrawable cgd = new CustomShapeDrawable(
                        roundShape, dark_color, darken_color, darken_color, 2);

                (tabhost.getTabWidget().getChildAt(i))
                        .setBackgroundDrawable(cgd);

            }
            // Screen density turns the fixed tab height of 35 dp into pixels, for example 35 * 2.0
            // = 70 px.
            tabhost.getTabWidget().getChildAt(i).getLayoutParams().height = Math
                    .round(35 * dens);
        }

    }

    /**
     * Redraws all tabs and highlights the currently selected one.
     *
     * @param tabhost - instance of TabHost widget.
     */
    public void drawSelectedTab(TabHost tabhost) {
        // Resets every tab to the unselected look first, so only the current tab ends up
        // highlighted. The branches below pick the same corner shape that drawTabHost gave that
        // position.
        drawTabHost(tabhost);

        if (tabhost.getCurrentTab() == 0) { // If first tab


            RoundRectShape roundShape = new RoundRectShape(
                    leftShapeRadius, null, null);

            CustomShapeDrawable cgd = new CustomShapeDrawable(
                    roundShape, light_color, dark_color, darken_color, 2);

            (tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()))
                    .setBackgroundDrawable(cgd);


        } else if (tabhost.getCurrentTab() == tabhost.getTabWidget().getTabCount() - 1) { // If last tab

            RoundRectShape roundShape = new RoundRectShape(rightShapeRadius, null, null);

            CustomShapeDrawable cgd = new CustomShapeDrawable(
                    roundShape, light_color, dark_color, darken_color, 2);

            (tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()))
                    .setBackgroundDrawable(cgd);



        } else { // If any remaining tab in between first and last tab

            RoundRectShape roundShape = new RoundRectShape(
                    centerShapeRadius, null, null);

            CustomShapeDrawable cgd = new CustomShapeDrawable(
                    roundShape, light_color, dark_color, darken_color, 2);

            (tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()))
                    .setBackgroundDrawable(cgd);


        }

    }

    /**
     * Get the device width
     *
     * @return - the device width.
     */
    @SuppressWarnings("deprecation")
    public int getDeviceWidth() {

        // Width of the default display in pixels.
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Scale the cell logo with respect to the device width
     * @param logo_img - ImageView
     * @param image - Drawable
     */
    public void scaleLogo(ImageView logo_img, Drawable image) {

        // Scales the image so its width equals the device width divided by 2.15, keeping its
        // aspect ratio. For example, on a 1080 px wide screen a 200 x 100 image gives a target
        // width of 502, a scale of 2.51 and a height of round(251.16) = 251.
        int width = image.getMinimumWidth();
        final float scale = (float) (getDeviceWidth() / 2.15) / width;
        int height = Math.round(image.getMinimumHeight() * scale);
        // The cast requires the ImageView to sit in a RelativeLayout.
        RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) logo_img.getLayoutParams();
        lparams.height = height;
        lparams.width = (int) Math.round(getDeviceWidth() / 2.15);
        // A value of 0 removes any vertical-centering rule from the params.
        lparams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        logo_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo_img.setLayoutParams(lparams);
        logo_img.setImageDrawable(image);

    }
}
