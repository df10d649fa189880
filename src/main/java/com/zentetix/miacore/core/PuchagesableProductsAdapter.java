/*
 * Builds list rows for products held as string maps, inflating the row layout given to the
 * constructor and reusing recycled rows. Each row shows the product's title and its price, and a
 * missing value is shown as empty text.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rows of PurchageablesListActivity: each product of a detail with its title and its price
 * (the "price" the detail parser formatted).
 */
public class PuchagesableProductsAdapter extends ArrayAdapter<ConcurrentHashMap<String, String>> {

	private final int mRowLayout;

	public PuchagesableProductsAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> products) {
		super(context, rowLayout, products);
		// Kept because getView inflates rows itself instead of relying on ArrayAdapter's default
		// view.
		this.mRowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mRowLayout, parent, false);
		}
		ConcurrentHashMap<String, String> product = getItem(position);
		// The title wins over the name, so a product with only "name" shows that name, and one
		// with neither shows "".
		String title = product.get("title") != null ? product.get("title") : product.get("name");
		((TextView) convertView.findViewById(R.id.title)).setText(title == null ? "" : title);
		((TextView) convertView.findViewById(R.id.tvPrice)).setText(product.get("price") == null ? "" : product.get("price"));
		return convertView;
	}
}
