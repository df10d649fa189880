/*
 * Builds a row map once in the constructor, mapping list positions to inner positions and
 * inserting a header entry wherever the section changes. Every other method reads that map to send
 * a position either to the header data or to the wrapped adapter. Headers are view type 0, and the
 * inner types are shifted up by one. The map is fixed at construction, so the inner adapter's
 * items must not change afterwards.
 */
package com.zentetix.miacore.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter of SectionListItems and puts a section_view header (not clickable) before
 * each run of items with the same section. kind ("booking" or "course") picks the header icon
 * setting; gravity ("left", "center" or another value for right) places the icon. Item rows keep
 * their index in the wrapped adapter as item id, which the screens resolve with getUniqueId(id).
 */
public class SectionedListAdapter extends BaseAdapter {
    /**
     * Header type. Inner types become their own value plus one, so they never collide with it.
     */
    private static final int TYPE_HEADER = 0;

    private final LayoutInflater inflater;
    private final String kind;
    private final String gravity;
    private final BaseAdapter inner;
    /** Row position to inner position, or -1 - section index for a header. */
    private final List<Integer> rows = new ArrayList<Integer>();
    /**
     * Section titles in the order their runs appear, one per header. A title appears twice if its
     * items are not adjacent.
     */
    private final List<String> sections = new ArrayList<String>();

    public SectionedListAdapter(LayoutInflater inflater, String kind, String gravity, BaseAdapter inner) {
        this.inflater = inflater;
        this.kind = kind;
        this.gravity = gravity;
        this.inner = inner;
        String last = null;
        for (int i = 0; i < inner.getCount(); i++) {
            String section = ((SectionListItem) inner.getItem(i)).section;
            // A header starts at item 0 and at each change of section, with null handled. Example:
            // sections A, A, B give rows [-1, 0, 1, -2, 2] and sections [A, B].
            if (i == 0 || (section == null ? last != null : !section.equals(last))) {
                sections.add(section);
                // Stores -(index+1), so header 0 becomes -1 and stays distinct from inner position
                // 0.
                rows.add(-sections.size());
            }
            rows.add(i);
            last = section;
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        int row = rows.get(position);
        // Decodes a header entry back to its section index; e.g. -1 gives section 0.
        return row < 0 ? sections.get(-row - 1) : inner.getItem(row);
    }

    @Override
    public long getItemId(int position) {
        int row = rows.get(position);
        // Headers report id -1, while item rows keep the inner adapter's id.
        return row < 0 ? -1 : inner.getItemId(row);
    }

    @Override
    public int getViewTypeCount() {
        return inner.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int row = rows.get(position);
        return row < 0 ? TYPE_HEADER : inner.getItemViewType(row) + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only item rows are clickable.
        return rows.get(position) >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int row = rows.get(position);
        if (row >= 0) {
            // convertView can be passed straight through because header and item view types never
            // overlap, so a recycled view is always of the matching kind.
            return inner.getView(row, convertView, parent);
        }
        // Reuses a recycled header and inflates section_view only when none is given.
        View header = convertView != null ? convertView : inflater.inflate(R.layout.section_view, parent, false);
        TextView title = (TextView) header.findViewById(R.id.section_title);
        ImageView icon = (ImageView) header.findViewById(R.id.section_icon);
        title.setText(sections.get(-row - 1));
        // The setting key is built from kind; e.g. booking reads
        // app_std_booking_section_header_color. The current text colour is passed to the parser as
        // the fallback.
        title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_" + kind + "_section_header_color"), title.getCurrentTextColor()));
        icon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_" + kind + "_section_header_ico"), inflater.getContext()));
        // New parameters keep the icon's size while the alignment rules are set from scratch on
        // every bind of a recycled header.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(icon.getLayoutParams().width, icon.getLayoutParams().height);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.setMargins(5, 0, 5, 0);
        // center is laid out like left, with the icon at the left edge and the title to its right.
        // Any other gravity, null included, mirrors this.
        if ("left".equals(gravity) || "center".equals(gravity)) {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            textParams.addRule(RelativeLayout.RIGHT_OF, R.id.section_icon);
        } else {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textParams.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);
        }
        icon.setLayoutParams(iconParams);
        title.setLayoutParams(textParams);
        return header;
    }
}
