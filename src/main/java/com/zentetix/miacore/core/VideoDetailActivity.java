/*
 * Shows one video gallery entry. onCreate takes the entry id from the intent, builds a request URL
 * and starts VideoDetailTask. With a network connection the task loads the entry from the REST
 * endpoint; without one it reads it from the local database. The task replaces the shared
 * detailMap and productMap on its background thread, then posts onCreateContentView to the UI
 * thread, which styles the detail box from IPConstants settings and fills the title, HTML text,
 * picture, share, favourites and comments. The progress dialog from onCreate is closed by
 * onCreateContentView, which also reveals the scroll view, or by the task when it finds no entry.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoDetailActivity extends PayPalPaymentActivity {

	private VideoDetailTask mVideoDetailTask;
	/**
	 * Starts empty. If the intent carries neither id nor uniqueid, no request is made and the
	 * screen keeps its bare layout.
	 */
	private String video_uniqueid = "";
	private String mTitle;
	private String mImage;
	/**
	 * Filled from detailMap in onCreateContentView. mId is the key for the favourite lookup, and
	 * mUrl (the videourl field) is the link opened when the picture is tapped.
	 */
	private String mId;
	private String mUrl;
	private DownloadImagesTaskVideo downloadImageTask;
	private UserCommentsView comments_view;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		detailView = setContentView(R.layout.video_details_view_layout2, R.id.video_main_scroll_container);
		setScrollView();

		if (getIntent().hasExtra("id")) {
			video_uniqueid = getIntent().getStringExtra("id");
		}
		// Read after id, so when both extras are present uniqueid wins.
		if (getIntent().hasExtra("uniqueid")) {
			video_uniqueid = getIntent().getStringExtra("uniqueid");
		}

		if (Utils.isNotEmpty(video_uniqueid)) {

			// The scroll view stays GONE until onCreateContentView has styled everything, so the
			// unstyled layout is never shown.
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);

			mVideoDetailTask = new VideoDetailTask(video_uniqueid, true);

			// setupRequest returns null when from_favorite is present with a value other than yes.
			// That value is still stored under detail_view_url and passed to run.
			String url = mVideoDetailTask.setupRequest();

			mAppPreference.putString("detail_view_url", url);

			mVideoDetailTask.run(url);
		}
		
		// The lookup guards against layouts without this container; the colour comes from the
		// app_std_detail_scrollview_bg_color setting.
		if(findViewById(R.id.video_main_scroll_container) !=null){
			findViewById(R.id.video_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}
	}

	@Override
	public void onCreateContentView() {
		// Runs on the UI thread after the task has replaced detailMap. Any key the entry lacks
		// gives null here, and the later null checks rely on that.
		String address = detailMap.get("address");
		String alias = detailMap.get("alias");
		String category = detailMap.get("category");
		String category_id = detailMap.get("category_id");
		String category_info = detailMap.get("category_info");
		String city = detailMap.get("city");
		String color = detailMap.get("color");
		String cover_gallery = detailMap.get("cover_gallery");
		String default_location = detailMap.get("default_location");
		String gallerypreview = detailMap.get("gallerypreview");
		String icon = detailMap.get("icon");
		String email1 = detailMap.get("email1");
		String email2 = detailMap.get("email2");
		String image = detailMap.get("image");
		String image_height = detailMap.get("image_height");
		String image_width = detailMap.get("image_width");
		String last_update = detailMap.get("last_update");
		String lat = detailMap.get("lat");
		String lng = detailMap.get("lng");
		String name = detailMap.get("name");
		String title = detailMap.get("title");
		String phone1 = detailMap.get("phone1");
		String phone2 = detailMap.get("phone2");
		String phone3 = detailMap.get("phone3");
		String rating = detailMap.get("rating");
		String social_feed = detailMap.get("social_feed");
		String suggestions = detailMap.get("suggestions");
		String text = detailMap.get("text");
		// Final because the share listener reads it after this method returns.
		final String uniqueid = detailMap.get("uniqueid");
		String zip = detailMap.get("zip");
		String link_name_1 = detailMap.get("link_name_1");
		String link_name_2 = detailMap.get("link_name_2");
		final String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
		final String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
		final String app_link_android = detailMap.get("app_link_android");
		final String url = Utils.urlBuilder(detailMap.get("url"));
		final String website = Utils.urlBuilder(detailMap.get("website"));

		int nav_icon_color = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

		// The name goes into the nav bar when the logo setting is absent or equals NO in any case.
		// Any other value leaves the bar to the logo.
		if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo")
				|| IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
			ableNavText(name, nav_icon_color);
		}

		// Assigned before super.onCreateContentView() so the value is already in place while that
		// call runs.
		scrollViewBottomPadResId = R.id.buy_now_view_pad;

		super.onCreateContentView();

		try {
			LinearLayout.LayoutParams paramLL;
			int left_padding = 0;
			int right_padding = 0;
			int strokesize = 0;
			int nborderRadius = 0;

			// Custom video galleries background
			if (IPConstants.app_settings.containsKey("app_custom_videogalleries_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_videogalleries_bg"), true, null);
			}

			// These four fields outlive this method; mId and mUrl are used later by the favourites
			// check and the picture's click listener.
			mId = detailMap.get("uniqueid");
			mUrl = detailMap.get("videourl");
			mTitle = detailMap.get("name");
			mImage = detailMap.get("image");

			// A non-integer setting leaves the radius at 0. Other float parses below are caught at
			// the end of the try block.
			try {
				nborderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
			} catch (NumberFormatException e) {
				nborderRadius = 0;
			}

			// Full-width mode drops the side margins, the corner radius and the stroke. Boxed mode
			// uses 10 px side margins and a 2 px stroke, and keeps the parsed radius.
			if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
				left_padding = 0;
				right_padding = 0;
				nborderRadius = 0;
				strokesize = 0;
			} else {
				left_padding = 10;
				right_padding = 10;
				strokesize = 2;
			}

			int tColor = 0;
			int cColor = 0;
			int borderColor = 0;
			// Opacities run from 0 to 255. The border starts opaque and drops to 0 only when its
			// colour is clear.
			int borderOp = 255;
			int bgColor = 0;
			int bgOp = 0;

			if (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) {
				tColor = Color.TRANSPARENT;
			} else {
				tColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_color"));
			}
			// A clear text colour leaves cColor at 0, which is the same value as
			// Color.TRANSPARENT.
			if (!IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear")) {
				cColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));
			}
			if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
				borderOp = 0;
				borderColor = 0;
			} else {
				borderColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
			}
			if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) {
				bgColor = Color.TRANSPARENT;
			} else {
				bgColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));
			}

			try {
				// The alpha setting is a fraction. For example, 0.5 gives round(127.5) = 128,
				// while a value that does not parse gives 0, a fully transparent box.
				bgOp = Math.round(255 * Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")));
			} catch (NumberFormatException e) {
				bgOp = 0;
			}

			// Detail Box Container
			LinearLayout detail_container = (LinearLayout) detailView.findViewById(R.id.detail_container);
			// The radius, colours, opacities and stroke worked out above all meet in this one
			// background drawable.
			detail_container.setBackgroundDrawable(
					CustomGradientDrawable.getShapedDrawable(nborderRadius, bgColor, borderColor, bgOp, borderOp,strokesize,null));

			// Title
			TextView name_textView = (TextView) detailView.findViewById(R.id.name);
			name_textView.setTextColor(tColor);

			// Text
			MIAWebView text_webview = (MIAWebView) detailView.findViewById(R.id.text);
			String text_detail = "";
			if (detailMap.get("text") == null) {
				text_detail = "";
			} else {
				text_detail = detailMap.get("text");
			}

			// Custom font
			String customfont = "";
			// The FontAwesome face is always prepended so icon glyphs in the entry text can
			// render. The custom face is added only when a font setting exists.
			String iconsfont = "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";

			if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
				// The font file is the fonts directory plus the setting name plus .ttf, and the
				// body size is app_std_text_box_size in px. A non-numeric size throws
				// NumberFormatException, which skips the rest of the try block.
				customfont = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:"+
					PathManager.getInstance(mContext).getFontsDir()+
					"/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}body {font-family: MyFont;font-size:" +
					Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";
			}

			// With a null base URL the string is loaded as HTML; the style blocks come before the
			// entry text.
			text_webview.loadDataWithBaseURL(null, customfont + iconsfont
			+ text_detail, "text/html", "UTF-8", null);

			name_textView.setText(detailMap.get("name"));

			// app_std_title_table_uppercase
			if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") 
					&& IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
				// mTitle holds the same name value, so this only changes the case; a null name
				// gives an empty title.
				name_textView.setText(mTitle != null ? mTitle.toUpperCase() : "");
			}

			// app_std_title_box_font_android
			if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
				name_textView.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android")));
			}

			// app_std_title_box_size
			if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
				name_textView.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
			}


			paramLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// Margins are in pixels: the side margins chosen above, plus 5 at the top and bottom.
			paramLL.setMargins(left_padding, 5, right_padding, 5);
			detail_container.setLayoutParams(paramLL);

			LinearLayout progress_bar = (LinearLayout) detailView.findViewById(R.id.id_progressBar);
			progress_bar.setVisibility(View.GONE);
			widthDevice = getDeviceWidth();

			if (detailMap.get("image") != null && detailMap.get("image").length() > 0) {

				// Example: with a device width of 1080 and image a.jpg, the URL is base_cdn +
				// user_id + "/1080x0/a.jpg".
				String imgUrl = IPConstants.getKeySafely("base_cdn") + 
					getResources().getString(R.string.user_id) +
					"/" + widthDevice + "x0/"+ detailMap.get("image");

				Glide.with(getContext())
						.load(imgUrl)
						.centerCrop()
						.crossFade()
						.into((AppCompatImageView) findViewById(R.id.pic));

			}

			// Set whether or not an image was loaded. It opens mUrl, passed through urlBuilder,
			// with whatever app handles ACTION_VIEW.
			findViewById(R.id.pic).setOnClickListener(new OnClickListener(){public void onClick(View v){
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(mUrl))));
			}});

			// SHARE BUTTON

			LinearLayout shareLayout = (LinearLayout) detailView.findViewById(R.id.share_button);
			ClickableLayout shareBtn;
			shareBtn = new ClickableLayout(getActivity(), "share");

			shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);

			final String url_share;
			final String name_share;

			// The first non-null of url, link_url_1, link_url_2 and website is used (the first
			// three after urlBuilder); otherwise the raw app_link_android is used, which may
			// itself be null.
			if (url != null) {
				url_share = url;
			} else if (link_url_1 != null) {
				url_share = link_url_1;
			} else if (link_url_2 != null) {
				url_share = link_url_2;
			} else if (website != null) {
				url_share = website;
			} else {
				url_share = app_link_android;
			}

			// Same first-non-null rule for the shared title: name, title, link_name_1, then
			// link_name_2.
			if (name != null) {
				name_share = name;
			} else if (title != null) {
				name_share = title;
			} else if (link_name_1 != null) {
				name_share = link_name_1;
			} else {
				name_share = link_name_2;
			}

			shareBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Only non-null values go in, except contentId, which is put even when
					// uniqueid is null. The address becomes the Description.
					HashMap<String, Object> dataForShare = new HashMap<String, Object>();
					if (uniqueid != null) {
						dataForShare.put("Id", uniqueid);
					}
					if (url_share != null) {
						dataForShare.put("Url", url_share);
					}
					if (name_share != null) {
						dataForShare.put("Title", name_share);
					}
					if (address != null) {
						dataForShare.put("Description", address);
					}
					if (image != null) {
						dataForShare.put("Image", image);
					}
					if (adMap != null) {
						dataForShare.put("adMap", adMap);
					}

					dataForShare.put("sectionId", "videogallery");
					dataForShare.put("contentId", uniqueid);
					// A new SharePanel is built on every tap and kept in sharePanel.
					sharePanel = new SharePanel(VideoDetailActivity.this);

					sharePanel.updateContents(dataForShare);
					sharePanel.open();
				}

			});

			shareLayout.removeAllViews();
			shareLayout.addView(shareBtn);

			LinearLayout favouriteBtnLayout = (LinearLayout) detailView.findViewById(R.id.add_favorites_button);

			// The add button is left out when the entry is already a favourite or the screen was
			// opened from favourites.
			if (mDatabaseHelper.isFavoriteExist(mId, "videogallery")
				|| Utils.hasBundleValue(getIntent(), "from_favorite")) {
				//gone the "add_favorites_button"
					favouriteBtnLayout.setVisibility(View.GONE);
				} else {
					addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");

					addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);

					addFavouriteBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Stores the intent's extras, converted to JSON, rather than
							// detailMap. A false result is reported with the already-in-favourites
							// toast.
							boolean isSuccess = mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "videogallery");
							if (isSuccess) {
								addedToFavToast();
							} else {
								existedInFavToast();
							}
						}
					});

					favouriteBtnLayout.addView(addFavouriteBtn);
				}

				// Reached only when nothing above threw. The catch repeats these two calls so that
				// a bad numeric setting still reveals the partly styled screen.
				hideProgressDialog();
				mScrollView.setVisibility(View.VISIBLE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				hideProgressDialog();
				mScrollView.setVisibility(View.VISIBLE);
			}


			// Runs after the try/catch, so comments are set up even when styling stopped early.
			// Its section id is gallery_videos, while share and favourites use videogallery.
			comments_view = (UserCommentsView) findViewById(R.id.comments);
			comments_view.setActivity(VideoDetailActivity.this);
			comments_view.setContent_id(video_uniqueid);
			comments_view.setSection_id("gallery_videos");
			comments_view.setInstance("0");
			comments_view.setUser_id(getResources().getString(R.string.user_id));
			comments_view.init();
			// Both listeners open UserCommentsActivity for this entry; the second one also asks it
			// to show the keyboard.
			comments_view.setOnViewClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent commentI = new Intent(mContext, UserCommentsActivity.class);
					commentI.putExtra(UserCommentsActivity.SECTION_ID, "gallery_videos");
					commentI.putExtra(UserCommentsActivity.CONTENT_ID, video_uniqueid);
					startActivity(commentI);
				}
			});
			comments_view.setOnCommentClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent commentI = new Intent(mContext, UserCommentsActivity.class);
					commentI.putExtra(UserCommentsActivity.SECTION_ID, "gallery_videos");
					commentI.putExtra(UserCommentsActivity.CONTENT_ID, video_uniqueid);
					commentI.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
					startActivity(commentI);
				}
			});
			// In the online path the task calls getComments with the entry's comments field before
			// it posts this method.
			comments_view.setComments(comments);
		}
		@Override
		protected void onDestroy() {
			// Cancels the running load so it is stopped when the screen is destroyed.
			if (mVideoDetailTask != null)
				mVideoDetailTask.cancel(true);
			if (downloadImageTask != null) {
				downloadImageTask.cancel(true);
			}
			super.onDestroy();

		}
		protected void onStop() {
			super.onStop();
		}
		protected void onStart() {
			super.onStart();
		}
		/**
		 * Loads a single entry and hands the result to the activity through detailMap, productMap
		 * and a posted onCreateContentView.
		 */
		private class VideoDetailTask extends AsyncTask {

			/**
			 * Shadows the activity field of the same name and is set once by the constructor.
			 */
			private String video_uniqueid;

			VideoDetailTask(final String video_uniqueid, boolean from_favorite) {
				super(VideoDetailActivity.this.getActivity(), false);
				this.video_uniqueid = video_uniqueid;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}

			protected Void doInBackground(String... params) {
				Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + params[0]);
				boolean contentPosted = false;

				// With a connection, the network result is used and no database read happens here.
				if (haveNet) {

					String videoResponseBody = queryRESTurl(VideoDetailActivity.this.getActivity(), params[0], offlineBody, loadingDialog);

					MultiProductObject videosData = parseJSONWithMultiProducts(videoResponseBody);

					// The new maps replace the old ones before the data check, so an empty
					// response leaves the activity with empty maps.
					detailMap = new ConcurrentHashMap<String, String>();
					productMap = new ConcurrentHashMap<String, String>();

					// With no data, only the closing of the progress dialog from onCreate is
					// posted to the UI thread.
					if (videosData != null && videosData.getDataArray().size() > 0) {
						// If the products array is empty, the exception is logged after detailMap
						// has already been filled, and the screen is still drawn.
						try {
							detailMap.putAll(videosData.getDataArray().get(0));
							productMap.putAll(videosData.getProductsArray().get(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
						getComments(detailMap.get("comments"));

						contentPosted = true;
						// The UI work is posted before the database write, so the screen can be
						// drawn while the entry is being cached under app_videos.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCreateContentView();
							}
						});

						mDatabaseHelper.createOrUpdate(videosData.getDataArray(), mGalleryImages, "app_videos", "yes");

					}
				} else {

					// Load from DB if there is no connection
					if (Utils.isNotEmpty(video_uniqueid)) {

						// Offline, the entry is looked up by its unique id in the video galleries
						// table.
						Cursor cursor = mDatabaseHelper
								.getDetailByUniqueId(QueryFactory.TABLE_NAME_VIDEO_GALLERIES, video_uniqueid);
						if (cursor != null) {
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								// converter turns the rows into maps. Only the first becomes
								// detailMap, and productMap stays empty offline.
								CopyOnWriteArrayList<ConcurrentHashMap<String, String>> ds = converter(cursor);

								detailMap = new ConcurrentHashMap<String, String>();
								productMap = new ConcurrentHashMap<String, String>();

								if (ds.size() > 0) {
									detailMap = ds.get(0);
									contentPosted = true;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											onCreateContentView();
										}
									});
								}
							}
							// The cursor is passed to manageCursor whether or not it had rows.
							Utils.manageCursor(cursor);
						}
					}
				}
				// Set only where onCreateContentView was posted. In every other path this closes
				// the dialog, but the scroll view stays hidden.
				if (!contentPosted) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
						}
					});
				}
				return null;
			}

			public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailInfoTemp) {
			}

			/**
			 * Returns null when video_uniqueid is empty, or when from_favorite is present but not
			 * yes. A favourites URL never carries gid.
			 */
			public String setupRequest() {

				// The gid part is added only when the intent carries it. Example: base +
				// "&gid=7&uniqid=abc&currency=EUR&app_version=2".
				if (Utils.isNotEmpty(video_uniqueid) && !getIntent().hasExtra("from_favorite")) {

					Object gid = Utils.getBundleValue(getIntent(), "gid");

					String gid_string = "";
					if (gid != null) {
						gid_string = "&gid=" + gid.toString();
					}

					String app_url = this.getBaseUrl("getvideos")+ gid_string 
						+ "&uniqid=" + video_uniqueid
						+ "&currency=" + getDefCurrency() 
						+ "&app_version=2"
						;

					return app_url;
				} else if (Utils.isNotEmpty(video_uniqueid) && getIntent().hasExtra("from_favorite")) {
					if (getIntent().getStringExtra("from_favorite").equalsIgnoreCase("yes")) {

						String app_url = this.getBaseUrl("getvideos") + "&uniqid=" + video_uniqueid + "&currency="
							+ getDefCurrency() + "&app_version=2";

						return app_url;
					}
				}
				return null;
			}
		}

	}
