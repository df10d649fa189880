/*
 * Stacks a background view, a progress bar and a text view in a RelativeLayout, with later
 * children drawn on top, and sizes the background and the bar to match the text view. The bar's
 * width is a percentage of the text width, so both sizes are recomputed on each size change and
 * each progress update.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OIScountdownView extends RelativeLayout {
	private TextView textView;
	private View backgroundView;
	private View progressView;
	/**
	 * Percent of the text width that the bar covers; 0 or less hides the bar.
	 */
	private int progress = 0;

	public OIScountdownView(Context context) {
		super(context);

		backgroundView = new View(context);
		this.addView(backgroundView);

		progressView = new View(context);
		progressView.setVisibility(View.INVISIBLE);
		this.addView(progressView);

		textView = new TextView(context);
		this.addView(textView);

		this.setVisibility(View.INVISIBLE);

		// Before the first layout the text view reports 0 by 0, so these calls give zero-sized
		// children until onSizeChanged runs them again.
		updateBackground();
		updateProgress();
	}

	public void placeTo(String position) {
		LayoutParams textLayout = (LayoutParams) textView.getLayoutParams();
		LayoutParams progressLayout = (LayoutParams) progressView
				.getLayoutParams();
		LayoutParams backgroundLayout = (LayoutParams) backgroundView
				.getLayoutParams();

		// Any value other than "top" aligns all three children to the bottom.
		if (position.equals("top")) {
			textLayout.addRule(ALIGN_PARENT_TOP);
			progressLayout.addRule(ALIGN_PARENT_TOP);
			backgroundLayout.addRule(ALIGN_PARENT_TOP);
		} else {
			textLayout.addRule(ALIGN_PARENT_BOTTOM);
			progressLayout.addRule(ALIGN_PARENT_BOTTOM);
			backgroundLayout.addRule(ALIGN_PARENT_BOTTOM);
		}

		textView.setLayoutParams(textLayout);
		progressView.setLayoutParams(progressLayout);
		backgroundView.setLayoutParams(backgroundLayout);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// update holding textview
		textView.setWidth(w);

		// update views
		updateBackground();
		updateProgress();
	}

	public void updateBackground() {
		LayoutParams backgroundLayout = (LayoutParams) backgroundView.getLayoutParams();

		backgroundLayout.height = textView.getHeight();
		backgroundLayout.width = textView.getWidth();

		backgroundView.setLayoutParams(backgroundLayout);
	}

	private void updateProgress() {
		LayoutParams progressLayout = (LayoutParams) progressView.getLayoutParams();

		if (progress > 0) {
			// Example: a text view 300 px wide at progress 25 gives round(300 / 100.0 * 25) = 75
			// px; dividing by 100.0 keeps the fraction that integer division would drop.
			progressLayout.width = (int) Math.round(textView.getWidth() / 100.0 * progress);
			progressView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.INVISIBLE);
		}

		// Height follows the text view even while the bar is hidden, so it is already right when
		// progress turns positive.
		progressLayout.height = textView.getHeight();

		progressView.setLayoutParams(progressLayout);
	}

	public TextView getTextView() {
		return textView;
	}

	public View getBackgroundView() {
		return backgroundView;
	}

	public View getProgressView() {
		return progressView;
	}

	public void setProgress(int perc) {
		progress = perc;
		updateProgress();
	}
}
