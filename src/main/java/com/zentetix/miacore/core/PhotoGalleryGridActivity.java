/*
 * Shows a pull-to-refresh grid of gallery photos and opens PhotoGalleryViewPagerActivity at the
 * tapped photo. Rows come either from an "imageList" string array in the intent, turned straight
 * into maps, or from an ImageLoadTask that queries the "getgalleries" endpoint with the gallery id
 * and parses the JSON array it returns. Every load path (create, resume, pull down, retry) cancels
 * the task held in imageLoadTask before storing and running a new one, and only that stored task
 * may swap its rows into mDataSet. setupGallery then builds a fresh adapter from mDataSet, or
 * shows the no-data view when there are no rows.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoGalleryGridActivity extends ZenteTixActivity {
    private GridView mGridView;
    private PhotoGridViewAdapter mAdapter;
    /**
     * Rows shown by the grid, one map per photo. A finished fetch replaces the whole list on the
     * UI thread rather than editing it.
     */
    private ArrayList<HashMap<String,String>> mDataSet = new ArrayList<HashMap<String,String>>();
    private PullToRefreshGridView  mPullRefreshGridView;
    /**
     * Gallery id sent as "uniqid" in the request; while it is empty, onResume starts no load.
     */
    private String gid = "";
    /**
     * Image names taken from the intent; when non-empty they are handed to the pager in place of
     * the gallery id.
     */
    private ArrayList<String> mImages = new ArrayList<String>();
    /**
     * The latest load. The UI-thread swap compares against this reference, so a task replaced by a
     * newer one drops its result.
     */
    private ImageLoadTask imageLoadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detailView = setContentView(R.layout.photo_gallery_grid_view, R.id.grid_view_container);
        onCreateContentView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so on first show it cancels and restarts a load begun in
        // onCreateContentView. It also runs when the grid was built from an intent image list, and
        // a successful fetch then replaces those rows.
        if(gid != null && gid.length() > 0) {
            if (imageLoadTask != null) {
                imageLoadTask.cancel(true);
            }
            imageLoadTask = new ImageLoadTask(this.gid);
            imageLoadTask.run(imageLoadTask.setupRequest());
        }
    }

    @Override
    public void onCreateContentView() {
        try {
            //LOAD ANY PUSH DATA THAT MAY HAVE LIVED HERE.
            Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(ContextManager.getFromIntent(getIntent()).get()),getIntent());

            // Tries the extras "gid", "uniqueid", then "uniqid"; for example an intent carrying
            // only "uniqid" = "42" ends with gid "42".
            gid = getIntent().getStringExtra("gid");
            if( gid == null || gid.equalsIgnoreCase("") ) gid = getIntent().getStringExtra("uniqueid");
            if( gid == null || gid.equalsIgnoreCase("") ) gid = getIntent().getStringExtra("uniqid");
            mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
            mGridView = mPullRefreshGridView.getRefreshableView();
            mGridView.setPadding(8, 8, 5, 8);
            // Set a listener to be invoked when the list should be refreshed.
            mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                        if (imageLoadTask != null) {
                            imageLoadTask.cancel(true);
                        }
                    imageLoadTask = new ImageLoadTask(gid);
                    imageLoadTask.run(imageLoadTask.setupRequest());
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                }
            });
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), PhotoGalleryViewPagerActivity.class);
                    Utils.copyBundleValue("parent_view", "GridView", intent);
                    //COPY IN THE PUSH DATA THAT MAY HAVE LIVED HERE.
                    Utils.copyBundleValues(Utils.getBundleValues(getIntent()), intent);
                    // The tapped index goes to the pager as "position", plus the full image list
                    // when there is one, otherwise the gallery id under "Gid".
                    if (mImages != null && mImages.size() > 0) {
                        Utils.copyBundleValue("imageList", mImages, intent);
                    } else if (StringUtils.isNotEmpty(gid)) {
                        Utils.copyBundleValue("Gid", gid, intent);
                    }
                    Utils.copyBundleValue("position", position, intent);
                    Utils.copyBundleValue("isChild", true, intent);
                    startActivity(intent);
                }
            });

            mGridView.setSelector(R.drawable.list_selector);
            //CREATE DATA SET
            if (getIntent().hasExtra("imageList")) {
                mDataSet = new ArrayList<HashMap<String, String>>();
                mImages = getIntent().getStringArrayListExtra("imageList");
                //GET BITMAP IMAGE LIST ARRAY TO CACHE AFTER BUILDING FROM IMAGE NAMES
                for (String imageName : mImages) {
                    HashMap photoMap = new HashMap();
                    photoMap.put("name", "");
                    photoMap.put("url", GRID_URL + imageName);
                    photoMap.put("image", imageName);
                    mDataSet.add(photoMap);
                }
                setupGallery();
                if (loadingDialog != null)
                    hideProgressDialog();
            } else if (Utils.hasBundleValue(getIntent(), "gid")) {
                // The bundle value overrides the gid read from the extras above.
                gid = Utils.getBundleValue(getIntent(), "gid").toString();
                if (Utils.isNotEmpty(gid)) {
                    if (imageLoadTask != null) {
                        imageLoadTask.cancel(true);
                    }
                    imageLoadTask = new ImageLoadTask(gid);
                    imageLoadTask.run(imageLoadTask.setupRequest());
                }
            }
            // The offline view starts hidden; the retry button on it restarts the load.
            offlineBody.setVisibility(View.GONE);
            tvRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);
            tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a connection, the retry marks haveNet, hides the offline view, shows
                    // the dialog and restarts the load; without one it shows the "nonet" view
                    // again.
                    if(v == null) return;
                    //If the user doesnt have conectivity display an error message.
                    if (haveNetConnection()) {
                        PhotoGalleryGridActivity.this.haveNet = true;
                        //displays the loading dialog and removes the conectivity message.
                        if (offlineBody != null)
                            offlineBody.setVisibility(View.GONE);
                        //If the app only uses nonetview for conectvity display the loading dialog.
                        if (loadingDialog != null)
                            showProgressDialog();
                        //fetch data in a async method.
                        if (imageLoadTask != null) {
                            imageLoadTask.cancel(true);
                        }
                        imageLoadTask = new ImageLoadTask(gid);
                        imageLoadTask.run(imageLoadTask.setupRequest());
                    } else {
                        //If the app only uses nonetview for conectvity display nonet message.
                        PhotoGalleryGridActivity.this.haveNet = false;
                        PhotoGalleryGridActivity.this.handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog, "nonet");
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while wiring up the screen falls back to the no-network view.
            handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog, "nonet");
            e.printStackTrace();
        }

        // The header shows either the app logo or a title taken from the "title" value, then
        // "name", else empty text.
        if (IPConstants.getKeySafely("app_navbar_uses_logo").equalsIgnoreCase("YES")) {
            TextView ntext = (TextView) header.findViewById(R.id.text_center);
            ImageView im = (ImageView) header.findViewById(R.id.logo_container);

            im.setVisibility(View.VISIBLE);
            ntext.setVisibility(View.GONE);

            try {
                Bitmap logoimage = NavBarUtils.getBitmapFromKey("app_logo", getContext());
                if(logoimage == null){
                    // A missing logo is routed into the catch so the logo view is cleared.
                    throw new Exception();
                }
                im.setImageBitmap(logoimage);
            }catch(Exception e){
                im.setImageBitmap(null);
            }
        } else {
            TextView ntext = (TextView) header.findViewById(R.id.text_center);
            ImageView im = (ImageView) header.findViewById(R.id.logo_container);
            im.setVisibility(View.GONE);
            ntext.setVisibility(View.VISIBLE);

            String headerTitle = "";
            if(Utils.hasBundleValue(getIntent(),"title")){
                headerTitle = Utils.getBundleValue(getIntent(), "title").toString();
            }else if(Utils.hasBundleValue(getIntent(),"name")){
                headerTitle = Utils.getBundleValue(getIntent(), "name").toString();
            }
            ableNavText(headerTitle, ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
        }
    }

    /**
     * Loads the photo list for one gallery id. The parsed rows wait in mResult until a UI-thread
     * runnable swaps them in.
     */
    private class ImageLoadTask extends AsyncTask {
        private final String mGid;
        private ArrayList<HashMap<String,String>> mResult;
        ImageLoadTask(String gid) {
            super(PhotoGalleryGridActivity.this, false);
            this.mGid = gid;
        }

        @Override
		public String setupRequest() {
            // For id "42" the URL is the "getgalleries" base URL followed by "&uniqid=42".
            return getBaseUrl("getgalleries") + "&uniqid=" + mGid;
        }

		
		@Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
			
        }

        @Override
        protected Void doInBackground(String... params) {

            // params[0] is the URL built by setupRequest and passed to run.
            PhotoGalleryGridActivity.this.Log("TEST URL CALLED: "+params[0]);
            //IF WE HAVE CONNECTIVITY THEN TRY TO PARSE DATA
            try {
                // An empty id skips the query, leaving the rows as they are.
                if(Utils.isNotEmpty(mGid)) {
                    // haveNet is read only after the query returns, and decides between filling
                    // the grid and showing the no-network view.
                    this.parseJSON(queryRESTurl(PhotoGalleryGridActivity.this.getActivity(),params[0], offlineBody, loadingDialog));
                    if(haveNet) {
                        //IF WE HAVE INTERNET THAN POPULATE, ELSE DO AN OFFLINE VIEW.
                        PhotoGalleryGridActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the latest load replaces the rows; a superseded load is dropped.
                                if (imageLoadTask != ImageLoadTask.this) return;
                                // mResult stays null after an empty response or a parse failure,
                                // so setupGallery rebuilds from the rows already held, or shows
                                // "nodata" if there are none.
                                if (mResult != null) mDataSet = mResult;
                                setupGallery();
                            }
                        });
                    } else {
                        //IF NO CONECTIVITY THAN HANDLE THE GRID: SET NO NET BODY ETC.
                        PhotoGalleryGridActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PhotoGalleryGridActivity.this.handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog, "nonet");
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                PhotoGalleryGridActivity.this.handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog, "nonet");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Ends the pull-to-refresh animation and hides the dialog whatever the load's outcome.
            mPullRefreshGridView.onRefreshComplete();
            if(loadingDialog != null) PhotoGalleryGridActivity.this.hideProgressDialog();
        }

        /**
         * Copies each JSON key as a string; an "image" key also yields "url". For
         * {"image":"p.jpg","title":"x"} the row is url GRID_URL + "p.jpg", image "p.jpg", title
         * "x". Returns true for empty input as well, and false only after an exception.
         */
        private boolean parseJSON(String iResult) {
            try{
                //If we get some data from the get gallery photos Api let's parse and fill in the gallery.
                if(Utils.isNotEmpty(iResult)){
                    // Rows are built into a new list that the UI thread swaps in, so the adapter's
                    // current list is never mutated from this background thread. An empty response
                    // leaves the previous rows in place.
                    ArrayList<HashMap<String,String>> dataSet = new ArrayList<HashMap<String,String>>();
                    // The response must be a top-level JSON array; any other shape throws and
                    // shows the no-network view.
                    JSONArray jsonArray = new JSONArray(iResult);
                    //PARSES THROUGH JSON FOR PHOTO URLS, ETC.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        HashMap<String,String> photoMap = new HashMap<String, String>();
                        Iterator<String> iter = obj.keys();
                        while (iter.hasNext()){
                            String key = iter.next();
                            if(Utils.isNotEmpty(key)){
                                if(key.equalsIgnoreCase("image")){
                                    photoMap.put("url",IApis.GRID_URL+obj.getString("image"));
                                    photoMap.put("image", obj.getString("image"));
                                }else
                                    photoMap.put(key, obj.getString(key));
                            }
                        }
                        dataSet.add(photoMap);
                    }
                    mResult = dataSet;
                }
                // Called on every successful pass, including empty responses.
                PhotoGalleryGridActivity.this.setAd();
                return true;
            } catch(Exception e){
                e.printStackTrace();
                PhotoGalleryGridActivity.this.handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog, "nonet");
                return false;
            }
        }
    }

    private void setupGallery() {
        // A new adapter is built on each call, so the grid always reflects the current mDataSet.
        if(mDataSet != null && mDataSet.size() > 0){
            offlineBody.setVisibility(View.GONE);
            mPullRefreshGridView.setVisibility(View.VISIBLE);

            mAdapter = new PhotoGridViewAdapter(PhotoGalleryGridActivity.this, mDataSet);
            mGridView.setAdapter(mAdapter);
        }
		//CHECK FOR NO DATA HAPPENING AFTER CALL TOO IF NETWORK CONNECTION IS ALL GOOD BU NO SERVER DATA
        else {
            // Reached when a load or the intent produced no rows, which is shown apart from a
            // network failure.
            handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog, "nodata");
        }
    }

    /**
     * Shows the no-photos message as a snackbar.
     */
    public void noPhotoToast(){
        UXUtils.showSimpleSnackBar(this, getString(R.string.std_nessuna_photos_toast));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Cancels the load still held, if any, before the activity is torn down.
        if(imageLoadTask != null)
            imageLoadTask.cancel(true);
        super.onDestroy();
    }
}
