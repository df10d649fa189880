/*
 * Turns the comment array of a UserCommentWrapper into rows of an Android list. The constructor
 * resolves every color once through IPConstants keys and ColorParser in loadSettings. getView then
 * inflates a row and colors it by ownership. It shows or hides the name, picture, location and
 * reply preview according to the model, and sends row and reply clicks to an
 * OnCommentsAdapterListener. Clicks need that listener set through setOnCommentsAdapterListener.
 * Each of getCount, getItem and getView reads the wrapper's array at call time, so a wrapper
 * swapped in with setComments is used by later calls.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.UserCommentWrapper.UserCommentModel;
import com.zentetix.miacore.utils.Utils;

import io.github.rockerhieu.emojicon.EmojiconTextView;

public class UserCommentsListAdapter extends BaseAdapter {
	
	/**
	 * The data array is read on each call rather than copied, so changes made through the
	 * wrapper's array methods show up on the next layout pass.
	 */
	private UserCommentWrapper comments;
	private Context context;
	private OnCommentsAdapterListener onCommentsAdapterListener;
	private LayoutInflater inflater;
	/**
	 * These color fields are filled once by loadSettings during construction; a later change to
	 * the settings keys needs a new adapter to take effect.
	 */
	private int circular_img_border_color;
	private int simple_row_bg;
	private int simple_row_title_color;
	private int simple_row_divider_color;
	private int simple_row_text_color;
	private int simple_row_owned_bg;
	private int simple_row_owned_text_color;
	private int comment_reply_color;
	private int comment_reply_text_color;
	private int comment_reply_title_color;
	
	/**
	 * loadSettings runs here so every color field is set before the list first calls getView.
	 */
	public UserCommentsListAdapter(Context context, UserCommentWrapper stats_wrapper) {
		this.context = context;
		this.comments = stats_wrapper;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.loadSettings();
	}

	@Override
	public int getCount() {
		// Returns 0 when the wrapper, its array or the array contents are missing, so an empty
		// wrapper shows no rows.
		if (comments == null 
				|| comments.getData() == null 
				|| comments.getData().length == 0) {
			return 0;
		}
		return comments.getData().length;
	}
	

	@Override
	public Object getItem(int position) {
		// Indexes the array directly, so position must be below getCount.
		return comments.getData()[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		final UserCommentModel usr_comment = comments.getData()[position];
		// The view handed in for reuse is ignored, and a new row layout is inflated on every call.
		rowView = inflater.inflate(R.layout.user_comments_row, null);
		
		final View commentSingleWrapper = rowView.findViewById(R.id.commentSingleWrapper);
		// The model is stored as the view's tag, and the click handler reads it back from the tag.
		commentSingleWrapper.setTag(usr_comment);
		
		commentSingleWrapper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// We display row selection
				commentSingleWrapper.setBackgroundColor(Color.parseColor("#cccccc"));
				// After 500 ms the grey highlight gives way to the owned or normal background,
				// using the same rule as the initial coloring below.
				v.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (usr_comment.getOwned() == 1) {
							commentSingleWrapper.setBackgroundColor(simple_row_owned_bg);
						} else {
							commentSingleWrapper.setBackgroundColor(simple_row_bg);
						}
											
					}
				}, 500);
				
				// Needs the listener to be set before the row is clicked.
				onCommentsAdapterListener.onCommentClickListener((UserCommentModel) v.getTag());
			}
		});
		
		
		// We setup the reply if it has one
		
		if (usr_comment.getReplies() != null && usr_comment.getReplies().getCount() > 0) {
			// The reply preview is filled in only when a replies object exists with a count above
			// 0; otherwise the reply wrapper keeps its layout state.
			this.setUpReplyView(rowView, usr_comment);
		}
		
		if (usr_comment.getOwned() == 1) {
			commentSingleWrapper.setBackgroundColor(simple_row_owned_bg);
		} else {
			commentSingleWrapper.setBackgroundColor(simple_row_bg);
		}
		
		CircularImageView userImage = (CircularImageView) rowView.findViewById(R.id.user_image);
		userImage.setBorderColor(circular_img_border_color);
		
		TextView name = (TextView) rowView.findViewById(R.id.name);
		name.setTextColor(simple_row_title_color);
		
		EmojiconTextView comment = (EmojiconTextView) rowView.findViewById(R.id.comment);
		comment.setTextColor(simple_row_text_color);
		
		TextView time_ago = (TextView) rowView.findViewById(R.id.time_ago);
		time_ago.setTextColor(simple_row_text_color);
		
		ImageView location = (ImageView) rowView.findViewById(R.id.locationView);
		TextView location_name = (TextView) rowView.findViewById(R.id.locationName);
		ImageView clock = (ImageView) rowView.findViewById(R.id.timeView);
		
		View div = rowView.findViewById(R.id.divider);
		div.setBackgroundColor(simple_row_divider_color);
	
		
		// Without both a name and a picture, the name and avatar are hidden and the divider is
		// shown. The comment text and the location icon are pushed in by 60 and the icon is sized
		// 15, both converted through Utils.pxToDP.
		if (this.has_usr_info(usr_comment) == false) {
			name.setVisibility(View.GONE);
			userImage.setVisibility(View.GONE);
			div.setVisibility(View.VISIBLE);
			
			comment.setPadding(Utils.pxToDP(60, context),
					comment.getPaddingTop(),
					comment.getPaddingRight(), 
					comment.getPaddingBottom());
			
			int w = Utils.pxToDP(15, context);
			int ml = Utils.pxToDP(60, context);
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(w, w);
			parms.setMargins(ml, 0, 0, 0);
			
			location.setLayoutParams(parms);
			
		} else {
			name.setVisibility(View.VISIBLE);
			userImage.setVisibility(View.VISIBLE);
			div.setVisibility(View.INVISIBLE);
			// With user info present, the name uses the owned-text color, which replaces the title
			// color set earlier for every row.
			name.setTextColor(simple_row_owned_text_color);
		}
		
		location.setImageDrawable(new IconDrawable(context, FontAwesomeIcons.fa_map_marker)
	        .color(simple_row_text_color));
		clock.setImageDrawable(new IconDrawable(context, FontAwesomeIcons.fa_clock_o)
        .color(simple_row_text_color));
		
		
		// Handle location textview and dot icon
		
		String near_by = usr_comment.getNear_by();
		// The location icon and text are shown only for a non-empty near_by value, and both are
		// hidden otherwise.
		if (near_by != null && near_by.length() > 0) {
			location_name.setText(near_by);
			location_name.setVisibility(View.VISIBLE);
			location.setVisibility(View.VISIBLE);
		} else {
			location_name.setVisibility(View.GONE);
			location.setVisibility(View.GONE);
		}
		
		userImage.loadImage(usr_comment.getPicture());
		name.setText(usr_comment.getName());
		
		String at = usr_comment.getAt();
		// A non-empty at value becomes an italic, underlined prefix with a comma, parsed as HTML
		// together with the text; for example, at "Ann" and text "hi" give "<i><u>Ann,</u></i>
		// hi".
		if (at != null && at.length() > 0) {
			comment.setText(Html.fromHtml("<i><u>" + at + ",</u></i> " + usr_comment.getText()));
		} else {
			comment.setText(usr_comment.getText() == null ? "" : usr_comment.getText());
		}
		
		time_ago.setText(usr_comment.getTime_ago());
		time_ago.setTextColor(simple_row_text_color);

		return rowView;
	}
	
	/**
	 * Reads each color key and parses it with ColorParser; each alpha key is parsed as a float and
	 * stays 0 when it is not a number.
	 */
	private void loadSettings() {
		String circular_img_border_color =  IPConstants.getKeySafely("app_std_comments_user_img_border_color");
		String circular_img_border_alpha = IPConstants.getKeySafely("app_std_comments_user_img_border_alpha");
		
		// A non-empty alpha string is placed in front of the color string before parsing, while a
		// null or empty alpha leaves the color string as it is.
		circular_img_border_color = circular_img_border_alpha == null || circular_img_border_alpha.length() <= 0 
				? circular_img_border_color
				: (circular_img_border_alpha + circular_img_border_color);
				
				
		this.circular_img_border_color = ColorParser
				.parseColor(circular_img_border_color);
		
		String simple_row_bg_color =  IPConstants.getKeySafely("app_std_comments_row_bg_color");
		String simple_row_bg_alpha = IPConstants.getKeySafely("app_std_comments_row_bg_alpha");
		
		float row_bg_alpha = 0;
		
		// The second catch also absorbs other exceptions, such as the NullPointerException
		// Float.parseFloat throws for a null string, leaving the alpha at 0.
		try {
			row_bg_alpha = Float.parseFloat(simple_row_bg_alpha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			
		}
		
		this.simple_row_bg = ColorParser
				.parseColor(simple_row_bg_color, row_bg_alpha);
		
		String simple_row_title_color =  IPConstants.getKeySafely("app_std_comments_title_color");
		String simple_row_text_color = IPConstants.getKeySafely("app_std_comments_text_color");
		
		this.simple_row_title_color = ColorParser
				.parseColor(simple_row_title_color);
		
		this.simple_row_text_color = ColorParser
				.parseColor(simple_row_text_color);
		
		this.simple_row_title_color = ColorParser
				.parseColor(simple_row_title_color);
		
		this.simple_row_text_color = ColorParser
				.parseColor(simple_row_text_color);
		
		String simple_row_owned_text_color =  IPConstants.getKeySafely("app_std_comments_owned_text_color");
		
		String simple_row_divider_color = IPConstants.getKeySafely("app_std_comments_separator_color");
		String simple_row_divider_alpha = IPConstants.getKeySafely("app_std_comments_separator_alpha");
		
		float divider_alpha = 0;
		
		try {
			divider_alpha = Float.parseFloat(simple_row_divider_alpha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		this.simple_row_owned_text_color = ColorParser
				.parseColor(simple_row_owned_text_color);
		
		this.simple_row_divider_color = ColorParser
				.parseColor(simple_row_divider_color, divider_alpha);
		
		// The background color and alpha for the reply preview, which setUpReplyView applies.
		String comment_reply_bg =  IPConstants.getKeySafely("app_std_comments_replies_bgcolor");
		String comment_reply_alpha =  IPConstants.getKeySafely("app_std_comments_replies_alpha");
		
		float comment_reply_alpha_floated = 0;
		
		try {
			comment_reply_alpha_floated = Float.parseFloat(comment_reply_alpha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		String comment_reply_title_color =  IPConstants.getKeySafely("app_std_comments_replies_title_color");
		String comment_reply_text_color = IPConstants.getKeySafely("app_std_comments_replies_text_color");
		
		this.comment_reply_color = ColorParser
				.parseColor(comment_reply_bg, comment_reply_alpha_floated);
		
		this.comment_reply_title_color = ColorParser
				.parseColor(comment_reply_title_color);
		
		this.comment_reply_text_color = ColorParser
				.parseColor(comment_reply_text_color);
		
		
		
		// The owned-row background is also used by the click handler's delayed restore.
		String simple_row_owned_bg_color =  IPConstants.getKeySafely("app_std_comments_owned_row_bg_color");
		String simple_row_owned_bg_alpha = IPConstants.getKeySafely("app_std_comments_owned_row_bg_alpha");
		
		float row_owned_bg_alpha = 0;
		
		try {
			row_owned_bg_alpha = Float.parseFloat(simple_row_owned_bg_alpha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			
		}
		
		this.simple_row_owned_bg = ColorParser
				.parseColor(simple_row_owned_bg_color, row_owned_bg_alpha);
	}
	
	/**
	 * Requires replies and its last reply to be non-null, because it reads the name, text and
	 * picture of the last reply. The count appears both as digits and as a label that
	 * Utils.getLabelByCounts picks from the singular and plural string resources. A click on the
	 * preview passes the parent comment, not the reply, to onShowAllClickListener.
	 */
	private void setUpReplyView(View rowView, final UserCommentModel usr_comment) {
		
		final View replyView = rowView.findViewById(R.id.replyWrapper);
		
		replyView.setTag(usr_comment);
		
		replyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				UserCommentModel cmm = (UserCommentModel) v.getTag();
				
				onCommentsAdapterListener.onShowAllClickListener(cmm);
			}
		});
		
		replyView.setVisibility(View.VISIBLE);
		
		TextView number = (TextView) replyView.findViewById(R.id.number);
		
		TextView replyLabel = (TextView) replyView.findViewById(R.id.replyLabel);
		
		CircularImageView user_image = (CircularImageView) replyView.findViewById(R.id.user_image_rep);
		user_image.setBorderColor(circular_img_border_color);
		
		TextView name = (TextView) replyView.findViewById(R.id.name_rep);
		
		TextView comment = (TextView) replyView.findViewById(R.id.comment_rep);
		
		replyView.setBackgroundColor(comment_reply_color);
		
		number.setTextColor(comment_reply_title_color);
		replyLabel.setTextColor(comment_reply_title_color);
		name.setTextColor(comment_reply_title_color);

		comment.setTextColor(comment_reply_text_color);
		
		UserCommentWrapper.UserCommentModel last_reply = usr_comment.getReplies().getLast_reply();
		String nameTxt = last_reply.getName();
		String commentTxt = last_reply.getText();
		
		number.setText(usr_comment.getReplies().getCountString());
		replyLabel.setText(Utils.getLabelByCounts(this.context, 
				R.string.user_reply_label, 
				R.string.user_replies_label, 
				usr_comment.getReplies().getCount()));
		
		user_image.loadImage(last_reply.getPicture());
		
		name.setText(nameTxt);
		
		
		comment.setText(commentTxt);

		
	}
	
	
	/**
	 * True only when the name and the picture are both non-empty; getView uses it to pick between
	 * the avatar layout and the indented layout.
	 */
	private boolean has_usr_info(UserCommentModel comment) {
		if (comment.getName() == null ||
			comment.getName().length() <= 0 ||
			comment.getPicture() == null ||
			comment.getPicture().length() <= 0) {
			return false;
		}
		return true;
	}


	public UserCommentWrapper getComments() {
		return comments;
	}


	public void setComments(UserCommentWrapper comments) {
		this.comments = comments;
	}
	
	public OnCommentsAdapterListener getOnCommentsAdapterListener() {
		return onCommentsAdapterListener;
	}


	public void setOnCommentsAdapterListener(OnCommentsAdapterListener onCommentsAdapterListener) {
		this.onCommentsAdapterListener = onCommentsAdapterListener;
	}

	/**
	 * Both callbacks receive the comment model of the row: one for a tap on the comment itself and
	 * one for a tap on its reply preview.
	 */
	public interface OnCommentsAdapterListener {
		
		public void onCommentClickListener(UserCommentModel comment);
		public void onShowAllClickListener(UserCommentModel comment);
		
		
	}


	
}
