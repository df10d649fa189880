/*
 * Base screen for favorites lists: it inflates the favorites layout, builds the ListView in code
 * from app settings and handles removing a favorite. onCreate picks the layout, clears headerAdded
 * and calls setUI. setUI styles mListView, attaches the swipe detector and long-press handler,
 * adds the list to mainContainer and hides the error view. Subclasses then add their header and
 * supply query and requery, which must reload mOfflineDataSet and the adapter; onCancelAlert
 * depends on that, deleting the chosen favorite and then calling requery. The other list hooks
 * inherited from ZenteTixListActivity are left empty.
 */
package com.zentetix.miacore.core;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * base class for favorites view which shows the data of TABLE_FAVORITES with same ITEM_TYPE.
 * to be extended by other view elements to add needed customizations.
 */

public abstract class FavoritesListActivity extends ZenteTixListActivity {

    /**
     * Container the list is added to; subclasses also clear its background on each rebuild.
     */
    public LinearLayout mainContainer;
    /**
     * True once a subclass has attached its header.
     */
    public boolean headerAdded = false;
    /**
     * Also installed as the list's touch listener; click handlers ask it whether the gesture was a
     * swipe.
     */
    protected SwipeDetector swipeDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean has_navigation_bar = false;
        // With no extras, getExtras() returns null; the exception is caught and the plain layout
        // is used.
        try {
            has_navigation_bar = getIntent().getExtras().getBoolean(
                    "have_navigation_bar");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (has_navigation_bar) {
            setContentView(R.layout.favorites_list_view_layout, R.id.favorites_list_body_container);
        } else {
            setContentView(R.layout.favorites_list_view_layout);
        }
        ableNavTextColor(
                getResources().getString(R.string.favorite_cancel_alert_title),
                ColorParser.parseColor("#333333"), FontManager.getInstance(mContext).getFont(""));
        // Cleared before any subclass onCreateContentView runs, so their addHeaderView adds the header once.
        headerAdded = false;
        setUI();
    }

    private void setUI() {
        try {
            // A missing or non-numeric radius gives 0, so the setup below still runs.
            int radius = Utils.parseStringWithDeciamlToInt(IPConstants.getKeySafely("app_std_border_radius"));

            // Must run after setContentView, because the container and eView are looked up in the
            // inflated layout.
            mainContainer = (LinearLayout) findViewById(R.id.favorites_list_body_container);
            mListView = new ListView(getActivity());
            mListView.setId(R.id.favorites_list_view);
            mListView.setHeaderDividersEnabled(false);

            int rowSpace = 1;
            // Divider height in pixels, 1 when unset. A non-numeric value throws
            // NumberFormatException, which aborts the rest of setUI, so the list is never added to
            // the container.
            if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
                rowSpace = Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_space"));
            }

            Drawable d;
            // A missing key or "clear" gives a transparent divider; anything else is parsed as a
            // color.
            if (IPConstants.app_settings.containsKey("app_std_table_row_separator_color")) {
                if (IPConstants.getKeySafely("app_std_table_row_separator_color").
                        equalsIgnoreCase("clear")) {
                    d = new ColorDrawable(0x00000000);
                    mListView.setDivider(d);
                } else {
                    d = new ColorDrawable(ColorParser.parseColor(IPConstants.getKeySafely(
                            "app_std_table_row_separator_color")));
                    mListView.setDivider(d);
                }
            } else {
                d = new ColorDrawable(0x00000000);
                mListView.setDivider(d);
            }

            // Boxed mode (anything but "yes") uses a rounded-top background with border width 2,
            // where "clear" for either color means transparent.
            if (!IPConstants.getKeySafely("app_std_table_full_width")
                    .equalsIgnoreCase("yes")) {
                final int border = 2;

                int mmiaBoxBorder;

                if (!IPConstants.getKeySafely("app_std_box_border_color").
                        equalsIgnoreCase("clear")) {
                    mmiaBoxBorder = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
                } else {
                    mmiaBoxBorder = 0x00000000;
                }

                int mmiaTableBackground;

                if (!IPConstants.getKeySafely("app_std_bg_table_color").
                        equalsIgnoreCase("clear")) {
                    mmiaTableBackground = ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color"));
                } else {
                    mmiaTableBackground = 0x00000000;
                }

                GradientDrawable mmia_gradient_drawable = CustomGradientDrawable.getShapedDrawable(radius, mmiaTableBackground, mmiaBoxBorder, border, "round_top");
                mListView.setBackgroundDrawable(mmia_gradient_drawable);
            } else {
                mListView.setBackgroundColor(0x00000000);
            }
            mListView.setDividerHeight(rowSpace);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Boxed tables get 10-pixel side and top margins and a small inner padding; full-width
            // tables get none.
            if (!IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")) {
                layoutParams.setMargins(10, 10, 10, 0);
                mListView.setPadding(1, 1, 1, 3);
            } else {
                layoutParams.setMargins(0, 0, 0, 0);
                mListView.setPadding(0, 0, 0, 0);
            }
            mListView.setScrollingCacheEnabled(false);
            mListView.setCacheColorHint(Color.TRANSPARENT);
            mListView.setFadingEdgeLength(0);
            mListView.setSelector(R.drawable.list_selector);
            // Overrides the MATCH_PARENT height given above, so the list is sized by its rows.
            layoutParams.height = android.widget.LinearLayout.LayoutParams
                    .WRAP_CONTENT;
            mListView.setLayoutParams(layoutParams);


            // add gesture detector
            this.swipeDetector = new SwipeDetector();
            mListView.setOnTouchListener(swipeDetector);

            // Set OnLongClick listener to list view
            mListView.setLongClickable(true);
            // Any long press, swipe or not, opens the removal dialog; returning true consumes the
            // event so no item click follows.
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                    // get Events row
                    int intposition = NumberUtils.safeLongToInt(id);
                    String uniqueid = "";
                    try {
                        uniqueid = getUniqueId(intposition);
                        if (swipeDetector.swipeDetected()) {
                            onCancelAlert(uniqueid);
                        } else {
                            onCancelAlert(uniqueid);
                        }
                    } catch (ItemNotFoundException e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            });
            mainContainer.addView(mListView);
            // offlineBody starts hidden; the subclass requery shows it through handleExceptions
            // when there are no favorites.
            offlineBody = (ErrorView) findViewById(R.id.eView);
            offlineBody.setVisibility(View.GONE);

            setAd();

        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * set list of favorites
     */
    public abstract void query();

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /*
     * requery
     */
    public abstract void requery();

    /**
     * Left empty: favorites screens load their data through query and requery instead of these
     * list hooks.
     */
    @Override
    public void setVariablesForDataSets() {

    }

    @Override
    public void resetParams() {

    }

    @Override
    public void onCreateContentView() {

    }

    @Override
    public void populateListView(
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mCursor) {

    }

    @Override
    public void offlineListView() {

    }

    @Override
    public int getRowLayout() {
        // No shared row layout; each subclass passes its own to the adapter it creates in requery.
        return 0;
    }

    /**
     * Shows the remove-favorite confirmation; confirming removes it and reloads the list.
     *
     * @param uniqueid unique id of the selected favorite
     */
    protected void onCancelAlert(String uniqueid) {
        // Skips the dialog when the activity is finishing, as its window may already be gone.
        if (!isFinishing()) {
            AlertDialog.Builder fb;
            // When hosted inside a parent activity, the dialog is built on the parent's context.
            if (getParent() != null) {
                fb = new AlertDialog.Builder(getParent());
            } else {
                fb = new AlertDialog.Builder(this);
            }
            fb.setTitle(getResources().getString(
                    R.string.favorite_cancel_alert_title));
            fb.setMessage(getResources().getString(
                    R.string.favorite_cancel_alert_message));

            fb.setPositiveButton(getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes every loaded row with this unique id, each with its own
                            // item_type. requery then reloads the list or shows the empty state.
                            // uniqueid must be non-null here.
                            for (ConcurrentHashMap<String, String> row : mOfflineDataSet)
                                if (uniqueid.equals(row.get("uniqueid"))) mDatabaseHelper.deleteFavorite(uniqueid, row.get("item_type"));
                            requery();
                            dialog.dismiss();

                        }
                    });
            fb.setNegativeButton(getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // No only dismisses; nothing is deleted.
                            dialog.dismiss();
                        }
                    });

            fb.show();
        }

    }
}
