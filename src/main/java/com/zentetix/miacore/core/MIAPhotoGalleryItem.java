/*
 * Fragment for one gallery page built from a photo model. It loads the photo and, when the model
 * has a name and a picture, a user row showing them. Taps on the page go to the click listener
 * with the stored position. Visibility changes are accepted but ignored.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentetix.miacore.R;

public class MIAPhotoGalleryItem extends Fragment implements MIAGalleryItemListener {
	/**
	 * Defaults to an empty model so the no-argument constructor, which the framework uses to
	 * recreate fragments, still has a non-null model.
	 */
	private UserPhotoModel model = new UserPhotoModel();
	private int position = 0;
	private MIACacheImageView imageView;
	private OnItemClickListener onItemClickListener;
	private int myPosition = 0;
	private boolean fullScreen = true;
	
	public interface OnItemClickListener {
		void onClick(int position);
	}

	public MIAPhotoGalleryItem() {
	}

	public MIAPhotoGalleryItem(UserPhotoModel aPhoto) {
		this.model = aPhoto;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_gallery_item, container, false);
		try {
			CircularImageView userImage = (CircularImageView) view.findViewById(R.id.userImage);
			RelativeLayout userInfoContainer = (RelativeLayout) view.findViewById(R.id.userInfoContainer);
			String username = model.getUserName();
			String imageUrl = model.getUserPicture();
			// The picture check below can override this, so a model with a name but no picture
			// ends with the row hidden.
			if (username != null && username.length() > 0) {
				TextView usernameText = (TextView) view.findViewById(R.id.username);
				usernameText.setText(username);
				userInfoContainer.setVisibility(View.VISIBLE);
			}else {
				userInfoContainer.setVisibility(View.GONE);
			}
			if (imageUrl != null && imageUrl.length() > 0) {
				String url = "";
				// Relative picture paths get the base URL added in front. Any value starting with
				// http, including https, is used as it is.
				if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.startsWith("http"))
					url = UrlsFactory.getZentetixBaseUrl() + imageUrl;
				else
					url = imageUrl;
				userImage.loadImage(url);
				userInfoContainer.setVisibility(View.VISIBLE);
			}else {
				userImage.setVisibility(View.GONE);
				userInfoContainer.setVisibility(View.GONE);
			}
			imageView = (MIACacheImageView) view.findViewById(R.id.image);
			String path = model.getImage();
			imageView.loadImage(getActivity(), path);
			// fullScreen is read only when the view is created, so changing it later does not add
			// or remove the tap handler.
			if (fullScreen)
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onItemClickListener.onClick(position);
					}
				});
		} catch (Exception e) {

			// A failure while binding, such as a missing view in the layout, is logged, and the
			// partly bound view is still returned.
			e.printStackTrace();
		}
		return view;
	}
	public boolean isFullScreen() {
		return fullScreen;
	}
	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getMyPosition() {
		return myPosition;
	}

	public void setMyPosition(int myPosition) {
		this.myPosition = myPosition;
	}
	public static MIAPhotoGalleryItem newInstance(UserPhotoModel aPhoto){
		return new MIAPhotoGalleryItem(aPhoto);
	}
	@Override
	public void onVisibilityChanged(boolean visible) {
	}
}
