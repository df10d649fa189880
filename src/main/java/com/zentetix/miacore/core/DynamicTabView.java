package com.zentetix.miacore.core;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A row of tabs (a category breadcrumb or fixed page tabs) with the selection bar
 * (R.id.tivIndictor) under it. Each tab's plain tag is its index as a String, and tag R.id.id
 * its uniqueid; the last tab added is the current one.
 */
public class DynamicTabView extends LinearLayout {

	private final LinearLayout tabRow;
	private final TabIndicatorView indicator;
	private final HorizontalScrollView scroller;
	private int currentIndex = -1;

	public DynamicTabView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		scroller = new HorizontalScrollView(context);
		scroller.setHorizontalScrollBarEnabled(false);
		tabRow = new LinearLayout(context);
		tabRow.setOrientation(HORIZONTAL);
		scroller.addView(tabRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		indicator = new TabIndicatorView(context);
		indicator.setId(R.id.tivIndictor);
		indicator.setTabs(tabRow);
		addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(3 * getResources().getDisplayMetrics().density)));
	}

	/** Tabs from maps with "name" and "uniqueid". */
	public List<SingleTabView> addTabs(List<Object> tabMaps) {
		tabRow.removeAllViews();
		List<SingleTabView> tabs = new ArrayList<SingleTabView>();
		for (Object item : tabMaps) {
			Map<?, ?> map = (Map<?, ?>) item;
			Object name = map.get("name");
			SingleTabView tab = add(name == null ? "" : name.toString(), tabs.size());
			Object id = map.get("uniqueid");
			tab.setTag(R.id.id, id == null ? null : id.toString());
			tabs.add(tab);
		}
		select(tabs.size() - 1);
		return tabs;
	}

	/** Fixed tabs sharing width equally when fill is set; the first is current. */
	public List<SingleTabView> addTabs(String[] names, int width, boolean fill, boolean selectFirst) {
		tabRow.removeAllViews();
		List<SingleTabView> tabs = new ArrayList<SingleTabView>();
		for (String name : names) {
			SingleTabView tab = add(name, tabs.size());
			if (fill && names.length > 0) {
				tab.setLayoutParams(new LayoutParams(width / names.length, LayoutParams.WRAP_CONTENT));
			}
			tabs.add(tab);
		}
		select(selectFirst ? 0 : tabs.size() - 1);
		return tabs;
	}

	private SingleTabView add(String name, int index) {
		SingleTabView tab = new SingleTabView(getContext(), name);
		tab.setTag(String.valueOf(index));
		tabRow.addView(tab);
		return tab;
	}

	private void select(int index) {
		currentIndex = index;
		for (int i = 0; i < tabRow.getChildCount(); i++) {
			tabRow.getChildAt(i).setSelected(i == index);
		}
		indicator.setTabByIndex(index);
	}

	/** The current tab, counted from 1 (0 when there is none). */
	public int getCurrentTabIndex() {
		return currentIndex + 1;
	}

	public void invalidateTabIndicatorView(int index) {
		currentIndex = index;
		indicator.setTabByIndex(index);
		indicator.invalidate();
	}
}
