/*
 * Turns a list of string maps into grid cells, inflating photo_grid_item only when no recycled
 * cell is offered. getView loads the row's "url" with Glide, using the app icon as placeholder,
 * and shows the row's "name" below it. The name is hidden when it is missing or empty.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The cells of the photo gallery grid: each row's "url" picture with its "name" below.
 */
public class PhotoGridViewAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final ArrayList<HashMap<String, String>> mDataSet;

    public PhotoGridViewAdapter(Activity activity, ArrayList<HashMap<String, String>> dataSet) {
        this.mActivity = activity;
        this.mDataSet = dataSet;
    }

    @Override
    public int getCount() {
        // A null data set counts as empty.
        return mDataSet == null ? 0 : mDataSet.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            // attachToRoot is false because the grid adds the cell itself.
            cell = LayoutInflater.from(mActivity).inflate(R.layout.photo_grid_item, parent, false);
        }
        HashMap<String, String> row = getItem(position);
        ImageView image = (ImageView) cell.findViewById(R.id.image);
        Glide.with(mActivity).load(row.get("url")).placeholder(ImageUtils.getAppIcon(mActivity)).into(image);
        TextView name = (TextView) cell.findViewById(R.id.name);
        String text = row.get("name");
        name.setText(text == null ? "" : text);
        // Text and visibility are both reset on every call, so a recycled cell never keeps an
        // earlier row's caption.
        name.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return cell;
    }
}
