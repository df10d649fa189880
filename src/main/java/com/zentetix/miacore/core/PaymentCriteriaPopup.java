/*
 * Builds a popup list of payment methods and shows it by itself once the activity's window is
 * attached. The labels list is built in the same order as methods, so a tapped row's position
 * indexes both lists. The saved value is the raw method name rather than the label shown for it.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * The choice of payment method before buying: it shows itself with one row per method; a pick
 * is stored as the AppPreference "paysystem" and closes it (the dismiss listener goes on with it).
 */
public class PaymentCriteriaPopup extends PopupWindow {

	public PaymentCriteriaPopup(final Context context, final ArrayList<String> methods) {
		super(context);
		final ArrayList<String> labels = new ArrayList<String>();
		for (String method : methods) {
			// getIdentifier returns 0 when no string resource has this name, and then the method
			// name itself is shown.
			int label = context.getResources().getIdentifier(method, "string", context.getPackageName());
			labels.add(label != 0 ? context.getString(label) : method);
		}
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppPreference.getInstance(context).putString("paysystem", methods.get(position));
				dismiss();
			}
		});
		setContentView(list);
		// The width is 80% of the screen width; for example, a 1080 px screen gives 864 px.
		setWidth(Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.8f));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		if (context instanceof Activity) {
			final View anchor = ((Activity) context).getWindow().getDecorView();
			// The popup is shown from a posted Runnable, and only if the decor view has a window
			// token by then. A context that is not an activity never shows it.
			anchor.post(new Runnable() {
				@Override
				public void run() {
					if (anchor.getWindowToken() != null) {
						showAtLocation(anchor, Gravity.CENTER, 0, 0);
					}
				}
			});
		}
	}
}
