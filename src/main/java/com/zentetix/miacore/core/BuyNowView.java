/*
 * A buy bar built from the buy_now_view layout: a price, its label and one action button. The
 * constructor inflates the layout and keeps the three views. Callers set the texts, the button's
 * role and its listener through the setters, and may slide the bar in.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * The buy bar of a detail screen (layout buy_now_view): a price with its label and the button
 * (buy, reservation or redeem; none in the price-only form).
 */
public class BuyNowView extends LinearLayout {

	private final Button buyItBtn;
	private final TextView tvPrice;
	private final TextView tvPriceLabel;

	public BuyNowView(Context context) {
		super(context);
		// Attaching to this layout puts the inflated children inside it, so the findViewById calls
		// below find them.
		LayoutInflater.from(context).inflate(R.layout.buy_now_view, this, true);
		buyItBtn = (Button) findViewById(R.id.buyItBtn);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvPriceLabel = (TextView) findViewById(R.id.tvPriceLabel);
	}

	public void setBtnListener(View.OnClickListener listener) {
		buyItBtn.setOnClickListener(listener);
	}

	/** Slides the bar in from below. */
	public void startAnimation() {
		// X stays put; Y starts one full height of the bar below its place and ends at its place,
		// over 400 ms.
		TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
		slide.setDuration(400);
		startAnimation(slide);
	}

	public void setTitle(int resId) {
		// Also makes the label visible, whatever visibility it had before.
		tvPriceLabel.setText(resId);
		tvPriceLabel.setVisibility(View.VISIBLE);
	}

	public void setPrice(String price) {
		tvPrice.setText(price);
	}

	public void makeItAsPriceOnlyView() {
		// GONE lets the price take the button's space as well.
		buyItBtn.setVisibility(View.GONE);
	}

	public void makeItAsReservationButton() {
		buyItBtn.setText(R.string.reservation);
	}

	public void makeItAsRedemptButton() {
		buyItBtn.setText(R.string.redempt);
	}
}
