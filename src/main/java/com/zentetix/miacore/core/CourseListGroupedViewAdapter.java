/*
 * Binds SectionListItems into course rows. It overrides getView to read each item's map from
 * mObjDataSet, since the base getView reads mDataSet, which the sectioned constructor leaves
 * empty. Row subviews are cached as a View array in the tag: 0 is the name, 1 the image, 2 the
 * disclosure icon.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Course rows of the grouped courses list (courses_list_row): image, name and, when the section
 * opens details (hasDetails other than "NO"), the disclosure icon.
 */
public class CourseListGroupedViewAdapter extends CustomArrayAdapter {
    private final boolean showDisclosure;

    public CourseListGroupedViewAdapter(Context context, int rowLayout, CopyOnWriteArrayList<SectionListItem> items, String hasDetails) {
        super(context, rowLayout, items);
        // Any value other than "NO" in any case, null included, shows the arrow.
        this.showDisclosure = !"NO".equalsIgnoreCase(hasDetails);
    }

    @Override
    public void init() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(parent);
        this.position = position;
        setCustomView(view, getItemViewType(position), mObjDataSet.get(position).map);
        return view;
    }

    @Override
    protected View newView(ViewGroup parent) {
        View view = mInflater.inflate(mRowLayout, parent, false);
        view.setTag(resolveLayoutItems(new View[3], view));
        return view;
    }

    @Override
    public Object resolveLayoutItems(Object holder, View view) {
        View[] views = (View[]) holder;
        views[0] = view.findViewById(R.id.name);
        views[1] = view.findViewById(R.id.image);
        views[2] = view.findViewById(R.id.disclosure_icon);
        return views;
    }

    @Override
    protected void setCustomView(View view, int viewType, Map<String, String> row) {
        View[] views = (View[]) view.getTag();
        ((TextView) views[0]).setTextColor(title_colors[viewType]);
        // The colour drawable is shared by every row of its type, so this alpha applies to all of
        // them.
        colorDrawables[viewType].setAlpha(alpha);
        view.setBackgroundDrawable(colorDrawables[viewType]);
        // The arrow image is replaced only when the settings provide one; its visibility is set
        // either way.
        if (disclosureIcons.size() > viewType) {
            ((ImageView) views[2]).setImageDrawable(disclosureIcons.get(viewType));
        }
        views[2].setVisibility(showDisclosure ? View.VISIBLE : View.GONE);
        bindView(view, row);
    }

    @Override
    protected void bindView(View view, Map<String, String> row) {
        View[] views = (View[]) view.getTag();
        ((TextView) views[0]).setText(Utils.capitalizeFirstLetters(row.get("name") == null ? "" : row.get("name")));
        ImageView image = (ImageView) views[1];
        String file = row.get("image");
        if (Utils.isNotEmpty(file)) {
            // Pictures are requested as a 60dp square crop, 180x180 at density 3, from base_cdn
            // plus the app's user_id string resource.
            int size = Math.round(60 * mDensity);
            image.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(IPConstants.getKeySafely("base_cdn") + mContext.getString(R.string.user_id)
                    + "/" + size + "x" + size + "c/" + file).into(image);
        } else {
            // The image view is hidden when the item has no image, so a recycled row does not show
            // its previous picture.
            image.setVisibility(View.GONE);
        }
    }
}
