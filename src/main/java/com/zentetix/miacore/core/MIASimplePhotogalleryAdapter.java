package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;

import java.util.ArrayList;

/**
 * @brief The MIASimplePhotogalleryAdapter is a pager adapter that shows a list of photos
 */
public class MIASimplePhotogalleryAdapter extends PagerAdapter {

	private UserPhotoModel[] photos = null;
	private Activity activity;
	private MIAPhotoGalleryItem.OnItemClickListener onItemClickListener;
	private boolean isEnhanced;

	/**
	 * @brief The Constructor
	 * @param images the list of images is a simple array of UserPhotoModel
	 * @param activity the caller activity
	 * @param onItemClickListener the click listener
	 * @param isEnhanced if true each page also shows the user picture and user name below the image
	 */
	public MIASimplePhotogalleryAdapter(UserPhotoModel[] images, final Activity activity, MIAPhotoGalleryItem.OnItemClickListener onItemClickListener, boolean isEnhanced) {
		/**
		 * check if it has duplicated images
		 */
		ArrayList<UserPhotoModel> newImages = new ArrayList<UserPhotoModel>();
		// Drops later entries whose image URL matches an earlier one ignoring case, so the first
		// occurrence wins and order is kept. Entries with a null model or null URL are never
		// compared and are always kept. images must not be null. The cost grows with the square of
		// the photo count.
		for (UserPhotoModel image : images){
			boolean isOk = true;
			for (UserPhotoModel image2 : newImages){
				if (image != null && image.getImage() != null && image2 != null && image2.getImage() != null){
					if (image.getImage().equalsIgnoreCase(image2.getImage())){
						isOk = false;
					}
				}
			}
			if (isOk){
				newImages.add(image);
			}
		}
		// The page count is the deduplicated size, which can be smaller than the array the caller
		// passed.
		UserPhotoModel[] aImages = new UserPhotoModel[newImages.size()];
		for (int j = 0; j < newImages.size(); j++){
			aImages[j] = newImages.get(j);
		}
		this.photos = aImages;
		this.activity = activity;
		this.onItemClickListener = onItemClickListener;
		this.isEnhanced = isEnhanced;
	}

	@Override
	public int getCount() {
		return photos.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Enhanced pages stack the photo over a 72 dp black bar holding a round user picture and
		// the user name.
		if (isEnhanced) {
			UserPhotoModel photo = photos[position];
			LinearLayout linearLayout = new LinearLayout(activity); // the base linearlayout
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			// The tag carries the page index that the click handler reports.
			linearLayout.setTag(position);
			container.addView(linearLayout); // add the layout to the container
			MIAImageView imageView = new MIAImageView(activity); // the image of the photo gallery
			// Zero height with weight 1 lets the photo take whatever height the bar leaves.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0);
			params.weight = 1;
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); // set the scale to the image
			linearLayout.addView(imageView);
			LinearLayout bottomLayout = new LinearLayout(activity); // this is for the bottom part of the gallery image
			bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
			bottomLayout.setGravity(Gravity.CENTER);
			int itemHeight = (int) (72 * activity.getResources().getDisplayMetrics().density);
			LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
			bottomLayoutParams.gravity = Gravity.CENTER;
			bottomLayout.setLayoutParams(bottomLayoutParams);
			linearLayout.addView(bottomLayout); // add the base to the linear layout
			CardView cardView = new CardView(activity); // need to use the card view to add a round user image
			// 40 dp with 16 dp margins on each side fills the 72 dp bar exactly (16 + 40 + 16).
			float userImageSize = 40 * activity.getResources().getDisplayMetrics().density;
			LinearLayout.LayoutParams cardViewParams = new LinearLayout.LayoutParams(
					(int) userImageSize, (int) userImageSize);
			cardViewParams.leftMargin = (int) (16 * activity.getResources().getDisplayMetrics().density);
			cardViewParams.rightMargin = (int) (16 * activity.getResources().getDisplayMetrics().density);
			cardViewParams.topMargin = (int) (16 * activity.getResources().getDisplayMetrics().density);
			cardViewParams.bottomMargin = (int) (16 * activity.getResources().getDisplayMetrics().density);
			cardView.setLayoutParams(cardViewParams);
			cardView.setCardElevation(0);
			cardView.setMaxCardElevation(0);
			// A corner radius of half the 40 dp size turns the card into a circle, e.g. 80 px with
			// radius 40 px at density 2.0.
			cardView.setRadius(20 * activity.getResources().getDisplayMetrics().density);
			bottomLayout.addView(cardView);
			ImageView userImageView = new ImageView(activity); // this is the user image
			FrameLayout.LayoutParams userImageViewParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			userImageView.setLayoutParams(userImageViewParams);
			userImageView.setScaleType(ImageView.ScaleType.CENTER_CROP); // set the scale for the user image
			cardView.addView(userImageView); // add the user image into the card view
			TextView textView = new TextView(activity);
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// 48 dp plus 12 dp above and below also adds up to the 72 dp bar.
			int height = (int) (48 * activity.getResources().getDisplayMetrics().density);
			LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
					0, height);
			textViewParams.weight = 1;
			textViewParams.rightMargin = (int) (12 * activity.getResources().getDisplayMetrics().density);
			textViewParams.topMargin = (int) (12 * activity.getResources().getDisplayMetrics().density);
			textViewParams.bottomMargin = (int) (12 * activity.getResources().getDisplayMetrics().density);
			textViewParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			textView.setLayoutParams(textViewParams);
			bottomLayout.addView(textView);
			bottomLayout.setBackgroundColor(Color.BLACK);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			textView.setTypeface(FontManager.getInstance(activity).getFont(""));
			textView.setText(photo.getUserName());
			// Both loads show the same placeholder until the image arrives.
			Glide.with(container.getContext())
					.load(photo.getUserPicture())
					.centerCrop()
					.placeholder(R.drawable.fb_default_pp)
					.into(userImageView); // load the user image from url
			Glide.with(container.getContext())
					.load(photo.getImage())
					.centerCrop()
					.placeholder(R.drawable.fb_default_pp)
					.into(imageView); // load the image from url
			// when the user presses the image show the full screen one
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// onItemClickListener must not be null when a page is tapped.
					onItemClickListener.onClick((Integer) v.getTag());
				}
			});
			linearLayout.invalidate();
			return linearLayout;
		}else {
			MIAImageView imageView = new MIAImageView(activity);
			imageView.loadImage(photos[position].getImage(), null, null);
			container.addView(imageView);
			// As on enhanced pages, the tag carries the page index reported on click, and the
			// listener must be set.
			imageView.setTag(position);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.onClick((Integer) v.getTag());
				}
			});
			return imageView;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// isEnhanced is fixed at construction, so the cast matches the view instantiateItem
		// returned for this page.
		if (isEnhanced) {
			container.removeView((LinearLayout) object);
		} else {
			container.removeView((MIAImageView) object);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object objects) {
		// Each page's key object is its own view.
		return view == objects;
	}

}
