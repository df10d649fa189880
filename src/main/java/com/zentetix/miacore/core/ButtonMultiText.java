/*
 * A button that shows two lines of text at different absolute sizes: a small line above a big
 * line, in black on a fixed selector background. Both setMultiText variants build the same span.
 * Either one leaves the current text unchanged when either string is null or empty.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.Button;

import com.zentetix.miacore.R;

public class ButtonMultiText extends Button{

	public ButtonMultiText(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	public ButtonMultiText(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public ButtonMultiText(Context context){
		super(context);
		init();
	}
	
	private void init(){
	    setBackgroundResource( R.drawable.load_more_comments_selector);		
	    setTextColor(Color.BLACK);
	}
	
	/**
	 * Strings come from the application context's resources, so an empty string resource makes
	 * this call do nothing.
	 */
	public void setMultiText(int textResIdSmall, int textSizeSmall, int textResIdBig, int textSizeBig){
		String textSmall = getContext().getApplicationContext().getResources().getString(textResIdSmall);
		String textBig = getContext().getApplicationContext().getResources().getString(textResIdBig);
		if(textSmall == null || textSmall.length() == 0 ||
				textBig == null || textBig.length() == 0 )
			return;
		Spannable span = getSpannable(textSmall, textSizeSmall, textBig,  textSizeBig);
		setText(span);		
	}
	
	public void setMultiText(String textSmall, int textSizeSmall, String textBig, int textSizeBig){

		if(textSmall == null || textSmall.length() == 0 ||
				textBig == null || textBig.length() == 0 )
			return;
		Spannable span = getSpannable(textSmall, textSizeSmall, textBig,  textSizeBig);
		setText(span);		
	}
	
	/**
	 * Builds "small\nbig" and gives each part its own size. The first span covers 0 to
	 * firstLength, and the second runs from the newline to the end. For "Load" and "More" the text
	 * is 9 characters long, so the spans are [0,4) and [4,9). AbsoluteSizeSpan with an int takes
	 * the size in pixels.
	 */
	private Spannable getSpannable(String textSmall, int textSizeSmall, String textBig, int textSizeBig){
		int firstLength = textSmall.length();
		int secondLength = textBig.length();
		String cs = textSmall + "\n" + textBig;
		Spannable span = new SpannableString(cs);
		span.setSpan(new AbsoluteSizeSpan(textSizeSmall), 0, firstLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new AbsoluteSizeSpan(textSizeBig),firstLength, firstLength + secondLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}
	
}
