/*
 * Holds nine horizontal LinearLayout groups on a three by three grid of corners, edge midpoints
 * and center, which callers fill with icons through the public fields. placeTo sizes the menu and
 * then positions each group from the holder size and the group's current width and height. reset
 * swaps in fresh, unpositioned groups. fireClickListener relays icon clicks to a single
 * ClickListener as a string.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class OISlinearMenuView extends RelativeLayout {
	// vars
	private Context context;
	private ClickListener cListener;

	/**
	 * Each reset replaces these with new instances, so references kept from before a reset point
	 * at views that are no longer in this layout.
	 */
	public LinearLayout topLeft, middleLeft, bottomLeft, topCenter, middleCenter, bottomCenter, topRight, middleRight, bottomRight;

	private int holderWidth = 0;
	/**
	 * Height available to the grid: the full height minus both offsets, set in placeTo.
	 */
	private int holderHeight = 0;

	// interface
	public interface ClickListener {
		public void onClick(String vastAttr);
	}

	// init
	public OISlinearMenuView(Context context) {
		super(context);

		// context
		this.context = context;
		this.holderWidth = 0;
		this.holderHeight = 0;

		// set invisible for now
		setVisibility(View.INVISIBLE);

		// add icon groups
		addIconGroups();
	}
	
	// add click listener
	public void setClickListener(ClickListener cListener) {
		this.cListener = cListener;
	}

	// notify click listener
	public void fireClickListener(String vastAttr) {
		// With no listener set, the click is dropped.
		if (cListener != null) {
			cListener.onClick(vastAttr);
		}
	}
	
	// position and add holding relative layout
	public void placeTo(int width, int height, int topOffset, int bottomOffset) {
		// skip invalid sizes
		if ((width <= 0) || (height <= 0)) {
			// Invalid sizes leave the earlier layout params and group positions untouched.
			return;
		}
		
		// set variables
		this.holderWidth = width;
		// Example: height 500 with offsets 50 and 80 gives a grid height of 370. The layout itself
		// stays 500 high and is shifted 50 down, so within it the bottom-row groups end at 370.
		this.holderHeight = height - topOffset - bottomOffset;

		// generate layout params
		LayoutParams layoutParams = new LayoutParams(width, height);

		// set margins
		layoutParams.leftMargin = 0;
		layoutParams.topMargin = topOffset;

		// set layout params
		this.setLayoutParams(layoutParams);

		// place icon groups
		placeIconGroups();
	}

	// add icon groups
	private void addIconGroups() {
		// Uses the context field, so the constructor must assign it before calling this. Groups
		// are added with default params until placeIconGroups replaces them.
		topLeft = new LinearLayout(context);
		topLeft.setOrientation(LinearLayout.HORIZONTAL);
		addView(topLeft);

		middleLeft = new LinearLayout(context);
		middleLeft.setOrientation(LinearLayout.HORIZONTAL);
		addView(middleLeft);

		bottomLeft = new LinearLayout(context);
		bottomLeft.setOrientation(LinearLayout.HORIZONTAL);
		addView(bottomLeft);

		topCenter = new LinearLayout(context);
		topCenter.setOrientation(LinearLayout.HORIZONTAL);
		addView(topCenter);

		middleCenter = new LinearLayout(context);
		middleCenter.setOrientation(LinearLayout.HORIZONTAL);
		addView(middleCenter);

		bottomCenter = new LinearLayout(context);
		bottomCenter.setOrientation(LinearLayout.HORIZONTAL);
		addView(bottomCenter);

		topRight = new LinearLayout(context);
		topRight.setOrientation(LinearLayout.HORIZONTAL);
		addView(topRight);

		middleRight = new LinearLayout(context);
		middleRight.setOrientation(LinearLayout.HORIZONTAL);
		addView(middleRight);

		bottomRight = new LinearLayout(context);
		bottomRight.setOrientation(LinearLayout.HORIZONTAL);
		addView(bottomRight);
	}

	// place icon groups
	private void placeIconGroups() {
		// Positions use getWidth and getHeight, which stay 0 until a group has been laid out.
		// Groups filled after placement therefore need another placeTo to be centered or
		// right-aligned.
		LayoutParams layoutParams;

		// top left
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = 0;
		layoutParams.topMargin = 0;
		this.topLeft.setLayoutParams(layoutParams);

		// middle left
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = 0;
		// Example: grid height 370 and group height 50 give round(320 / 2.0) = 160. The 2.0
		// divisor keeps the half pixel, so an odd gap of 321 rounds to 161.
		layoutParams.topMargin = (int) Math.round((holderHeight - this.middleLeft.getHeight()) / 2.0);
		this.middleLeft.setLayoutParams(layoutParams);

		// bottom left
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = 0;
		// Bottom-row groups are placed so that their lower edge meets the grid height.
		layoutParams.topMargin = holderHeight - this.bottomLeft.getHeight();
		this.bottomLeft.setLayoutParams(layoutParams);

		// top center
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) Math.round((holderWidth - this.topCenter.getWidth()) / 2.0);
		layoutParams.topMargin = 0;
		this.topCenter.setLayoutParams(layoutParams);

		// middle center
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) Math.round((holderWidth - this.middleCenter.getWidth()) / 2.0);
		layoutParams.topMargin = (int) Math.round((holderHeight - this.middleCenter.getHeight()) / 2.0);
		this.middleCenter.setLayoutParams(layoutParams);

		// bottom center
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) Math.round((holderWidth - this.bottomCenter.getWidth()) / 2.0);
		layoutParams.topMargin = holderHeight - this.bottomCenter.getHeight();
		this.bottomCenter.setLayoutParams(layoutParams);

		// top right
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Right-column groups are placed so that their right edge meets the holder width.
		layoutParams.leftMargin = holderWidth - this.topRight.getWidth();
		layoutParams.topMargin = 0;
		this.topRight.setLayoutParams(layoutParams);

		// middle right
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = holderWidth - this.middleRight.getWidth();
		layoutParams.topMargin = (int) Math.round((holderHeight - this.middleRight.getHeight()) / 2.0);
		this.middleRight.setLayoutParams(layoutParams);

		// bottom right
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = holderWidth - this.bottomRight.getWidth();
		layoutParams.topMargin = holderHeight - this.bottomRight.getHeight();
		this.bottomRight.setLayoutParams(layoutParams);
	}

	// reset icon layout
	public void reset() {
		// remove all icon layouts
		this.removeAllViews();

		// and add them again
		addIconGroups();
	}
}
