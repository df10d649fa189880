package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adsdk.sdk.AdManager;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the app's biography screen. It fetches the data through a REST task, stores the rows in
 * the database, and builds the contact buttons, HTML text and picture from the first row.
 */
public final class BiographyActivity extends ZenteTixActivity {

	// Data set object
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = 
			new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	
	// AsyncTask object for REST request
	private BiographyRestAsyncTask			task;
	// AsyncTask object for downloading the biography image
	private DownloadImagesTask				downLoadImageTask;
	// Container for the biography text and social details.
	private LinearLayout 					detailContainer;    
	private LinearLayout 					contactsContainer;

	// Only the first row of the biography data set is used
	private String							mPhone1;
	private String							mPhone2;                  // App contact phone number
	private String							mEmail;                   // App contact email
	private String							mWebsite;                 // App contact website
	private String							mySkypyId;                // App contact Skype ID
	private String							mTexts;                   // App contact texts
	private String							image_;
	
	//-----------------------------------------------------------------------------------
	// Lifecycle methods
	//-----------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup the content view
		detailView = setContentView(R.layout.biography_view_layout, R.id.main_scroll_container);
		// Setup the ScrollView
		setScrollView();
		onCreateUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();		
	}

	
	//-----------------------------------------------------------------------------------
	// onCreateUI
	//-----------------------------------------------------------------------------------

	
	private void onCreateUI() {
		try {
			/*****************************************
			 * Setup the retry mechanism in case of no
			 * internet connection detected and the
			 * user pressed "Retry" on the loader
			 *****************************************/
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flag in order to drop the loading screen when the query terminates
					genericLoad = true;
					// Remove offlineBody from the UI
					if (offlineBody != null) offlineBody.setVisibility(View.GONE);
					// Show progressDialog
					if (loadingDialog != null) showProgressDialog();
					// If the previous AsyncTask has not terminated yet, cancel it
					if (task != null) task.cancel(true);
					// If we have a net connection, reset the loader and run again
					if (haveNetConnection()) {
						haveNet = true;
						task = new BiographyRestAsyncTask();
						task.run(task.setupRequest());
					} else {
						haveNet = false;
						handleExceptions(mScrollView, offlineBody, loadingDialog, "nonet");
					}
				}
			});

			/*****************************************
			 * Overriding the original bio backgroundImage
			 *****************************************/
			if (IPConstants.app_settings.containsKey("app_custom_bio_bg") ) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_bio_bg"), true, null);
			}	
			
			// Find the box that holds all content
			detailContainer = (LinearLayout)findViewById(R.id.detail_container);
			detailContainer.setVisibility(View.GONE);
			contactsContainer = (LinearLayout)findViewById(R.id.contacts_button);

			// The value "clear" means no colour and a zero alpha, so neither the border nor the
			// fill is drawn.
			int box_border_color = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 
					0 : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
			int box_border_alpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 
					0 : 0xFF;
			int box_bg_color = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? 
					0 : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color")); 
			// The alpha setting is a fraction from 0 to 1. For example, "0.5" becomes
			// Math.round(127.5) = 128. Non-numeric values throw NumberFormatException, which is
			// caught below.
			float box_bg_alpha = Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha"));
			int box_bg_opacity    = Math.round(box_bg_alpha * 255.0f);  
			int border_radius     = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));	
			int border_size       = 2;

			// Full width boxes have neither a border radius nor a border
			if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
				border_radius = 0;
				border_size   = 0;
			} 

			GradientDrawable b = 
					CustomGradientDrawable.getShapedDrawable(
							border_radius, 
							box_bg_color, 
							box_border_color,
							box_bg_opacity,
							box_border_alpha, 
							border_size,
							null);

			detailContainer.setBackgroundDrawable(b);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT
					);

			detailContainer.setLayoutParams(lp);
			detailContainer.setVisibility(View.VISIBLE);

			genericLoad = true;

		} catch (NumberFormatException e) {
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			e.printStackTrace();
		}
		
		/*****************************************
		 * Start querying
		 *****************************************/

		try {
			// Any previous request is cancelled before a new one starts, so only one task ever
			// updates mDataSet at a time.
			if (haveNetConnection()) {
				if (task != null) task.cancel(true);
				task = new BiographyRestAsyncTask();
				task.run(task.setupRequest());
			} else {
				handleExceptions(mScrollView, offlineBody, loadingDialog, "nonet");			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	//-----------------------------------------------------------------------------------
	// onCreateContentView
	//-----------------------------------------------------------------------------------

	
	@Override
	public void onCreateContentView() {

		Logger.onChannel(Channel.DEBUG, "# BiographyActivity : onCreateContentView()");

		try {
			mDatabaseHelper.getBiography();

			mPhone1   = "";
			mPhone2   = "";
			mEmail   = "";
			mWebsite = "";
			mySkypyId = "";
			mTexts   = "";
			image_   = "";

			// Only the first row feeds the contact fields, the text and the image. The
			// empty-string defaults above remain when there are no rows.
			if (mDataSet != null) {
				if (mDataSet.size() > 0) {
					ConcurrentHashMap<String, String> data;
					data       = mDataSet.get(0);
					mPhone1   = data.get("phone1");
					mPhone2   = data.get("phone2");
					mEmail    = data.get("email");
					mWebsite  = data.get("url");
					mySkypyId = data.get("social_contact");
					mTexts    = data.get("text");
					image_    = data.get("image");
				}
			}
			/***************************************************
			 * Setup the base UI necessary to convey the 
			 * biography details (social buttons, image container
			 * and text container).
			 ***************************************************/
			mScrollView.setVisibility(View.VISIBLE);

			// Add a contact button for each non-empty contact field
			if (Utils.isNotEmpty(mPhone1)) {
				ClickableLayout phoneBtn = new ClickableLayout(this, "call");
				phoneBtn.setTexts(
						IPConstants.getKeySafely("icon_phone_call_square"), 
						mPhone1);
				phoneBtn.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Utils.callPhone(BiographyActivity.this, mPhone1);			
							}
						}
						);
				contactsContainer.addView(phoneBtn);
			} 

			if (Utils.isNotEmpty(mPhone2)) {
				ClickableLayout phoneBtn2 = new ClickableLayout(this, "call");
				phoneBtn2.setTexts(
						IPConstants.getKeySafely("icon_phone_call_square"), 
						mPhone2);
				phoneBtn2.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Utils.callPhone(BiographyActivity.this, mPhone2);			
							}
						}
						);
				contactsContainer.addView(phoneBtn2);
			}	

			if (Utils.isNotEmpty(mEmail)) {
				emailBtn = new ClickableLayout(this, "email");
				emailBtn.setTexts(
						IPConstants.getKeySafely("icon_envelope"), 
						R.string.std_link_sendmail);
				emailBtn.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+mEmail));
									startActivity(i);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				contactsContainer.addView(emailBtn);
			}
			if (Utils.isNotEmpty(mWebsite)) {
				webBtn = new ClickableLayout(this, "web");
				webBtn.setTexts(
						IPConstants.getKeySafely("icon_globe"), 
						R.string.std_link_website);
				webBtn.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// Pass the URL to open on to the
									// ZenteTixWebViewActivity class
									Intent i = new Intent(BiographyActivity.this, 
											Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
									Utils.copyBundleValue("isChild", true, i);
									Utils.copyBundleValue("url", Uri.parse(Utils.urlBuilder(mWebsite)), i);
									startActivity(i);	
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				contactsContainer.addView(webBtn);
			}
			if (Utils.isNotEmpty(mySkypyId)) {
				ClickableLayout skypeBtn = new ClickableLayout(this, "skype");
				skypeBtn.setTexts(
						IPConstants.getKeySafely("icon_skype"), 
						R.string.std_link_skype);
				skypeBtn.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SkypeHelper.initiateSkypeUri(BiographyActivity.this, mySkypyId);
							}
						});
				contactsContainer.addView(skypeBtn);
			}

			// Find the container for the biography text
			MIAWebView txt = (MIAWebView)detailView.findViewById(R.id.text);

			// The row may lack a "text" key, which leaves mTexts null.
			String text = mTexts == null ? "" : mTexts;
			String baseUrl = null;
			String mime = "text/html";
			String encoding = "UTF-8";
			String htmlNew = "";
			// The custom font block is added only when a font name is configured. The text size is
			// parsed with Float.valueOf, so "14" renders as "14.0px", and a non-numeric size
			// throws NumberFormatException, which is caught at the end of this method.
			htmlNew =
					(IPConstants.app_settings.containsKey("app_std_text_box_font_android") ?
							"<style type='text/css'>"
							+ "@font-face {"
							+ "font-family: MyFont;"
							+ "src: url('file:" +  
							PathManager.getInstance(mContext).getFontsDir() + "/"
							+ IPConstants.getKeySafely("app_std_text_box_font_android") 
							+ ".ttf'"
							+ ")}body"
							+ " {"
							+ "font-family: MyFont;"
							+ "font-size:"
							+ Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size"))
							+ "px;"
							+ "}</style>" : "")
							+ "<style type=\"text/css\">" +
							"@font-face {" +
							"font-family: FontAwesome;" +
							"src: url(\"file:///android_asset/fonts/FontAwesome.otf\")" +
							"}</style>" ;
			// The style blocks are placed ahead of the biography HTML so that they apply to its
			// body.
			txt.loadDataWithBaseURL(baseUrl, htmlNew + text , mime, encoding, null);
			LinearLayout	pBar	= (LinearLayout) findViewById(R.id.id_progressBar);
			mPic 					= (ImageView) findViewById(R.id.pic);

			/**************************************************
			 * Manage the contentView individual elements
			 * visibility (pBar, ImageView)
			 **************************************************/
			if (haveNetConnection()) {
				// The spinner is shown only when a network connection exists. Without one, both
				// the spinner and the picture are removed.
				pBar.setVisibility(View.VISIBLE);
			} else {
				pBar.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}

			/***************************************************
			 * Get the image. If its length > 0, we have an 
			 * Image URL and we proceed making the call. Otherwise
			 * we get rid of the progressBar and the ImageView.
			 **************************************************/
			if (pBar.getVisibility() == View.VISIBLE) {
				// The picture stays hidden while the spinner is visible.
				mPic.setVisibility(View.GONE);
			}
			widthDevice = getDeviceWidth();
			// The CDN path embeds the device width. For example, a width of 720 gives base_cdn +
			// user_id + "/720x0/" + image_.
			if (image_ != null && image_.length() > 0) {
				String 	url 		= 	IPConstants.getKeySafely("base_cdn") + 
						getResources().getString(R.string.user_id) + 
						"/" + this.widthDevice + 
						"x0/" + image_;
				// The download task is handed only the ImageView, so the URL travels on the view's
				// tag.
				mPic.setTag(url);
				
				// A rebuild of the content cancels the previous download so that two tasks never
				// write into the same ImageView.
				if (downLoadImageTask != null) downLoadImageTask.cancel(true);
				downLoadImageTask = new DownloadImagesTask(widthDevice, this, pBar);
				downLoadImageTask.execute(mPic);
			} else {
				// There is no image, so get rid of the space
				// occupied by the spinner and the image itself.
				pBar.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);	
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");	
		}
		// Hide the progress dialog
		hideProgressDialog();
		// Display the CONTENT
		mScrollView.setVisibility(View.VISIBLE);
	}



	//-----------------------------------------------------------------------------------
	// setAd
	//-----------------------------------------------------------------------------------

	/**
	 * Attempts to set up the banner ad in the given view. It takes the ad
	 * server URL and the banner publisher id from the ad meta-data map and
	 * uses them to create an AdManager, then shows the banner through
	 * onClickShowBanner().
	 * 
	 * If the ad settings are rejected, the ad is hidden by calling hideAd().
	 */
	
	public void setAd(final View view) {
		if (view != null)
			runOnUiThread(new Runnable(){
				public void run(){

					try {
						adLayout = (RelativeLayout)view.findViewById(R.id.adsdkContent);
						if (adLayout != null) {
							adLayout.setVisibility(View.VISIBLE);
							mManager = new AdManager(
									BiographyActivity.this, 
									adMap.get("adv_srv_url"), 
									adMap.get("banner_pub_id"), 
									true);

							onClickShowBanner(view);
						}

					} catch (IllegalArgumentException e) {
						hideAd();
					}
				}
			});
	}
	
	
	//-----------------------------------------------------------------------------------
	// parseJSON
	//-----------------------------------------------------------------------------------
	
	
	/**
	 * Parses the JSON structure by building a set of KEY-VALUE pairs
	 * based upon its structure.
	 * 
	 * Builds a delete list that is used to delete matching entries
	 * from the biography table.
	 * 
	 * Ad meta-data is also parsed in this method. 
	 * 
	 * @param jsonStructure the JSON response
	 * @return the inserted and updated rows, or null on empty input or error
	 */
	
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String,String>> parseJSON(String jsonStructure) {
		String			slice				= null;
		String			sliceSupport		= null;
		JSONObject		jObj 				= null;
		JSONObject  	subNode				= null;
		JSONArray		jArray				= null;
		Iterator<String>kItr				= null;
		Iterator<String>kItr2 				= null;

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = 
				new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		// The delete list is rebuilt on every parse, so ids from an earlier response are never
		// applied twice.
		mDeleteSet = new CopyOnWriteArrayList<String>();

		try {
			if (Utils.isNotEmpty(jsonStructure)) {
				jObj = 		new JSONObject(jsonStructure);
				kItr = 		jObj.keys();

				while (kItr.hasNext()) {

					slice = 							kItr.next();

					// Keys are matched case-insensitively. Rows under "insert" and "update" are
					// built the same way and share one result list; createOrUpdate later handles
					// both.
					if (slice.equalsIgnoreCase("insert")) {

						jArray =  jObj.getJSONArray(slice);

						for (int i = 0; i < jArray.length(); i++) {
							subNode = 				jArray.getJSONObject(i);
							kItr2 = 				subNode.keys();
							ConcurrentHashMap<String, String> row = 
									new ConcurrentHashMap<String, String>();

							while (kItr2.hasNext()) {
								sliceSupport = 					kItr2.next();
								row.put(
										sliceSupport, 
										subNode.optString(sliceSupport));
							}
							result.add(row);
						}
					} else if (slice.equalsIgnoreCase("update")) {
						jArray = 							jObj.getJSONArray(slice);

						for (int i = 0; i < jArray.length(); i++) {
							subNode = 				jArray.getJSONObject(i);
							kItr2 = 				subNode.keys();

							ConcurrentHashMap<String, String> row = 
									new ConcurrentHashMap<String, String>();

							while (kItr2.hasNext()) {
								sliceSupport = 					kItr2.next();
								row.put(sliceSupport, 
										subNode.optString(sliceSupport));
							}
							result.add(row);
						}
					} else if(slice.equalsIgnoreCase("delete")) {
						jArray = 							jObj.getJSONArray(slice);

						for (int i = 0; i < jArray.length(); i++) {
							// Delete entries are collected as plain strings, one per array
							// element.
							mDeleteSet.add(jArray.optString(i));
						}
					}
					
					// This is a separate if rather than another else-if, but "adv_settings" never
					// matches the keys above, so the two branches stay exclusive.
					if(slice.equalsIgnoreCase("adv_settings")) {
						subNode = 				jObj.getJSONObject(slice);
						kItr2 = 				subNode.keys();
						
						while (kItr2.hasNext()) {
							sliceSupport = 					kItr2.next();
							String adsKey = subNode.optString(sliceSupport);
							// Every key present in adv_settings gets an entry, with empty values
							// stored as empty strings.
							if (Utils.isEmpty(adsKey)) {
								adMap.put(sliceSupport, "");
							} else {
								adMap.put(sliceSupport, adsKey);
							}	
						}	
						// Set the ad for this activity
						setAd(detailView);
					}
				}
				// An empty result list is still returned here. Null means either the input was
				// empty or parsing threw, and in both cases the caller reports "nodata".
				return result;
			} 
		} catch (Exception u) {
			u.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
		}
		return null;
	}


	//-----------------------------------------------------------------------------------
	// BiographyRestAsyncTask 
	//-----------------------------------------------------------------------------------



private class BiographyRestAsyncTask extends AsyncTask {

	BiographyRestAsyncTask() {
		super(BiographyActivity.this, false);
	}



	@Override
	public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) { }

	@Override
	protected Void doInBackground(String... ignored) {
		// The single parameter is the URL built by setupRequest().
		Logger.onChannel(Channel.DEBUG, "# URL CALLED: " + ignored[0]);

		try {	
			// haveNet is set by the retry handler just before it starts a task.
			if (haveNet) {
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = 
						parseJSON(queryRESTurl(BiographyActivity.this, 
								ignored[0], 
								offlineBody, 
								loadingDialog));

				if (mDataSet != null) {
					// Check in case of empty response from server
					if (mDataSet.size() > 0) {
						// The field is replaced only by a non-empty result, so an empty response
						// from the server leaves the previously loaded rows in place. The local
						// variable above shadows the field, and the field must be named explicitly
						// here.
						BiographyActivity.this.mDataSet = mDataSet;
						runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										onPrePostExecute(mDataSet);
									}
								}
								);
						// Inserted and updated rows are written before the delete list is applied.
						// Both operations target the app_biography table.
						mDatabaseHelper.createOrUpdate(mDataSet, null, 
								"app_biography", "yes");
						mDatabaseHelper.deleteData(mDeleteSet, 
								"app_biography");	
					}
				} else {
					handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");	
				}

			} else {
				handleExceptions(mScrollView, offlineBody, loadingDialog, "nonet");	
			}

		} catch(Exception epd) {
			epd.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");			
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// This runs whether the request succeeded or not. The content is built from whatever
		// mDataSet holds at that point, which is an empty list before the first successful
		// response.
		onCreateContentView();
	}

	@Override
	public String setupRequest() {
		// The parameters are appended with "&", so the base URL is expected to carry a query
		// string already.
		return getOldBaseUrl("getbiography") + 
				"&lastupdate=0" + 
				"&v=1.8";
	}
}


}
