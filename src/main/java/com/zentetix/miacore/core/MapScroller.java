package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * The scroll view of a detail screen that holds a map: touches that start on the map view go to
 * the map (pan, zoom) instead of scrolling the page.
 */
public class MapScroller extends ScrollView {

	private View mapView;

	public MapScroller(Context context) {
		super(context);
	}

	public MapScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMapView(View mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mapView != null && mapView.isShown()) {
			Rect bounds = new Rect();
			mapView.getGlobalVisibleRect(bounds);
			int[] origin = new int[2];
			getLocationOnScreen(origin);
			if (bounds.contains((int) ev.getX() + origin[0], (int) ev.getY() + origin[1])) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
