/*
 * Shows photos full screen in a swipeable pager. The photos come from a list of URLs or image
 * names in the intent or, failing both, from a gallery id whose images are fetched from
 * getgalleries. onCreateContentView reads the extras into three parallel lists (names, URLs,
 * captions), picks the start page and title, and wires the grid button. It then either builds the
 * pager at once or starts GalleryLoadTask, whose onPostExecute fills the lists and builds the
 * pager. mUrls and mCaptions must stay the same length, because the adapter indexes both by page.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen photo pager (one PhotoGalleryFragment per photo). Its callers send:
 * "imageUrls" (full URLs) with an int "position", "hide_grid_button" and "title";
 * "imageList" (image names, as a list or as its toString text) with "image" (the name to open
 * at), "imageNumber" (an index) or "position"; or a gallery id "Gid"/"gid" loaded from getgalleries.
 */
public class PhotoGalleryViewPagerActivity extends ZenteTixActivity {
    private HackyViewPager mPager;
    /**
     * Filled only from "imageList" or from the loaded gallery. It is used to resolve the "image"
     * extra and is passed on to the grid.
     */
    private ArrayList<String> mNames = new ArrayList<String>();
    private ArrayList<String> mUrls = new ArrayList<String>();
    private ArrayList<String> mCaptions = new ArrayList<String>();
    /**
     * Start page. A value of 0 or one outside the list leaves the pager on its first page.
     */
    private int mPosition = 0;
    /**
     * Stays empty when a URL or name list was given.
     */
    private String gid = "";
    private GalleryLoadTask galleryLoadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detailView = setContentView(R.layout.photos_gallery_viewpager_layout, R.id.pager_layout);
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        Intent intent = getIntent();
        mPager = (HackyViewPager) findViewById(R.id.galley_view_pager);
        // Extras are checked in this order, so "imageUrls" wins over "imageList", which wins over
        // a gallery id. Every URL gets an empty caption.
        if (Utils.hasBundleValue(intent, "imageUrls")) {
            for (String url : toList(Utils.getBundleValue(intent, "imageUrls"))) {
                mUrls.add(url);
                mCaptions.add("");
            }
        } else if (Utils.hasBundleValue(intent, "imageList")) {
            // mNames is replaced rather than appended to, and each name is turned into a full-size
            // URL.
            mNames = toList(Utils.getBundleValue(intent, "imageList"));
            for (String name : mNames) {
                mUrls.add(fullSizeUrl(name));
                mCaptions.add("");
            }
        } else if (Utils.hasBundleValue(intent, "Gid")) {
            gid = Utils.getBundleValue(intent, "Gid").toString();
        } else if (Utils.hasBundleValue(intent, "gid")) {
            gid = Utils.getBundleValue(intent, "gid").toString();
        }
        // The first page: an index ("position", "imageNumber") or the name of the tapped image.
        Object image = Utils.getBundleValue(intent, "image");
        if (Utils.hasBundleValue(intent, "position")) {
            mPosition = toInt(Utils.getBundleValue(intent, "position"));
        } else if (Utils.hasBundleValue(intent, "imageNumber")) {
            mPosition = toInt(Utils.getBundleValue(intent, "imageNumber"));
        } else if (image != null) {
            // indexOf compares whole strings, so "b.jpg" in [a.jpg, b.jpg] gives page 1. An
            // unknown name gives -1, which is clamped to the first page.
            mPosition = Math.max(0, mNames.indexOf(image.toString()));
        }

        String title = "";
        if (Utils.hasBundleValue(intent, "title")) {
            title = String.valueOf(Utils.getBundleValue(intent, "title"));
        } else if (Utils.hasBundleValue(intent, "name")) {
            title = String.valueOf(Utils.getBundleValue(intent, "name"));
        }
        ableNavText(title, ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));

        // The grid button opens the same photos as a grid, unless the caller hides it (the
        // grid itself opens this pager).
        View gridButton = findViewById(R.id.gallery_gridview);
        // The button is hidden when "hide_grid_button" reads "true" in any case, when
        // "parent_view" is present, or when there are neither names nor a gallery id to give the
        // grid. A URL-only list therefore never shows it.
        boolean hideGrid = "true".equalsIgnoreCase(String.valueOf(Utils.getBundleValue(intent, "hide_grid_button")))
                || Utils.hasBundleValue(intent, "parent_view") || (mNames.isEmpty() && StringUtils.isEmpty(gid));
        if (gridButton != null) {
            gridButton.setVisibility(hideGrid ? View.GONE : View.VISIBLE);
            gridButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent grid = new Intent(PhotoGalleryViewPagerActivity.this, PhotoGalleryGridActivity.class);
                    // Names win over the gallery id, and the grid gets the same title, or "" when
                    // there was none.
                    if (!mNames.isEmpty()) {
                        grid.putStringArrayListExtra("imageList", mNames);
                    } else {
                        grid.putExtra("gid", gid);
                    }
                    grid.putExtra("title", Utils.hasBundleValue(getIntent(), "title") ? String.valueOf(Utils.getBundleValue(getIntent(), "title")) : "");
                    startActivity(grid);
                }
            });
        }

        // URLs taken from the intent are shown at once. Otherwise a gallery id is fetched, and
        // with neither the no-data view is shown.
        if (!mUrls.isEmpty()) {
            setupPager();
        } else if (StringUtils.isNotEmpty(gid)) {
            galleryLoadTask = new GalleryLoadTask(gid);
            galleryLoadTask.run(galleryLoadTask.setupRequest());
        } else {
            handleExceptions(mPager, offlineBody, loadingDialog, "nodata");
        }
    }

    /** A full-size CDN URL for an image name; a URL stays as it is. */
    private String fullSizeUrl(String name) {
        if (name.startsWith("http://") || name.startsWith("https://")) return name;
        return IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + name;
    }

    /** A list extra as a list of strings; a list sent as its toString text ("[a, b]") is split. */
    private static ArrayList<String> toList(Object value) {
        ArrayList<String> list = new ArrayList<String>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (o != null) list.add(o.toString());
            }
        } else if (value instanceof String[]) {
            for (String s : (String[]) value) list.add(s);
        } else if (value != null) {
            String text = value.toString().trim();
            // For example, "[a.jpg, b.jpg]" loses its brackets and splits on commas into "a.jpg"
            // and " b.jpg". Each piece is trimmed, and blank pieces are dropped.
            if (text.startsWith("[") && text.endsWith("]")) text = text.substring(1, text.length() - 1);
            for (String s : text.split(",")) {
                if (StringUtils.isNotBlank(s)) list.add(s.trim());
            }
        }
        return list;
    }

    private static int toInt(Object value) {
        try {
            // Numbers are truncated by intValue, and text is parsed after trimming. Null or
            // unparseable input gives 0, which is the first page.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private void setupPager() {
        // Does nothing if the layout has no pager view.
        if (mPager == null) return;
        offlineBody.setVisibility(View.GONE);
        mPager.setVisibility(View.VISIBLE);
        // A PhotoGalleryFragment is created per page on demand and told its index and the page
        // count. Only the current fragment is resumed.
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return PhotoGalleryFragment.newFragmentInstance(mUrls.get(position), mCaptions.get(position), position, mUrls.size());
            }

            @Override
            public int getCount() {
                return mUrls.size();
            }
        });
        // Page 0 is already the default, so only a later page inside the list is selected, and
        // without animation.
        if (mPosition > 0 && mPosition < mUrls.size()) {
            mPager.setCurrentItem(mPosition, false);
        }
    }

    private class GalleryLoadTask extends AsyncTask {
        private final String mGid;
        private final ArrayList<String> names = new ArrayList<String>();
        private final ArrayList<String> captions = new ArrayList<String>();

        GalleryLoadTask(String gid) {
            super(PhotoGalleryViewPagerActivity.this, false);
            this.mGid = gid;
        }

        @Override
        public String setupRequest() {
            // The gallery id is appended as uniqid to the getgalleries base URL.
            return getBaseUrl("getgalleries") + "&uniqid=" + mGid;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Runs on the worker thread and expects a JSON array of objects. optString adds ""
                // for a missing "image" or "name", so names and captions grow in step.
                String jsonString = queryRESTurl(PhotoGalleryViewPagerActivity.this, params[0], offlineBody, loadingDialog);
                if (Utils.isNotEmpty(jsonString)) {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        names.add(obj.optString("image"));
                        captions.add(obj.optString("name"));
                    }
                }
            } catch (Exception e) {
                // Any failure, including an answer that is not an array, is only logged. Entries
                // parsed before the failure are kept and shown.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (loadingDialog != null) hideProgressDialog();
            // With no images, the no-data view is shown, or the no-network view when haveNet is
            // false.
            if (names.isEmpty()) {
                handleExceptions(mPager, offlineBody, loadingDialog, haveNet ? "nodata" : "nonet");
                return;
            }
            // The lists are replaced on the main thread before setupPager, so the adapter reads
            // URL and caption lists of the same length.
            mNames = names;
            mUrls.clear();
            for (String name : names) mUrls.add(fullSizeUrl(name));
            mCaptions = captions;
            setupPager();
        }
    }

    @Override
    public void onDestroy() {
        // Asks a fetch that is still running to cancel when the screen is destroyed.
        if (galleryLoadTask != null)
            galleryLoadTask.cancel(true);
        super.onDestroy();
    }
}
