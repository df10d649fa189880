/*
 * Compact rating summary showing a star bar, an "average/5" label and a count with singular or
 * plural wording, filled from a map with "average" and "count" entries. ini inflates the layout
 * and wires two taps to the optional listener: one on the comment button and one on the whole
 * view.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class MIARatingView extends LinearLayout{

	private RatingBar rating;
	private TextView ratingLabel;
	private TextView title;
	private HashMap<String, Object> data = new HashMap<String, Object>(0);
	public interface OnRatingViewListener{
		void onRatingClickListener();
		void onCommentClickListener();
	}
	private OnRatingViewListener onRatingViewListener;
	public MIARatingView(Context context) {
		super(context);
		ini(context);
	}

	public MIARatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ini(context);
	}

	public MIARatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ini(context);
	}
	/**
	 * A null map shows an average and a count of 0. With average 4.5 and count 1, the label ends
	 * in "4.5/5", the title uses the singular wording and the bar is set to 4.5. An average that
	 * does not parse as a float is logged, and the bar is left as it was.
	 */
	public void setData(HashMap<String, Object> data) {
		this.data = data;
		String averageString = "0";
		String countString = "0";
		if (data != null) {
			averageString = Utils.parseObjectToString(data.get("average"));
			countString = Utils.parseObjectToString(data.get("count"));
		}
		ratingLabel.setText(getResources().getString(R.string.rating) + " " + averageString + "/5");
		title.setText(countString + " " + (countString.compareToIgnoreCase("1") == 0 ? getResources().getString(R.string.rating_count_singular) : getResources().getString(R.string.rating_count)));
		try {
			float average =  Float.parseFloat(averageString);
			rating.setRating(average);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void ini(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching and then added by hand, so the inflated root becomes this
		// layout's only child.
		View view = inflater.inflate(R.layout.mia_rating_view_layout, this, false);
		title = (TextView) view.findViewById(R.id.title);
		ratingLabel = (TextView) view.findViewById(R.id.ratingLabel);
		rating = (RatingBar) view.findViewById(R.id.rating);
		this.addView(view);
		LinearLayout commentButton = (LinearLayout) view.findViewById(R.id.commentButton);
		commentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onRatingViewListener != null)
					onRatingViewListener.onCommentClickListener();
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onRatingViewListener != null)
					onRatingViewListener.onRatingClickListener();
			}
		});
	}
	public void setOnRatingViewListener(
			OnRatingViewListener onRatingViewListener) {
		this.onRatingViewListener = onRatingViewListener;
	}
}
