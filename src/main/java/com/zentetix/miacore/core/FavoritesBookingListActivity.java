/*
 * Shows the user's saved booking favorites in the list built by FavoritesListActivity and opens
 * BookingDetailActivity for a tapped row. onCreateContentView wires the row click handler, adds
 * the header once, then runs query, which defers to requery. requery loads the "booking" favorites
 * cursor, copies it into mOfflineDataSet and installs a new BookingArrayAdapter, or shows the
 * "nofavorite" state when there are none. A tap reads the row's unique id and weekday, while a
 * swipe on the same row raises the removal dialog instead. Content is rebuilt on every onResume
 * and reloaded on onRestart.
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
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * favorites view which shows the booking entries of TABLE_FAVORITES.
 */
public final class FavoritesBookingListActivity extends FavoritesListActivity {

    /**
     * selected day
     */
    private String selectedDay = "";

    /**
     * selected location id
     */
    private String default_location;

    private HashMap<String, String> loginMap = new HashMap<>(5);

    @Override
    protected void onResume() {
        try {
            // Rebuilds on each resume: the click listener is reset and the list is requeried,
            // while addHeaderView returns early after the first call because headerAdded stays
            // true.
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
        // super.onCreate inflates the layout, builds mListView in setUI and clears headerAdded,
        // and onCreateContentView relies on all three.
        super.onCreate(savedInstanceState);
        activity = this;
        mContext = this;
        // Android calls onResume right after, which runs onCreateContentView again, so favorites
        // are queried twice on first start.
        onCreateContentView();
        hideProgressDialog();
    }

    @Override
    public void onCreateContentView() {
        mainContainer.setBackgroundColor(0x00000000);
        try {
            // Read on each rebuild and handed to the detail screen as defaultLocation.
            default_location = mAppPreference
                    .getString("default_location_id");
            mListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent,
                                                View view,
                                                int position, long id) {
                            // get schedule row
                            int intposition = NumberUtils.safeLongToInt(id);
                            // The row id is used, not the position: the header added in
                            // addHeaderView takes list position 0, so positions are offset by one,
                            // while HeaderViewListAdapter passes ids through from the wrapped
                            // adapter.
                            String uniqueid = "";
                            try {
                                uniqueid = getUniqueId(intposition);
                                // The swipe detector is the list's touch listener, so a row that
                                // was swiped rather than tapped asks to remove the favorite
                                // instead of opening it.
                                if (swipeDetector.swipeDetected()) {
                                    onCancelAlert(uniqueid);
                                    return;
                                }
                                Locale locale = Locale.getDefault();
                                DateFormatSymbols dfs = new DateFormatSymbols(locale);
                                // getWeekdays is indexed from Calendar.SUNDAY = 1, with an empty
                                // entry at index 0.
                                String[] weekdays = dfs.getWeekdays();

                                selectedDay = getWeekDay(intposition);
                                String dayOfWeek = "";
                                if (selectedDay != null && selectedDay.length() > 0
                                        && !selectedDay.equalsIgnoreCase("")) {
                                    // The stored weekday counts from 0 = Sunday: "2" gives
                                    // weekdays[3], Tuesday in an English locale. A non-numeric
                                    // value throws NumberFormatException and a value above 6 runs
                                    // past the array; both are caught below, and no detail screen
                                    // opens.
                                    dayOfWeek = Utils.capitalizeFirstLetters(weekdays[Integer
                                            .valueOf(selectedDay)
                                            + 1]);
                                }
                                // An empty unique id opens nothing.
                                if (StringUtils.isNotEmpty(uniqueid)) {
                                    // open schedule details
                                    Intent childActivity = new Intent(
                                            FavoritesBookingListActivity.this,
                                            BookingDetailActivity.class);
                                    childActivity.putExtra("from_favorite",
                                            "yes");
                                    childActivity
                                            .putExtra("uniqueid", uniqueid);
                                    childActivity.putExtra("full_detail", true);
                                    childActivity.putExtra("dayOfWeek",
                                            dayOfWeek);
                                    childActivity.putExtra("selectedDay",
                                            selectedDay);
                                    childActivity.putExtra("defaultLocation",
                                            default_location);
                                    childActivity.putExtra("dayPosition", 0);
                                    // The current session token travels with the intent under
                                    // UserData.KEY_TOKEN.
                                    childActivity.putExtra(UserData.KEY_TOKEN,
                                            MIAAuthenticationService
                                                    .getInstance().session
                                                    .getToken());
                                    childActivity.putExtra("isChild",
                                            true);
                                    startActivity(childActivity);

                                }

                            } catch (ItemNotFoundException e) {
                                e.printStackTrace();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

            // Header first, then data: query ends in requery, which sets a new adapter each time.
            addHeaderView();
            query();
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        // Set before inflating, so the header is attached at most once per onCreate even if a
        // later step throws.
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
                // With custom headers on, the header is restyled as "scheduler"; the layout
                // returned replaces tableHeader from here on.
                String mmiaHeaderStyle = "scheduler";
                tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(),
                        tableHeader, mmiaHeaderStyle);
            } else {
                tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(),
                        tableHeader, null);
            }
            // Uncategorised lists take their title from app_std_booking_list_view_title.
            // Categorised ones show component, either upper-cased or with first letters
            // capitalised depending on app_std_title_header_uppercase.
            if (!isCategorised) {
                if (IPConstants.app_settings
                        .containsKey("app_std_title_header_uppercase")
                        && IPConstants
                        .getKeySafely("app_std_title_header_uppercase")
                        .equalsIgnoreCase("yes")) {

                    tvHeaderTitle
                            .setText(IPConstants.getKeySafely(
                                    "app_std_booking_list_view_title").toUpperCase(Locale.getDefault()));
                } else {
                    tvHeaderTitle
                            .setText(IPConstants.getKeySafely(
                                    "app_std_booking_list_view_title"));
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
            // A title_header extra from the launching intent overrides the configured title.
            if (Utils.isNotEmpty(getIntent().getStringExtra("title_header"))) {
                tvHeaderTitle.setText(getIntent()
                        .getStringExtra("title_header"));
            }
            try {
                // Treats the lower-cased title as a string resource name: "Favorites" looks up
                // R.string.favorites and shows its localised text. When no such resource exists,
                // getIdentifier returns 0, getString throws, and the catch keeps the current text.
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
                // Size and color are parsed before any setter runs, so a non-numeric size leaves
                // font, size and color as inflated.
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
            // With headers disabled the header is set GONE, but the add below still attaches it.
            tableHeader.setVisibility(View.GONE);
            try {
                mListView.removeHeaderView(tableHeader);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Reached in both branches, so a header row, visible or GONE, always sits at list position
        // 0.
        mListView.addHeaderView(tableHeader);
    }

    /**
     * returns day of week
     *
     * @param position
     * @return
     * @throws ItemNotFoundException
     */
    public String getWeekDay(int position) throws ItemNotFoundException {
        // Every failure is swallowed. An empty data set or an out-of-range position returns "",
        // and a row without a weekday key returns null, which the click handler treats as no day.
        String weekday = "";
        ConcurrentHashMap<String, String> item = new ConcurrentHashMap<>();
        try {
            if (mOfflineDataSet == null || mOfflineDataSet.size() == 0) {
                throw new ItemNotFoundException();
            }
            item = mOfflineDataSet != null && mOfflineDataSet.size() > 0 ? mOfflineDataSet
                    .get(position) : item;
            weekday = item.get("weekday");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return weekday;
    }

    /**
     * set list of favorites
     */
    @Override
    public void query() {
        requery();
    }

    /*
     * requery
     */
    @Override
    public void requery() {
        Cursor mServeCursor = null;
        // Reads the booking favorites afresh on each call; rows are copied into mOfflineDataSet,
        // which getWeekDay and the removal dialog then read.
        mServeCursor = mDatabaseHelper.getFavorites("booking");
        Log("COUNT: " + mServeCursor.getCount());
        // No favorites: the list is hidden and handleExceptions shows the "nofavorite" state in
        // offlineBody.
        if (mServeCursor.getCount() == 0) {
            mListView.setVisibility(View.GONE);
            handleExceptions(offlineBody, loadingDialog, "nofavorite");
        } else {
            mOfflineDataSet = converter(mServeCursor);
            // A new adapter replaces the old one on every requery, so the list reflects deletions
            // made through onCancelAlert.
            mListView.setAdapter(new BookingArrayAdapter(getActivity(),
                    R.layout.booking_list_row, mOfflineDataSet,
                    haveNetConnection(), "fao"));

            mListView.setVisibility(View.VISIBLE);
            offlineBody.setVisibility(View.GONE);
        }
        // Called on both paths, after the rows have been copied out.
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

    @Override
    public void onRestart() {
        super.onRestart();
        // Rebinds the shared activity and context references before reloading; onResume follows
        // and rebuilds the content again.
        activity = this;
        mContext = this;
        requery();
    }

}
