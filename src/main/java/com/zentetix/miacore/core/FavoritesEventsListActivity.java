/*
 * Lists the user's saved event favorites and opens the event detail screen for a tapped row.
 * onCreateContentView sets the click listener, adds the header once and calls query, which defers
 * to requery. requery loads the "events" favorites into mOfflineDataSet behind an
 * EventsArrayAdapter, or shows the "nofavorite" state. The detail activity class is resolved at
 * runtime through Factory.of(Controller.class) by the name "EventDetailViewController". Content is
 * rebuilt on every onResume and reloaded on onRestart.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * favorites view which shows the event entries of TABLE_FAVORITES.
 */
public final class FavoritesEventsListActivity extends FavoritesListActivity {
    @Override
    protected void onResume() {
        try {
            // Each resume resets the listener and reloads favorites; the header itself is built
            // only on the first pass.
            mainContainer.setBackgroundColor(0x00000000);
            onCreateContentView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * initializes variable
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first: it sets the layout, creates mListView in setUI and
        // clears headerAdded.
        super.onCreate(savedInstanceState);
        activity = this;
        mContext = this;
        // onResume repeats this call right after, so the first start queries twice.
        onCreateContentView();

        hideProgressDialog();
    }

    @Override
    public void onCreateContentView() {
        super.onCreateContentView();
        mainContainer.setBackgroundColor(0x00000000);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // get Events row
                int intposition = NumberUtils.safeLongToInt(id);
                // The row id is used, not the position, because the header added in addHeaderView
                // takes list position 0.
                String uniqueid = "";
                try {
                    uniqueid = getUniqueId(intposition);

                    // A swipe on the row, recorded by the list's touch listener, raises the
                    // removal dialog instead of opening details.
                    if (swipeDetector.swipeDetected()) {
                        onCancelAlert(uniqueid);
                        return;
                    }
                    // Only ItemNotFoundException is caught here; an empty id simply opens nothing.
                    if (StringUtils.isNotEmpty(uniqueid)) {
                        // open Event detail
                        Intent childActivity = new Intent(
                                getActivity(),
                                Factory.of(Controller.class)
                                        .getControllerClass(
                                                "EventDetailViewController"));
                        // Marks the launch as coming from favorites and as a child screen; unlike
                        // the booking list, no day, location or token extras are sent.
                        childActivity.putExtra("from_favorite", "yes");
                        childActivity.putExtra("uniqueid", uniqueid);
                        childActivity.putExtra("isChild", true);
                        startActivity(childActivity);
                    }

                } catch (ItemNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });
        addHeaderView();
        query();
    }

    /**
     * set custom header view
     */
    @Override
    public void addHeaderView() {

        // The header is added once; later rebuilds (onResume) return here.
        if (headerAdded) {
            return;
        }
        // Set before any inflation, so a failure further on still prevents a second header.
        headerAdded = true;
        //check for header setting
        tableHeader = (LinearLayout) getLayoutInflater().inflate(
                R.layout.cc_table_header, null);
        tvHeaderTitle = (MarqueeTextView) tableHeader
                .findViewById(R.id.table_title_header);
        tableHeader.setVisibility(View.VISIBLE);
        tvHeaderTitle.setVisibility(View.VISIBLE);
        if (IPConstants.app_settings.containsKey("app_has_header")
                && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase(
                "yes")) {
            if (IPConstants.app_settings.containsKey("app_has_custom_header")
                    && IPConstants.getKeySafely("app_has_custom_header")
                    .equalsIgnoreCase("yes")) {
                // Custom headers get the "events" style, and the layout returned replaces
                // tableHeader.
                String mmiaHeaderStyle = "events";
                tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(),
                        tableHeader, mmiaHeaderStyle);
            } else {
                tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(),
                        tableHeader, null);
            }
            // The title comes from app_std_events_view_title for uncategorised lists and from
            // component otherwise. It is upper-cased when app_std_title_header_uppercase is "yes".
            if (!isCategorised) {
                if (IPConstants.app_settings
                        .containsKey("app_std_title_header_uppercase")
                        && IPConstants
                        .getKeySafely("app_std_title_header_uppercase")
                        .equalsIgnoreCase("yes")) {

                    tvHeaderTitle
                            .setText(IPConstants.getKeySafely(
                                    "app_std_events_view_title").toUpperCase(Locale.getDefault()));
                } else {
                    tvHeaderTitle
                            .setText(IPConstants.getKeySafely(
                                    "app_std_events_view_title"));
                }
            } else {
                if (IPConstants.app_settings
                        .containsKey("app_std_title_header_uppercase")
                        && IPConstants
                        .getKeySafely("app_std_title_header_uppercase")
                        .equalsIgnoreCase("yes")) {

                    tvHeaderTitle
                            .setText(component.toUpperCase(Locale.getDefault()));
                } else {
                    tvHeaderTitle.setText(Utils
                            .capitalizeFirstLetters(component));
                }
            }
            // An intent-supplied title_header wins over the configured title.
            if (Utils.isNotEmpty(getIntent().getStringExtra("title_header"))) {
                tvHeaderTitle.setText(getIntent()
                        .getStringExtra("title_header"));
            }
            try {
                // If a string resource is named after the lower-cased title, its localised text
                // replaces the title. Otherwise getIdentifier yields 0, getString throws, and the
                // text stays.
                tvHeaderTitle.setText(getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(
                        tvHeaderTitle.getText().toString().toLowerCase(), "string",
                        getContext().getPackageName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            FontManager fontManager;
            Typeface face;
            String font;
            int size;
            int color;
            try {
                font = IPConstants
                        .getKeySafely("app_std_title_header_font");
                // A non-numeric size throws before any setter runs, leaving font, size and color
                // as inflated.
                size = Integer.parseInt(IPConstants
                        .getKeySafely("app_std_title_header_size"));
                color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
                fontManager = FontManager.getInstance(getContext());
                face = fontManager.getFont(font);
                tvHeaderTitle.setTypeface(face);
                tvHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                tvHeaderTitle.setTextColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Hidden but still attached by the add below, so the header always occupies list
            // position 0.
            tableHeader.setVisibility(View.GONE);
            try {
                mListView.removeHeaderView(tableHeader);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        mListView.addHeaderView(tableHeader);
    }

    /**
     * requery
     */
    @Override
    public void onRestart() {
        super.onRestart();
        activity = this;
        mContext = this;
        // Reloads after returning from a stop; onResume follows and rebuilds the content again.
        requery();
    }

    /**
     * set list of favorites
     */
    public void query() {
        requery();
    }

    /*
     * requery
     */
    public void requery() {
        Cursor mServeCursor = null;

        // A fresh cursor over favorites of type "events" on each call.
        mServeCursor = mDatabaseHelper.getFavorites("events");

        if (mServeCursor.getCount() == 0) {
            mListView.setVisibility(View.GONE);
            handleExceptions(offlineBody, loadingDialog, "nofavorite");
        } else {
            if (mServeCursor.getCount() > 0) {
                // Rows are copied into mOfflineDataSet, which the click handlers and the removal
                // dialog read; the list is shown before the new adapter is set.
                mOfflineDataSet = converter(mServeCursor);
                mListView.setVisibility(View.VISIBLE);
                offlineBody.setVisibility(View.GONE);
                mListView.setAdapter(new EventsArrayAdapter(getActivity(),
                        R.layout.events_list_row2, mOfflineDataSet));

            }
        }

        // Runs on both paths once the rows are copied.
        Utils.manageCursor(mServeCursor);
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
