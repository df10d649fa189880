/*
 * Styles, fills and shows the countdown bar over a linear ad, driven by callbacks the model fires
 * through the listener this constructor registers on the shared model. Each show call re-reads the
 * model's config for colors, text size, alignment, bar position and whether progress is drawn,
 * then fills the placeholders in the countdown text.
 */
package com.peltevel.android.controller;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.peltevel.android.model.OISmodel;

/**
 * Controller for linear ad - responsible for animating countdown view
 * 
 */
public class OIScountdownController {
	private OISmodel model;
	
	public OIScountdownController(OISmodel model) {
		this.model = model;		
		model.setCountdownListener(new OISmodel.CountdownListener() {
			
			public void onShowCountdown(int time, int position, int progress) {
				showCountdown(time, position, progress);
			}
			
			public void onHideCountdown() {
				hideCountdown();
			}
		});
	}

	private void showCountdown(int time, int position, int progress) {
		model.getCountdownView().getBackgroundView().setBackgroundColor(Color.parseColor(model.getConfig().getCountdownBarColor()));
		model.getCountdownView().getProgressView().setBackgroundColor(Color.parseColor(model.getConfig().getCountdownProgressColor()));
		model.getCountdownView().getTextView().setTextSize(model.getConfig().getCountdownTextSize());
		model.getCountdownView().getTextView().setTextColor(Color.parseColor(model.getConfig().getCountdownTextColor()));
		
		String text = model.getConfig().getCountdownText();
		
		// Placeholders get millisecond values rounded to whole seconds: time 30000 and position
		// 12400 give duration 30, position 12 and remaining 18 (17.6 rounded), while percent is
		// the progress value as passed in.
		text = text.replaceAll("\\[percent\\]", String.valueOf(progress));
		text = text.replaceAll("\\[duration\\]", String.valueOf(Math.round((time / 1000.0))));
		text = text.replaceAll("\\[position\\]", String.valueOf(Math.round((position / 1000.0))));
		text = text.replaceAll("\\[remaining\\]", String.valueOf(Math.round((time - position) / 1000.0)));
		model.getCountdownView().getTextView().setText(text);
		
		// Only the exact strings "left" and "right" pick a side; any other value centers the text
		// both ways.
		if (model.getConfig().getCountdownTextAlign().equals("left")) {
			model.getCountdownView().getTextView().setGravity(Gravity.LEFT);
		} 
		else if (model.getConfig().getCountdownTextAlign().equals("right")) {
			model.getCountdownView().getTextView().setGravity(Gravity.RIGHT);
		} 
		else {
			model.getCountdownView().getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		}		
		
		model.getCountdownView().placeTo(model.getConfig().getCountdownBarPosition());
		model.getCountdownView().updateBackground();
		model.getCountdownView().bringToFront();
		// The close button is raised after the bar so it stays drawn above it.
		model.getLinearCloseButton().bringToFront();
		model.getCountdownView().setVisibility(View.VISIBLE);
		
		if (model.getConfig().isCountdownProgressEnabled()) {
			model.getCountdownView().setProgress(progress);
		} 
		else {
			model.getCountdownView().setProgress(0);
		}
	}
	
	private void hideCountdown() {
		// INVISIBLE keeps the bar's layout space, so showing it again does not shift neighbouring
		// views.
		model.getCountdownView().setVisibility(View.INVISIBLE);
	}
	
	public void skip() {
		hideCountdown();
	}
}
