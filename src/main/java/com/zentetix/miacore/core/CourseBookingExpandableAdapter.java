/*
 * Feeds an expandable list with a course's weekly schedule. groups holds the day labels. children
 * holds, at the same index, a list of slot maps that slots() casts out. Both lists are the
 * caller's own references, stored as given. Group rows get their colours from the booking-day
 * settings when inflated, with light gray and black fallbacks. Each child row shows the hours with
 * a timetable font icon, plus the room when present. Nothing in the list is selectable.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A course's weekly schedule: one group (grouprow) per weekday, one child (childrow) per time slot
 * with its "title" (hours) and "subtitle" (room). Groups and children pair by index.
 */
public class CourseBookingExpandableAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<Object> groups;
    private final ArrayList<Object> children;

    public CourseBookingExpandableAdapter(Activity activity, ArrayList<Object> groups, ArrayList<Object> children) {
        this.inflater = LayoutInflater.from(activity);
        this.groups = groups;
        this.children = children;
    }

    /**
     * Unchecked cast: each element of children must be a List of maps, or a ClassCastException is
     * thrown here.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> slots(int group) {
        return (List<Map<String, String>>) children.get(group);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return slots(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return slots(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids repeat in every group; hasStableIds reports false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Colours apply only when the row is inflated, and recycled rows keep them. Each call then
        // sets the day text, with its first letter capitalized, and the checked state from
        // isExpanded.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grouprow, parent, false);
            convertView.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(
                    IPConstants.getKeySafely("app_std_booking_day_internal_button_bg_color"), Color.LTGRAY)));
            ((CheckedTextView) convertView).setTextColor(ColorParser.parseColor(
                    IPConstants.getKeySafely("app_std_booking_day_internal_button_text_color"), Color.BLACK));
        }
        ((CheckedTextView) convertView).setText(Utils.capitalizeFirstLetter(String.valueOf(groups.get(groupPosition))));
        ((CheckedTextView) convertView).setChecked(isExpanded);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.childrow, parent, false);
        }
        // A slot supplies "title" for the hours; "subtitle", the room, may be missing or empty.
        Map<String, String> slot = slots(groupPosition).get(childPosition);
        ((TextView) convertView.findViewById(R.id.titleCell)).setText(slot.get("title"));
        AwesomeTextView hourIcon = (AwesomeTextView) convertView.findViewById(R.id.title_tvicon);
        hourIcon.setIconByKey("icon_timetable");
        hourIcon.setIconColorByKey("app_booking_label_color");
        String room = slot.get("subtitle");
        TextView subtitle = (TextView) convertView.findViewById(R.id.subtitleCell);
        subtitle.setText(Utils.isEmpty(room) ? "" : Utils.capitalizeFirstLetters(room));
        subtitle.setVisibility(Utils.isEmpty(room) ? View.GONE : View.VISIBLE);
        convertView.findViewById(R.id.subtitle_tvicon).setVisibility(Utils.isEmpty(room) ? View.GONE : View.VISIBLE);
        // The image icons and the disclosure arrow stay hidden; the font icon marks the hours.
        convertView.findViewById(R.id.title_icon).setVisibility(View.GONE);
        convertView.findViewById(R.id.subtitle_icon).setVisibility(View.GONE);
        convertView.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);
        // The divider between slots uses the day text colour, with a light gray fallback. The last
        // slot of a day gets a transparent divider.
        convertView.findViewById(R.id.dividerCell).setBackgroundColor(isLastChild ? Color.TRANSPARENT
                : ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_day_internal_button_text_color"), Color.LTGRAY));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
