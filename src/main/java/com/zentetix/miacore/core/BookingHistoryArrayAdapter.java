/*
 * Binds booking maps to rows. getView splits "date" into day and month, builds the hours-and-area
 * subtitle, reduces "user_status" to "booked" or "enqueued" and puts the tags on the row and its
 * delete icon. The editBtnClicked flag, set through setEditBtnClicked, decides icon visibility. It
 * takes effect only on rows bound after it changes.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of the user's bookings: day and month, class name, hours and room, and the booking state.
 * Each row carries its delete icon (R.id.id), its state "booked" or "enqueued" (R.id.task_name)
 * and the class id (R.id.uniqueid, also on the icon); in edit mode the delete icons show.
 */
public class BookingHistoryArrayAdapter extends ArrayAdapter<ConcurrentHashMap<String, String>> {
    private final LayoutInflater inflater;
    private final int rowLayout;
    /**
     * True while the list is in edit mode; read on every getView call.
     */
    private boolean editBtnClicked;

    public BookingHistoryArrayAdapter(Activity activity, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
        super(activity, rowLayout, data);
        this.inflater = LayoutInflater.from(activity);
        this.rowLayout = rowLayout;
    }

    public void setEditBtnClicked(boolean editBtnClicked) {
        this.editBtnClicked = editBtnClicked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        ConcurrentHashMap<String, String> data = getItem(position);
        // Some rows carry the id under "uniqid" and others under "uniqueid"; "uniqid" wins when
        // both are present.
        String id = data.containsKey("uniqid") ? data.get("uniqid") : data.get("uniqueid");
        String date = Utils.isNotEmpty(data.get("date")) ? data.get("date") : "";
        // Expects year-month-day. For "yyyy-03-07" the day shows "07" and the month index 3 - 1 =
        // 2 picks the third short month name. Any other shape leaves both blank.
        String[] ymd = date.split("-");
        TextView day = (TextView) row.findViewById(R.id.tvDayOfMonth);
        TextView month = (TextView) row.findViewById(R.id.tvMonth);
        day.setText(ymd.length == 3 ? ymd[2] : "");
        // The month part must be 1 to 12 to index the twelve short names.
        month.setText(ymd.length == 3 && Utils.isNumericString(ymd[1])
                ? new DateFormatSymbols().getShortMonths()[Integer.parseInt(ymd[1]) - 1] : "");
        ((TextView) row.findViewById(R.id.title)).setText(Utils.capitalizeFirstLetters(value(data, "name")));
        // For hour "18:00" and hour_stop "19:00" this gives "18:00 - 19:00". With no hour_stop it
        // gives just "18:00".
        String hours = value(data, "hour") + (Utils.isNotEmpty(data.get("hour_stop")) ? " - " + data.get("hour_stop") : "");
        String area = value(data, "area");
        ((TextView) row.findViewById(R.id.subtitle)).setText(area.isEmpty() ? hours : hours + "  " + area);

        // Only "enqueued", in any case, counts as enqueued; null or any other status is "booked".
        String state = "enqueued".equalsIgnoreCase(data.get("user_status")) ? "enqueued" : "booked";
        TextView status = (TextView) row.findViewById(R.id.status);
        status.setText(state.equals("enqueued") ? R.string.you_are_enqueued : R.string.you_are_booked);

        ImageView delete = (ImageView) row.findViewById(R.id.delete);
        delete.setTag(R.id.uniqueid, id);
        delete.setVisibility(editBtnClicked ? View.VISIBLE : View.GONE);
        // A recycled row may still carry a listener from edit mode. It is cleared here; in edit
        // mode this adapter attaches none.
        if (!editBtnClicked) {
            delete.setOnClickListener(null);
            delete.setClickable(false);
        }
        row.setTag(R.id.id, delete);
        row.setTag(R.id.task_name, state);
        row.setTag(R.id.uniqueid, id);
        return row;
    }

    /**
     * Missing keys read as "" so text is never set to null.
     */
    private static String value(ConcurrentHashMap<String, String> data, String key) {
        String v = data.get(key);
        return v == null ? "" : v;
    }
}
