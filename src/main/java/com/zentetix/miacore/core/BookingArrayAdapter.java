/*
 * Renders the rows of a booking list. Each row shows a name, an opening-hours range, an optional
 * area, a circular picture and a status block: available, full with a queue, closed, not yet open,
 * free, or already booked or queued by the user. getView reuses or inflates a row, hides it and
 * hands the row's string map to setCustomView, which applies per-view-type colours and then calls
 * bindView; bindView makes the row visible again only as its last step. Styling is read from
 * string entries in IPConstants.app_settings on every inflate and bind. The state builders all
 * work on the row's BookingViewHolder, and some also write the adapter-wide fields system_status
 * and titleParams, so those fields describe the most recently bound row rather than any particular
 * one.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("unchecked")
public final class BookingArrayAdapter extends CustomArrayAdapter implements IV2JSONKeys {

    /**
     * Written by notYetOpenSystem, availableSystem, overflowSystem, freeSystem and
     * closedSystemNew; bookedUserOnSystem and enquedUserOnSystem leave it as it was, so it holds
     * the state of the last row that reached one of the writing builders.
     */
    protected String system_status;
    /**
     * settings
     */
    private boolean haveNet, isSystemLocked;
    /**
     * Replaced by a new LoadImageForBooking on every bind that has an image, so it refers only to
     * the task started for the most recent such row.
     */
    private LoadImageForBooking loadImageTask;
    /**
     * Shared by all rows; newView and itemVisibility reload it from the row being handled before
     * adding rules, so the rules land on that row's own params.
     */
    private RelativeLayout.LayoutParams titleParams;

    /**
     * Caches every child view of a booking_list_row layout; newView stores it as the row's tag and
     * each later bind reads it back from there.
     */
    private static class BookingViewHolder {
        TextView title, subtitle, areaTextView;
        ImageView areaIcon;
        TextView tvOtherText, tvText, tvNumber, tvStatus;
        CircularImageView smallCircularPic;
        RelativeLayout imageContainer;
        View bar;
        LinearLayout rowContainer, booking_option, colorBar;
        LinearLayout viewsHolder;
        ImageView disclosureIcon;
        TableRow tablerow;
    }

    /**
     * getView checks whether this has text to decide which backing list to read, mDataSet or
     * mObjDataSet.
     */
    private String fao = "";

    /**
     * Use this constructor to create a new BookingArrayAdapter Object.
     *
     * @param context The current context.
     * @param idName  Layout's id.
     * @param data    list of SectionListItem, which sets the Items of the ListView.
     */
    public BookingArrayAdapter(Context context, int idName, CopyOnWriteArrayList<SectionListItem> data,
                               boolean haveNet, boolean isSystemLocked) {
        // isSystemLocked is only ever set here, and only availableSystem and overflowSystem read
        // it to switch to the paused colours.
        super(context, idName, data);
        this.haveNet = haveNet;
        this.isSystemLocked = isSystemLocked;

    }

    /**
     * This constructor never assigns isSystemLocked, so it stays false and rows built through it
     * never take the paused colours in availableSystem or overflowSystem.
     */
    public BookingArrayAdapter(Context context, int idName,
                               CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, boolean haveNet, String fao) {
        super(context, idName, data, "");
        this.fao = fao;
        this.haveNet = haveNet;
    }

    /**
     * Required by CustomArrayAdapter; all setup for this adapter happens per row in newView and
     * bindView.
     */
    @Override
    public void init() {
        // no need
    }

    /**
     * Returns the row for a list position, reusing convertView when the list recycles one. Any
     * exception is printed and the row is still returned, possibly hidden.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        View rowView = convertView;

        try {
            // Only inflated rows carry a BookingViewHolder tag, and every later step depends on
            // that tag being present.
            if (rowView == null) {
                rowView = newView(parentView);
            }

            // The row is hidden first, and only bindView's last line shows it again. If binding
            // stops partway, the row stays GONE instead of showing stale content from its previous
            // use.
            rowView.setVisibility(View.GONE);

            // When fao is empty, rows come from mObjDataSet, whose SectionListItem entries carry
            // their map in the map field. Otherwise they come from mDataSet, a list of plain maps.
            // A null map skips binding and leaves the row hidden.
            if (Utils.isEmpty(fao)) {
                Map<String, String> dataSet = mObjDataSet.get(position).map;
                if (dataSet != null) {
                    setCustomView(rowView, getItemViewType(position), dataSet);
                }
            } else {
                // The second argument passed to setCustomView is the view type, not the position.
                // setCustomView uses it as the index into the colour and icon arrays.
                ConcurrentHashMap<String, String> dataSet = mDataSet.get(position);
                if (dataSet != null) {
                    setCustomView(rowView, getItemViewType(position), dataSet);
                }
            }

            // Keep the position field updated to the position of the current showing item
            this.position = position;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Callers always get a non-null view here unless newView itself threw during inflation.
        return rowView;
    }

    /**
     * Despite its name, position holds the item view type passed in from getView. With three row
     * colours, for example, type 2 picks bookingColorDrawables[2] and disclosureIcons.get(2).
     * Exceptions are caught here, so a failure inside bindView only leaves the row hidden.
     */
    @Override
    protected void setCustomView(View view, int position, Map<String, String> data) {
        try {
            BookingViewHolder holder = (BookingViewHolder) view.getTag();
            holder.title.setTextColor(booking_title_color);

            holder.subtitle.setTextColor(booking_subtitle_color);

            holder.areaTextView.setTextColor(booking_label_color);

            // Row backgrounds are only applied when colours are configured. The drawable is shared
            // per type, so setting its alpha affects every row that uses that type.
            if (bookingRowColors.length > 0) {
                ColorDrawable bgColor = bookingColorDrawables[position];
                bgColor.setAlpha(alpha);
                holder.rowContainer.setBackgroundDrawable(bgColor);
            }

            // The icon for this type is loaded but hidden here. itemVisibility later decides
            // whether it shows.
            if (disclosureIcons.size() > 0) {
                holder.disclosureIcon.setVisibility(View.GONE);
                holder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
            }
            // bindView runs after the base colours, so its own settings such as the configured
            // line colour override them.
            bindView(view, data);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Inflates a booking row, caches its child views in a holder and applies the configured fonts,
     * sizes, colours and margins, which stay fixed for the row's lifetime. Settings missing from
     * app_settings keep the layout's own values.
     */
    @Override
    protected View newView(ViewGroup parent) {
        // attachToRoot is false because the ListView attaches the row itself. The parent is still
        // passed so that the layout params resolve against it.
        View rowView = mInflater.inflate(R.layout.booking_list_row, parent, false);

        BookingViewHolder bookingViewHolder;
        try {
            bookingViewHolder = new BookingViewHolder();
            bookingViewHolder = (BookingViewHolder) resolveLayoutItems(bookingViewHolder, rowView);
            // The holder is attached before any setting is parsed, so a NumberFormatException
            // still leaves the row with its holder. getView and bindView read it back via getTag.
            rowView.setTag(bookingViewHolder);

            // Float.valueOf throws NumberFormatException on a non-numeric size. The catch at the
            // end of this method then skips every remaining setting, but the row is still returned
            // with its tag.
            if (IPConstants.app_settings.containsKey("app_std_booking_title_table_size")) {
                float f = Float.valueOf(IPConstants.getKeySafely("app_std_booking_title_table_size"));
                bookingViewHolder.title.setTextSize(f);
            }

            if (IPConstants.app_settings.containsKey("app_std_booking_title_table_color")) {
                int color = ColorParser.parseColor(IPConstants.app_settings
                        .get("app_std_booking_title_table_color"));
                bookingViewHolder.title.setTextColor(color);
            }

            if (IPConstants.app_settings.containsKey("app_std_booking_title_table_font_android")) {
                Typeface face = FontManager.getInstance(mContext).getFont(
                        IPConstants.getKeySafely("app_std_booking_title_table_font_android"));
                bookingViewHolder.title.setTypeface(face);
            }

            if (IPConstants.app_settings.containsKey("app_std_booking_subtitle_table_font_android")) {
                Typeface face = FontManager.getInstance(mContext).getFont(
                        IPConstants.getKeySafely("app_std_booking_subtitle_table_font_android"));
                bookingViewHolder.subtitle.setTypeface(face);
                bookingViewHolder.areaTextView.setTypeface(face);
            }

            if (IPConstants.app_settings.containsKey("app_std_booking_subtitle_table_size")) {
                float f2 = Float.valueOf(IPConstants.app_settings
                        .get("app_std_booking_subtitle_table_size"));
                bookingViewHolder.subtitle.setTextSize(f2);
                bookingViewHolder.areaTextView.setTextSize(f2);
            }

            if (IPConstants.app_settings.containsKey("app_std_booking_subtitle_table_color")) {
                int color2 = ColorParser.parseColor(IPConstants.app_settings
                        .get("app_std_booking_subtitle_table_color"));
                bookingViewHolder.subtitle.setTextColor(color2);
                bookingViewHolder.areaTextView.setTextColor(color2);
            }

            /* ------------------ set row margins ------------------ */
            int right_offset = 0, left_offset = 0;

            // A table that is not full width, meaning the setting equals "NO" in any case, gets
            // larger base insets. For example, a configured right margin of 10 and left margin of
            // 8 give right 30 and left 30 here, or right 15 and left 13 otherwise. An unconfigured
            // side stays 0.
            if (IPConstants.app_settings.containsKey("app_std_table_full_width")
                    && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
                if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                    right_offset = 20
                            + Integer.valueOf(IPConstants.app_settings
                            .get("app_std_table_row_right_margin_android"));
                }
                if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                    left_offset = 22
                            + Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"));
                }
            } else {

                if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                    right_offset = 5
                            + Integer.valueOf(IPConstants.app_settings
                            .get("app_std_table_row_right_margin_android"));
                }
                if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                    left_offset = 5
                            + Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"));
                }
            }

            RelativeLayout.LayoutParams lp1;
            // The image box is sized in pixels: configured dp times screen density, rounded. For
            // example, width 40 at density 2.0 gives 80 px. A missing or non-numeric value makes
            // parseInt throw NumberFormatException, which skips the rest of this method.
            lp1 = new RelativeLayout.LayoutParams(
                    Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
                    Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity)
            );

            // The left margin is 2 less than the computed inset, so it becomes -2 when no left
            // margin is configured.
            lp1.setMargins(left_offset - 2, 0, 5, 0);
            bookingViewHolder.imageContainer.setLayoutParams(lp1);

            // The disclosure icon's existing layout params are changed in place and set back,
            // which keeps the alignment rules from the XML layout.
            lp1 = (RelativeLayout.LayoutParams) bookingViewHolder.disclosureIcon.getLayoutParams();
            lp1.setMargins(10, 0, right_offset, 0);
            bookingViewHolder.disclosureIcon.setLayoutParams(lp1);

            /* ------------------ set booking text fonts ------------------ */

            if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_normal")) {
                Typeface face = FontManager.getInstance(mContext).getFont(
                        IPConstants.getKeySafely("app_std_booking_texts_font_normal"));
                bookingViewHolder.tvText.setTypeface(face);
                bookingViewHolder.tvNumber.setTypeface(face);
                bookingViewHolder.tvStatus.setTypeface(face);
            }

            if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
                Typeface face = FontManager.getInstance(mContext).getFont(
                        IPConstants.getKeySafely("app_std_booking_texts_font_bold"));
                bookingViewHolder.tvOtherText.setTypeface(face);
            }

            if (IPConstants.app_settings.containsKey("app_std_booking_other_text_color")) {
                int color = ColorParser.parseColor(IPConstants.app_settings
                        .get("app_std_booking_other_text_color"));
                bookingViewHolder.tvOtherText.setTextColor(color);
            }

            // Shown by default at inflate time; itemVisibility hides it again on every bind where
            // booking is inactive or there is no network.
            bookingViewHolder.booking_option.setVisibility(View.VISIBLE);

            // titleParams is an adapter field, so it holds the title params of the most recently
            // inflated or bound row. itemVisibility reloads it from whichever row it binds, so
            // each row keeps its own LayoutParams object.
            titleParams = (RelativeLayout.LayoutParams) bookingViewHolder.title.getLayoutParams();
            // The title sits between the image box and the disclosure icon. itemVisibility may
            // later anchor its right edge to the booking options instead.
            titleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
            titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return rowView;
    }

    /**
     * Fills a row from one item's string map and picks exactly one status presentation from the
     * booking fields. The order is user status, then closed, then the not-open status, then the
     * available count, then the queue count.
     */
    @Override
    protected void bindView(View view, Map<String, String> data) {
        try {
            BookingViewHolder holder = (BookingViewHolder) view.getTag();
            int color;

            /* Set Row's Color Bar */
            try {
                // An unparsable or missing "color" value falls into the catch and shows a white
                // bar instead of stopping the bind.
                holder.colorBar.setVisibility(View.VISIBLE);
                holder.colorBar
                        .setBackgroundColor(ColorParser.parseColor(data.get("color")));
            } catch (Exception e) {
                e.printStackTrace();
                holder.colorBar.setBackgroundColor(Color.WHITE);// default
            }

            // set linecolor
            if (IPConstants.app_settings.containsKey("app_std_booking_layout_line_color")) {
                // The line colour is applied first, but bookable rows overwrite the same bar below
                // with the separator colour.
                if (IPConstants.getKeySafely("app_std_booking_layout_line_color") != null) {
                    color = ColorParser.parseColor(IPConstants.app_settings
                            .get("app_std_booking_layout_line_color"));
                    holder.bar.setBackgroundColor(color);
                }
            }

            // A missing or empty name leaves the recycled row's previous title in place. A "yes"
            // uppercase setting upper-cases the name with the default locale; any other value, or
            // no setting, capitalises first letters instead.
            String name = data.get("name"); // Set Title
            if (Utils.isNotEmpty(name)) {

                if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")) {

                    if (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase(
                            "yes")) {
                        name = name.toUpperCase(Locale.getDefault());
                        holder.title.setText(name);
                    } else {
                        name = Utils.capitalizeFirstLetters(name);
                        holder.title.setText(name);
                    }
                } else {
                    name = Utils.capitalizeFirstLetters(name);
                    holder.title.setText(name);
                }
            }

            // Set opening hours
            String div = "  -  ";
            String opening_hour = data.get("hour");
            String closing_time = data.get("hour_stop");
            // Builds, for example, "09:00  -  18:00" from hour and hour_stop. The item must
            // contain both keys: concat throws on null, and setCustomView's catch then leaves the
            // row hidden.
            holder.subtitle.setText(opening_hour.concat(div).concat(closing_time)); // Set Sub title

            // Set system area
            String system_area = data.get("area");
            // The area row is shown only when an area is present, and its text is trimmed before
            // capitalising.
            if (Utils.isNotEmpty(system_area)) {
                holder.tablerow.setVisibility(View.VISIBLE);
                system_area = system_area.trim();
                holder.areaTextView.setText(Utils.capitalizeFirstLetters(system_area));
                holder.areaIcon.setVisibility(View.GONE);
            } else {
                holder.tablerow.setVisibility(View.GONE);
            }

            // The item must carry an image entry, because length() is called on it directly. An
            // empty value shows the app icon instead of loading a picture.
            String img_url = data.get("image");
            if (img_url.length() > 0) {
                StringBuilder cdn = new StringBuilder();
                // The CDN size segment is WxHc in device pixels. For example, a 40 by 40 setting
                // at density 2.0 gives "80x80c", so the path becomes base_cdn + user_id +
                // "/80x80c/" + image.
                cdn.append(String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings
                        .get("app_std_table_row_image_width"))
                        * mDensity)));
                cdn.append("x");
                cdn.append(String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings
                        .get("app_std_table_row_image_height"))
                        * mDensity)));
                cdn.append("c");

                String full_cdn = IPConstants.getKeySafely("base_cdn")
                        + getContext().getResources().getString(R.string.user_id) + '/'
                        + cdn.toString() + '/' + img_url;

                // The border is 5 unless the setting parses as an integer. A bad value prints the
                // error and keeps 5.
                int borderWidth = 5;
                if (IPConstants.app_settings.containsKey("app_std_circular_image_border")) {
                    String circular_image_border = IPConstants.getKeySafely("app_std_circular_image_border");
                    if (circular_image_border != null) {
                        try {
                            borderWidth = Integer.valueOf(circular_image_border);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The target URL travels as the view's tag, and the load task is started on that
                // same view right after.
                holder.smallCircularPic.setTag(full_cdn);

                // Each bind with an image starts a new asynchronous load. The user_status value is
                // passed along with the border width.
                loadImageTask = new LoadImageForBooking(mContext, borderWidth, data.get("user_status"), true);
                loadImageTask.execute(holder.smallCircularPic);
            } else {
                // Without an image, the circle's background is first cleared to transparent and
                // then replaced by the app icon drawable.
                holder.smallCircularPic.setBackgroundColor(Color.TRANSPARENT);
                Drawable appIcon = ImageUtils.getAppIcon(mContext);
                holder.smallCircularPic.setBackgroundDrawable(appIcon);
            }

            // Only a "yes" in booking_active, in any case, counts as active. A missing key counts
            // as inactive and skips the status block entirely.
            boolean isBooking = data.containsKey("booking_active")
                    && data.get("booking_active").equalsIgnoreCase("yes");

            // Hide or show booking options
            holder = itemVisibility(holder, isBooking);

            // For inactive items, no status builder runs after itemVisibility; it has already
            // hidden the booking options.
            if (isBooking) {
                String available = data.get("available");
                String queue = data.get("queue");
                String closed = data.get("closed");
                String isBookable = data.get("is_bookable");
                String status = data.get("status");
                String status_value = data.get("status_value");

                // Items where is_bookable is not "yes" fall through to freeSystem.
                if (Utils.isNotEmpty(isBookable) && isBookable.equalsIgnoreCase("yes")) {

                    // -1 marks a count that is missing or unparsable. Both counts are parsed in
                    // one try block, so a bad available value such as "abc" also leaves queue at
                    // -1, even if queue holds a number.
                    int availbleInt = -1;
                    int queueInt = -1;

                    try {
                        if (Utils.isNotEmpty(available)) {
                            availbleInt = Integer.parseInt(available);
                        }
                        if (Utils.isNotEmpty(queue)) {
                            queueInt = Integer.parseInt(queue);
                        }

                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    // The separator colour replaces the line colour set earlier, falling back to
                    // light gray when it is not configured.
                    if (IPConstants.app_settings.containsKey("app_std_booking_separator_item_color")) {
                        if (IPConstants.getKeySafely("app_std_booking_separator_item_color") != null) {
                            color = ColorParser.parseColor(IPConstants.app_settings
                                    .get("app_std_booking_separator_item_color"));
                        } else {
                            color = Color.LTGRAY; // default
                            // gray
                        }
                    } else {
                        color = Color.LTGRAY; // default gray
                    }

                    holder.bar.setBackgroundColor(color);

                    String userStatus = data.get("user_status");
                    if (Utils.isEmpty(userStatus)) {
                        userStatus = "";
                    }
                    // A user who has booked or is queued sees only their own state; the closed,
                    // not-open and count checks below apply only to visitors.
                    if (userStatus.equalsIgnoreCase("booked")) {
                        holder = bookedUserOnSystem(holder, availbleInt);

                    } else if (userStatus.equalsIgnoreCase("enqueued")) {
                        holder = enquedUserOnSystem(holder, queueInt);

                    } else { // for visitor
                        // The visitor text colour goes on tvText before any branch runs, and
                        // setLayoutSettings may later recolour it for not-yet-open systems.
                        int visitortextColor;
                        if (IPConstants.app_settings.containsKey("app_std_booking_text_item_color")) {
                            if (IPConstants.getKeySafely("app_std_booking_text_item_color") != null) {
                                visitortextColor = ColorParser.parseColor(IPConstants.app_settings
                                        .get("app_std_booking_text_item_color"));
                            } else {
                                visitortextColor = Color.BLACK;
                            }
                        } else {
                            visitortextColor = Color.BLACK;
                        }

                        holder.tvText.setTextColor(visitortextColor);

                        // A missing closed flag is read as "0". Only the exact string "1" selects
                        // the closed presentation, and it takes priority over every other status.
                        if (TextUtils.isEmpty(closed)) {
                            closed = "0";
                        }

                        // When status and status_value are both present but status is something
                        // other than NOT_ALREADY_OPEN, the three status texts are hidden. If
                        // neither count branch matches either, for example when available is -1 or
                        // both counts are 0 and -1, no builder runs and the texts keep their
                        // earlier content.
                        if (closed.equals("1")) {
                            holder = closedSystemNew(holder);
                        } else if (Utils.isNotEmpty(status) && Utils.isNotEmpty(status_value)) {
                            if (status.equalsIgnoreCase("NOT_ALREADY_OPEN")) {
                                holder = notYetOpenSystem(holder, status_value);
                            } else {
                                holder.tvText.setVisibility(View.GONE);
                                holder.tvNumber.setVisibility(View.GONE);
                                holder.tvStatus.setVisibility(View.GONE);
                            }
                        } else if (availbleInt > 0) {
                            // Any positive available count shows the count of free places.
                            holder = availableSystem(holder, availbleInt);
                        } else if (availbleInt == 0 && queueInt >= 0) {
                            // A full system, with available exactly 0, shows the queue length only
                            // when it parsed, including a queue of 0.
                            holder = overflowSystem(holder, queueInt);
                        }

                    }
                } else {
                    // Non-bookable items show the "Free" badge.
                    holder = freeSystem(holder);
                }
            }
            // Reached only when binding finishes without an exception; this undoes the GONE set in
            // getView.
            view.setVisibility(View.VISIBLE);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows "active from" with a date built from status_value. TimeDateUtils.splitDateTime returns
     * a map, and this method reads its dayOfMonth, month and time keys.
     */
    private BookingViewHolder notYetOpenSystem(BookingViewHolder holder, String status_value) {
        try {
            system_status = "other_system";
            holder = handleVisibility(holder, "out");
            holder.tvText.setText(mContext.getString(R.string.active_from));

            String dateString = "";
            // For example, dayOfMonth "5" and month "Mar" give "5 Mar". With only a month, the
            // result is " Mar" with a leading space, and with neither, the text is empty.
            HashMap<String, String> dateData = TimeDateUtils.splitDateTime(mContext, status_value);

            // set Day
            if (dateData.containsKey("dayOfMonth")) {
                dateString = dateString + dateData.get("dayOfMonth");
            }
            // set Month
            if (dateData.containsKey("month")) {
                dateString = dateString + " " + dateData.get("month");
            }
            // The time part goes to tvStatus on its own line; a missing "time" key sets null text.
            holder.tvNumber.setText(dateString);
            // set Time
            holder.tvStatus.setText(dateData.get("time"));

            // This is the only state that calls setLayoutSettings, which resets margins, sizes,
            // background and colours for the three-line date layout.
            setLayoutSettings(holder);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return holder;
    }


    /**
     * Shows the "you are booked" badge: white text on a rounded background in the available
     * colour, green by default.
     */
    private BookingViewHolder bookedUserOnSystem(BookingViewHolder holder, int bookedValue) {
        try {
            holder = handleVisibility(holder, "in");
            holder.tvStatus.setGravity(Gravity.CENTER);
            holder.tvStatus.setText(mContext.getString(R.string.you_are_booked));

            int statusBgColor, statusTextColor;
            if (IPConstants.app_settings.containsKey("app_std_booking_available_item_color")) {
                if (IPConstants.getKeySafely("app_std_booking_available_item_color") != null) {
                    statusBgColor = ColorParser.parseColor(IPConstants.app_settings
                            .get("app_std_booking_available_item_color"));
                } else {
                    statusBgColor = Color.GREEN;
                }
            } else {
                statusBgColor = Color.GREEN;
            }
            statusTextColor = Color.WHITE;

            holder.tvStatus.setTextColor(statusTextColor);
            // The booked and enqueued badges pass the colour in both colour arguments, while the
            // visitor states pass 0 as the first colour argument.
            Utils.drawRoundedView(holder.tvStatus, 12, statusBgColor, statusBgColor, 2);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return holder;
    }

    /**
     * Same badge as the booked state but with the queue colour, magenta by default. tvNumber is
     * coloured as well, even though the "in" mode has just hidden it.
     */
    private BookingViewHolder enquedUserOnSystem(BookingViewHolder holder, int samePropleEnqued) {
        try {
            holder = handleVisibility(holder, "in");
            holder.tvStatus.setGravity(Gravity.CENTER);
            holder.tvStatus.setText(mContext.getString(R.string.you_are_enqueued));

            int statusBgColor, statusTextColor;
            if (IPConstants.app_settings.containsKey("app_std_booking_queue_item_color")) {
                if (IPConstants.getKeySafely("app_std_booking_queue_item_color") != null) {
                    statusBgColor = ColorParser.parseColor(IPConstants.app_settings
                            .get("app_std_booking_queue_item_color"));
                } else {
                    statusBgColor = Color.MAGENTA;
                }
            } else {
                statusBgColor = Color.MAGENTA;
            }
            statusTextColor = Color.WHITE;

            holder.tvNumber.setTextColor(statusBgColor);
            holder.tvStatus.setTextColor(statusTextColor);
            Utils.drawRoundedView(holder.tvStatus, 12, statusBgColor, statusBgColor, 2);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return holder;
    }

    /**
     * Shows the available count with "active" and "available" labels. It uses the paused colour
     * when the adapter was built as locked, and the available colour otherwise.
     */
    private BookingViewHolder availableSystem(BookingViewHolder holder, int availbleInt) {
        try {
            system_status = "available_system";
            holder = handleVisibility(holder, "out");
            String string = String.valueOf(availbleInt);

            holder.tvNumber.setText(string);
            holder.tvText.setText(mContext.getString(R.string.booking_active));
            holder.tvStatus.setText(mContext.getString(R.string.booking_status_available));

            // In an Italian locale, a count below 2 switches to the singular strings. Locale.ITALY
            // matches it_IT and Locale.ITALIAN matches plain "it"; other Italian regions keep the
            // plural.
            Locale currentLocale = LocaleUtils.getInstance().getLocale(mContext);

            if (availbleInt > -1) {
                if (availbleInt < 2) {
                    // for italian locale
                    if (currentLocale.equals(Locale.ITALY)
                            || currentLocale.equals(Locale.ITALIAN)) {
                        holder.tvText.setText(mContext
                                .getString(R.string.booking_active_singular));
                        holder.tvStatus
                                .setText(mContext
                                        .getString(R.string.booking_status_available_singular));
                    }
                }
            }

            // When locked, all three texts and the badge outline share one paused colour, gray by
            // default. When unlocked, tvText keeps the colour set by bindView.
            if (isSystemLocked) {
                int offColor;
                if (IPConstants.app_settings.containsKey("app_std_booking_available_onpaused_item_color")) {
                    if (IPConstants.getKeySafely("app_std_booking_available_onpaused_item_color") != null) {
                        offColor = ColorParser
                                .parseColor(IPConstants.app_settings
                                        .get("app_std_booking_available_onpaused_item_color"));
                    } else {
                        offColor = Color.GRAY;
                    }
                } else {
                    offColor = Color.GRAY;
                }

                holder.tvText.setTextColor(offColor);
                holder.tvNumber.setTextColor(offColor);
                holder.tvStatus.setTextColor(offColor);

                Utils.drawRoundedView(holder.tvStatus, 12, 0, offColor, 2);
            } else {
                int statusBgColor;
                if (IPConstants.app_settings.containsKey("app_std_booking_available_item_color")) {
                    if (IPConstants.getKeySafely("app_std_booking_available_item_color") != null) {
                        statusBgColor = ColorParser.parseColor(IPConstants.app_settings
                                .get("app_std_booking_available_item_color"));
                    } else {
                        statusBgColor = Color.GREEN;
                    }
                } else {
                    statusBgColor = Color.GREEN;
                }

                holder.tvNumber.setTextColor(statusBgColor);
                holder.tvStatus.setTextColor(statusBgColor);

                Utils.drawRoundedView(holder.tvStatus, 12, 0, statusBgColor, 2);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return holder;
    }

    /**
     * Shows the queue length with "full" and "queue" labels. The unlocked default colour is black,
     * unlike the magenta default used for the enqueued user badge.
     */
    private BookingViewHolder overflowSystem(BookingViewHolder holder, int enqued) {
        try {
            system_status = "queued_system";
            holder = handleVisibility(holder, "out");

            String string = String.valueOf(enqued);

            holder.tvNumber.setText(string);
            holder.tvText.setText(mContext.getString(R.string.booking_full));
            holder.tvStatus.setText(mContext.getString(R.string.booking_status_queue));

            // Same locked handling as availableSystem, using the same paused-colour setting.
            if (isSystemLocked) {
                int offColor;
                if (IPConstants.app_settings.containsKey("app_std_booking_available_onpaused_item_color")) {
                    if (IPConstants.getKeySafely("app_std_booking_available_onpaused_item_color") != null) {
                        offColor = ColorParser
                                .parseColor(IPConstants.app_settings
                                        .get("app_std_booking_available_onpaused_item_color"));
                    } else {
                        offColor = Color.GRAY;
                    }
                } else {
                    offColor = Color.GRAY;
                }

                holder.tvText.setTextColor(offColor);
                holder.tvNumber.setTextColor(offColor);
                holder.tvStatus.setTextColor(offColor);

                Utils.drawRoundedView(holder.tvStatus, 12, 0, offColor, 2);

            } else {
                int queueBgColor;
                if (IPConstants.app_settings.containsKey("app_std_booking_queue_item_color")) {
                    if (IPConstants.getKeySafely("app_std_booking_queue_item_color") != null) {
                        queueBgColor = ColorParser.parseColor(IPConstants.app_settings
                                .get("app_std_booking_queue_item_color"));
                    } else {
                        queueBgColor = Color.BLACK;
                    }
                } else {
                    queueBgColor = Color.BLACK;
                }

                holder.tvNumber.setTextColor(queueBgColor);
                holder.tvStatus.setTextColor(queueBgColor);

                Utils.drawRoundedView(holder.tvStatus, 12, 0, queueBgColor, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return holder;
    }

    /**
     * @param holder       the row's view holder
     * @param isActiveList whether booking is active for this item
     * @return Holder after setting visibility
     */

    private BookingViewHolder itemVisibility(BookingViewHolder holder, boolean isActiveList) {
        // The row's own params are reloaded before adding rules. addRule replaces an earlier
        // anchor for the same verb, so a recycled row ends up with exactly one left and one right
        // anchor.
        titleParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
        // The booking options are shown only when the item is active and the adapter was created
        // with network. In that case the title's right edge anchors to the options instead of the
        // disclosure icon.
        if (isActiveList && haveNet) {
            holder.disclosureIcon.setVisibility(View.GONE);
            holder.booking_option.setVisibility(View.VISIBLE);
            holder.smallCircularPic.setVisibility(View.VISIBLE);
            titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
            titleParams.addRule(RelativeLayout.LEFT_OF, R.id.bookingOption);
        } else if (isActiveList && !haveNet) {
            // An active item without network looks the same as an inactive one: options hidden,
            // disclosure icon shown.
            holder.booking_option.setVisibility(View.GONE);
            holder.smallCircularPic.setVisibility(View.VISIBLE);
            holder.disclosureIcon.setVisibility(View.VISIBLE);
            titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
            titleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
        } else {
            holder.booking_option.setVisibility(View.GONE);
            holder.smallCircularPic.setVisibility(View.VISIBLE);
            holder.disclosureIcon.setVisibility(View.VISIBLE); // disclosure icon
            titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
            titleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
        }
        // Setting the params back is what applies the changed rules to the title.
        holder.title.setLayoutParams(titleParams);

        return holder;
    }

    /**
     * Shows the literal "Free" badge in the free colour, blue by default, for items that are
     * active but not bookable.
     */
    private BookingViewHolder freeSystem(BookingViewHolder holder) {
        try {
            system_status = "other_system";
            holder = handleVisibility(holder, "in");
            holder.tvStatus.setGravity(Gravity.CENTER);

            int free_background_color;
            if (IPConstants.app_settings.containsKey("app_std_booking_free_item_color")) {
                if (IPConstants.getKeySafely("app_std_booking_free_item_color") != null) {
                    free_background_color = ColorParser.parseColor(IPConstants.app_settings
                            .get("app_std_booking_free_item_color"));
                } else {
                    free_background_color = Color.BLUE;
                }
            } else {
                free_background_color = Color.BLUE;
            }

            holder.tvOtherText.setTextColor(free_background_color);
            // The label is a fixed English string, not a localized resource like the other states.
            holder.tvStatus.setText("Free");
            holder.tvStatus.setTextColor(free_background_color);
            Utils.drawRoundedView(holder.tvStatus, 12, 0, free_background_color, 2);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return holder;
    }

    /**
     * Shows a single centred "closed" badge, red by default. It hides the other texts itself
     * instead of calling handleVisibility, so the viewsHolder margins keep their earlier values.
     */
    private BookingViewHolder closedSystemNew(BookingViewHolder holder) {
        try {
            system_status = "closed_system";

            holder.tvOtherText.setVisibility(View.GONE);
            holder.tvText.setVisibility(View.GONE);
            holder.tvNumber.setVisibility(View.GONE);
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.tvStatus.setGravity(Gravity.CENTER);


            int closed_item_color;
            if (IPConstants.app_settings.containsKey("app_std_booking_closed_item_color")) {
                if (IPConstants.getKeySafely("app_std_booking_closed_item_color") != null) {
                    closed_item_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_closed_item_color"));
                } else {
                    closed_item_color = Color.RED;
                }
            } else {
                closed_item_color = Color.RED;
            }

            holder.tvOtherText.setTextColor(closed_item_color);
            holder.tvStatus.setText(mContext.getString(R.string.booking_status_closed_short_text));
            holder.tvStatus.setTextColor(closed_item_color);
            Utils.drawRoundedView(holder.tvStatus, 12, 0, closed_item_color, 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return holder;
    }


    /**
     * Looks up every child view of the booking row into the holder passed as view and returns that
     * same holder. If a cast fails, the fields assigned before the failure stay set and the rest
     * stay null.
     */
    @Override
    public Object resolveLayoutItems(Object view, View rowView) {

        // The parameter is typed Object to match the base class, so callers must pass a
        // BookingViewHolder or this cast throws.
        BookingViewHolder holder = (BookingViewHolder) view;

        try {

            // The casts here must match the widget types in booking_list_row: rowContainer,
            // booking_option, colorBar and viewsHolder are LinearLayouts, and imageContainer is a
            // RelativeLayout.
            holder.rowContainer = (LinearLayout) rowView.findViewById(R.id.row_layout);

            holder.smallCircularPic = (CircularImageView) rowView
                    .findViewById(R.id.smallpic);

            holder.imageContainer = (RelativeLayout) rowView.findViewById(R.id.image_container);

            holder.title = (TextView) rowView.findViewById(R.id.name);

            holder.subtitle = (TextView) rowView.findViewById(R.id.subtitle);

            holder.areaIcon = (ImageView) rowView.findViewById(R.id.row_icon_area);

            holder.areaTextView = (TextView) rowView.findViewById(R.id.area);

            holder.disclosureIcon = (ImageView) rowView.findViewById(R.id.disclosure_icon);

            holder.booking_option = (LinearLayout) rowView.findViewById(R.id.bookingOption);
            holder.tablerow = (TableRow) rowView.findViewById(R.id.tableRowArea);

            // Elements specific to booking
            holder.tvOtherText = (TextView) rowView.findViewById(R.id.othersText);
            holder.tvText = (TextView) rowView.findViewById(R.id.text);
            holder.tvNumber = (TextView) rowView.findViewById(R.id.number);
            holder.tvStatus = (TextView) rowView.findViewById(R.id.status);

            holder.bar = rowView.findViewById(R.id.vericalbar);

            holder.colorBar = (LinearLayout) rowView.findViewById(R.id.colorBar);
            holder.viewsHolder = (LinearLayout) rowView.findViewById(R.id.viewsHolder);
        } catch (ClassCastException ex) {
            // Any failure is printed and the partly filled holder is returned. Later binds then
            // meet null fields, and setCustomView catches the result.
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The returned object is the same instance passed in, so newView's reassignment keeps the
        // original holder.
        return holder;
    }

    /**
     * Switches between two status layouts: "out" shows text, number and status, while "in" shows
     * only the status badge and moves the block 1 px down. Any other string changes nothing.
     */
    private BookingViewHolder handleVisibility(BookingViewHolder holder, String typeString) {
        // The "out" branch leaves the viewsHolder margins as they are, so a recycled row keeps the
        // 1 px top margin from an earlier "in" binding unless setLayoutSettings resets it.
        if (typeString.equalsIgnoreCase("out")) {
            holder.tvText.setVisibility(View.VISIBLE);
            holder.tvOtherText.setVisibility(View.GONE);
            holder.tvNumber.setVisibility(View.VISIBLE);
            holder.tvStatus.setVisibility(View.VISIBLE);

            return holder;
        } else if (typeString.equalsIgnoreCase("in")) {
            // The "in" states carry their whole message in tvStatus, so tvOtherText is hidden in
            // both modes and only closedSystemNew and freeSystem colour it.
            holder.tvText.setVisibility(View.GONE);
            holder.tvOtherText.setVisibility(View.GONE);
            holder.tvNumber.setVisibility(View.GONE);
            holder.tvStatus.setVisibility(View.VISIBLE);

            // The cast assumes viewsHolder sits inside a LinearLayout; the margins are in pixels.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.viewsHolder
                    .getLayoutParams();
            params.setMargins(0, 1, 0, 0);
            holder.viewsHolder.setLayoutParams(params);
        }
        return holder;
    }

    /**
     * Adjusts the not-yet-open layout. The date number is pulled 3 px closer to the time, the
     * block margins are zeroed, and both lines are set to 15 sp.
     */
    private void setLayoutSettings(BookingViewHolder holder) {
        try {
            // Here tvNumber's parent must be a LinearLayout; a ClassCastException falls into the
            // catch and skips the rest of the styling.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.tvNumber
                    .getLayoutParams();
            params.setMargins(0, 0, 0, -3);
            holder.tvNumber.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) holder.viewsHolder.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            holder.viewsHolder.setLayoutParams(params);

            holder.tvNumber.setTextSize(15);
            holder.tvStatus.setTextSize(15);
            // A plain transparent colour replaces any rounded badge background left on a recycled
            // row by another state.
            holder.tvStatus.setBackgroundColor(Color.TRANSPARENT);

            if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
                Typeface face = FontManager.getInstance(mContext).getFont(
                        IPConstants.getKeySafely("app_std_booking_texts_font_bold"));
                holder.tvStatus.setTypeface(face);
            }

            int colorOffPaused;

            // The paused colour overrides the visitor colour on tvText and on the number. When the
            // setting is absent, both keep their current colours.
            if (IPConstants.app_settings.containsKey("app_std_booking_available_onpaused_item_color")) {
                if (IPConstants.getKeySafely("app_std_booking_available_onpaused_item_color") != null) {
                    colorOffPaused = ColorParser
                            .parseColor(IPConstants.app_settings
                                    .get("app_std_booking_available_onpaused_item_color"));

                    holder.tvText.setTextColor(colorOffPaused);
                    holder.tvNumber.setTextColor(colorOffPaused);
                }
            }

            // The status line, which here holds the time, takes its own not-yet-open colour when
            // configured, and otherwise keeps the colour from the row's earlier use.
            if (IPConstants.app_settings.containsKey("app_std_booking_system_is_not_already_open_color")) {
                if (IPConstants.getKeySafely("app_std_booking_system_is_not_already_open_color") != null) {
                    colorOffPaused = ColorParser
                            .parseColor(IPConstants.app_settings
                                    .get("app_std_booking_system_is_not_already_open_color"));
                    holder.tvStatus.setTextColor(colorOffPaused);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
