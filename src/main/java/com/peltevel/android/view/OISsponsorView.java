/*
 * Shows a sponsor label as a TextView over a plain background View sized to match it, placed in a
 * corner of this RelativeLayout. The background is added first so the text draws above it. placeTo
 * picks the corner, and updateBackground copies the text's current size onto the background.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OISsponsorView extends RelativeLayout {

	private TextView textView;
	private View backgroundView;
	
	public OISsponsorView(Context context) {
		super(context);
		
		backgroundView = new View(context);
		this.addView(backgroundView);
		
		textView = new TextView(context);
		this.addView(textView);
		
		// INVISIBLE, unlike GONE, still lays the children out, so the text gets a real size for
		// updateBackground.
		this.setVisibility(View.INVISIBLE);
		
		// The text has not been measured yet here, so this leaves the background at 0x0 until
		// onSizeChanged runs.
		updateBackground();
	}
	
	public void placeTo(String position, String align) {
		LayoutParams labelParam = (LayoutParams)textView.getLayoutParams();
		LayoutParams backgroundParam = (LayoutParams)backgroundView.getLayoutParams();
		
		// The 4-pixel padding goes on the sides facing away from the chosen edges, e.g. top and
		// left give bottom 4 and right 4.
		int top = 0, right = 0, bottom = 0, left = 0;
		if(position.equals("top")) {
			labelParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			backgroundParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			bottom = 4;
			
		} else {
			labelParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			backgroundParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			top = 4;
		}
		
		if(align.equals("left")) {
			labelParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			backgroundParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			right = 4;
			
		} else {
			labelParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			backgroundParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			left = 4;
		}
		
		textView.setPadding(left, top, right, bottom);
		textView.setLayoutParams(labelParam);
		
		backgroundView.setLayoutParams(backgroundParam);
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		updateBackground();
	}
	
	public void updateBackground () {
		LayoutParams param = (LayoutParams)backgroundView.getLayoutParams();
		
		param.height = textView.getHeight();
		param.width = textView.getWidth();
		
		backgroundView.setLayoutParams(param);
	}
	
	public TextView getTextView() {
		return textView;
	}
	
	public View getBackgroundView() {
		return backgroundView;
	}

}
