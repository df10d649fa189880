/*
 * Shows a pull-to-refresh grid of products loaded page by page from a REST endpoint, stores each
 * page in the local "app_products" table, and falls back to that table when there is no network.
 * onCreate reads an optional location_id, then onCreateContentView sets up the retry, pull-down,
 * item-click and scroll listeners and starts the first load. Each load uses a
 * ProductsRestAsyncTask: setupRequest builds the URL from the location, category or parent filter,
 * and the background step queries, parses and stores the data before passing the rows to
 * onPrePostExecute on the UI thread. Inherited flags (genericLoad, ptrTriggered, loadMore,
 * isDataLoading, haveNet) decide whether a result replaces or extends the adapter and whether
 * scrolling may request another page. Tapping a product opens a detail controller and forwards
 * argument strings taken from the intent or from stored preferences.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class EComProductsGridViewActivity extends ZenteTixListActivity {

  private PullToRefreshGridView mPullRefreshGridView;
  private GridView mGridView;
  private ProductsGridViewAdapter mProductsGridViewAdapter;
  /**
   * Handles the first page for the initial, retry and pull-down loads, kept apart from
   * loadMoreTask so each can be cancelled before its replacement starts.
   */
  private ProductsRestAsyncTask productsTask;
  /**
   * Fetches the next page when the user scrolls to the end of the grid, using the URL held in
   * nextDataUrl.
   */
  private ProductsRestAsyncTask loadMoreTask;
  private View mView;
  /**
   * An empty string means no location filter; setupRequest calls length() on it and
   * offlineListView tests it with isNotEmpty, so it must never be null.
   */
  private String location_id = "";
  /**
   * After setupRequest runs, this holds the query fragment "&relation_id=…", not the raw extra
   * value; relation_type works the same way.
   */
  private String relation_id = "";
  private String relation_type = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Falls back to "" when the extra is absent, so later code treats the listing as having no
    // location filter.
    location_id =
        Utils.getBundleValue(getIntent(), "location_id") != null ? Utils.getBundleValue(getIntent(),
            "location_id").toString() : "";
    setContentView(R.layout.products_grid_view, R.id.grid_view_container);
    mView = findViewById(R.id.grid_view_container);
    onCreateContentView();
    hideProgressDialog();
  }

  @Override
  public void onCreateContentView() {
    try {
      row = getRowLayout();
      // The custom background is loaded only when the settings contain the key, so a missing
      // setting keeps the layout's default.
      if (IPConstants.app_settings.containsKey("app_custom_product_bg"))
        bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"), true, null);
      // The map button is hidden even when GPS is wanted; the click listener is still set in case
      // the button is shown later.
      if ((wantGPS) && (mappa != null)) {
        mappa.setVisibility(View.GONE);
        mappa.setOnClickListener(mapListener);
      }
      // For an uncategorised listing the category spinner starts hidden; setCategoryIconVisibility
      // shows it once more than one category is stored.
      if ((spinner != null) && (!isCategorised)) {
        spinner.setVisibility(View.GONE);
        spinner.setOnClickListener(changeCategoryListener);
      }
      if ((isCategorised) && (mBackButton != null)) {
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setOnClickListener(backListener);
      }
      // Retry starts a new generic load, so onPrePostExecute replaces the adapter instead of
      // appending to it; without a connection it only sets haveNet to false and leaves the current
      // view.
      tvRetry.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          try {
            if (haveNetConnection()) {
              haveNet = true;
              genericLoad = true;
              ptrTriggered = false;
              if (offlineBody != null) offlineBody.setVisibility(View.GONE);
              if (loadingDialog != null) showProgressDialog();
              // Cancelling the old task is enough to drop its late result, because its posted UI
              // runnable returns early when isCancelled is true.
              if (productsTask != null) productsTask.cancel(true);
              productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
              String url = productsTask.setupRequest();
              Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : " + url);
              productsTask.run(url);
            } else haveNet = false;
          } catch (final Exception e) {
            e.printStackTrace();
          }
        }
      });
      mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
      mGridView = mPullRefreshGridView.getRefreshableView();
      // These padding values are raw pixels, not density-independent units.
      mGridView.setPadding(8, 8, 5, 8);
      mPullRefreshGridView
          .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
              // Builds an abbreviated date and time string that the pull-down header shows as the
              // last refresh time.
              String label =
                  DateUtils.formatDateTime(getApplicationContext(),
                      System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                          | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
              // Setting ptrTriggered makes onPrePostExecute replace the adapter, and makes
              // offlineListView show the offline toast if it falls back to cached rows.
              ptrTriggered = true;
              // resetParams sets genericLoad to false, so this task's result is treated as a
              // replacement only because ptrTriggered is true.
              resetParams();
              if (productsTask != null) productsTask.cancel(true);
              // The paging task is cancelled as well, so a page started before the refresh cannot
              // be appended to the new list.
              if (loadMoreTask != null) loadMoreTask.cancel(true);
              productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
              String url = productsTask.setupRequest();
              Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : " + url);
              productsTask.run(url);
            }

            // Pulling up does nothing; the next page is requested from onScroll instead.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            }

          });
      mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> a, final View v, final int i, final long id) {
          try {
            // Maps the row id to the product's unique id; when that id is empty, the tap does
            // nothing.
            final String pid = getUniqueId(NumberUtils.safeLongToInt(id));
            if (StringUtils.isNotEmpty(pid)) {
              // The detail screen class is looked up by name through the controller factory, not
              // referenced directly.
              Intent intent =
                  new Intent(EComProductsGridViewActivity.this, Factory
                      .of(Controller.class).getControllerClass(
                          "ProductDetailAdvancedViewController"));
              intent.putExtra("uniqueid", pid);
              intent.putExtra("adMap", adMap);
              intent.putExtra("isChild", true);
              Object controller_args = null;

              Object context_args = null;

              Object legacy_args = null;
              // Reads all three argument values from the launching intent; if any read throws, the
              // error is logged and the values not yet read stay null.
              try {
                controller_args =
                    Utils.getBundleValue(getActivity().getIntent(), "controller_args");

                context_args = Utils.getBundleValue(getActivity().getIntent(), "context_args");

                legacy_args = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : "
                    + (controller_args != null ? controller_args.toString() : "<null>"));
                Logger
                    .onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : "
                        + (context_args != null ? context_args.toString() : "<null>"));
                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : "
                    + (legacy_args != null ? legacy_args.toString() : "<null>"));
              } catch (final Exception e) {
                e.printStackTrace();
              }

              // controller_args may carry nested context_args / legacy_args
              if (controller_args != null) {
                LinkedTreeMap<String, Object> map = null;
                try {
                  // If parsing fails, map stays null, the two lookups below throw and are caught,
                  // and the values read from the intent are kept.
                  map =
                      (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(
                          controller_args.toString(), LinkedTreeMap.class);
                } catch (final Exception e) {
                  e.printStackTrace();
                }
                try {
                  // If the key is missing from the parsed map, this sets the value to null, so it
                  // falls back to the stored preference below.
                  context_args = map.get("context_args");
                } catch (final Exception e) {
                  e.printStackTrace();
                }
                try {
                  legacy_args = map.get("legacy_args");
                } catch (final Exception e) {
                  e.printStackTrace();
                }
              }
              try {
                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : "
                    + (controller_args != null ? controller_args.toString() : "<null>"));
                Logger
                    .onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : "
                        + (context_args != null ? context_args.toString() : "<null>"));
                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : "
                    + (legacy_args != null ? legacy_args.toString() : "<null>"));
              } catch (final Exception e) {
                e.printStackTrace();
              }
              // Values still null after the intent and the nested map are taken from preferences
              // saved by an earlier tap.
              if (controller_args == null)
                controller_args =
                    AppPreference.getInstance(EComProductsGridViewActivity.this).getString(
                        "controller_args");
              if (context_args == null)
                context_args =
                    AppPreference.getInstance(EComProductsGridViewActivity.this).getString(
                        "context_args");
              if (legacy_args == null)
                legacy_args =
                    AppPreference.getInstance(EComProductsGridViewActivity.this).getString(
                        "legacy_args");
              // Each non-null value is copied into the intent and also saved to preferences, so it
              // can serve as the fallback on the next tap.
              if (controller_args != null) {
                Logger.onChannel(Channel.DEBUG,
                    "# BASEAPPACTIVITY : PASSING IN controller_args : " + controller_args.toString());
                Utils.copyBundleValue("controller_args", controller_args.toString(), intent);
                AppPreference.getInstance(EComProductsGridViewActivity.this).putString(
                    "controller_args", controller_args.toString());
              }
              if (context_args != null) {
                Logger.onChannel(Channel.DEBUG,
                    "# BASEAPPACTIVITY : PASSING IN context_args : " + context_args.toString());
                Utils.copyBundleValue("context_args", context_args.toString(), intent);
                AppPreference.getInstance(EComProductsGridViewActivity.this).putString(
                    "context_args", context_args.toString());
              }
              if (legacy_args != null) {
                Logger.onChannel(Channel.DEBUG,
                    "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacy_args.toString());
                Utils.copyBundleValue("legacy_args", legacy_args.toString(), intent);
                AppPreference.getInstance(EComProductsGridViewActivity.this).putString(
                    "legacy_args", legacy_args.toString());
              }
              startActivity(intent);
              // After opening the detail screen, an ad is requested only when the third ad flag is
              // set and an ad manager exists.
              if (adBools[2] && mManager != null) {
                mManager.requestAdAndShow(2000);
              }
            }
          } catch (final ItemNotFoundException itemNotFound) {
            itemNotFound.printStackTrace();
          } catch (final Exception e) {
            e.printStackTrace();
          }
        }
      });
      // The header is added only when the setting equals "yes", compared case-insensitively.
      if ((IPConstants.app_settings.containsKey("product_gridview_has_header"))
          && (IPConstants.getKeySafely("product_gridview_has_header").equalsIgnoreCase("yes"))) {
        addGridViewHeader(R.id.header);
        setTableHeaderTitle("products");
      }
      // The footer holds a spinning progress image that shows while a further page is loading.
      final LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
      mRotateAnimation = CustomProgressBar.getAnimation();
      tableFooter =
          (LinearLayout) getLayoutInflater().inflate(R.layout.gridview_footer, null, false);
      mPBarImageView = (ImageView) tableFooter.findViewById(R.id.pBar_image);
      tableFooter.setGravity(Gravity.CENTER);
      footer.addView(tableFooter);
      mPBarImageView.startAnimation(mRotateAnimation);
      mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem,
            final int visibleItemCount, final int totalItemCount) {
          try {
            // When every item fits on screen there is nothing left to scroll to, so the footer is
            // hidden.
            if (visibleItemCount == totalItemCount) {
              tableFooter.setVisibility(View.GONE);
            }
            // Fires when the last item is visible, for example first 10 + 1 + visible 6 = 17 >
            // total 16. It fires only while the user is scrolling and no load is in progress, so
            // layout passes while idle never start a request.
            if (((firstVisibleItem + 1 + visibleItemCount) > totalItemCount) && (!isDataLoading)
                && (mCurrentScrollState != SCROLL_STATE_IDLE)) {
              // Clearing genericLoad makes onPrePostExecute append the next page instead of
              // replacing the list.
              genericLoad = false;
              try {
                if ((loadMore) && (haveNetConnection())) {
                  haveNet = true;
                  try {
                    // An empty nextDataUrl or the marker "EOF" means there is no further page, so
                    // no task is started.
                    if (Utils.isNotEmpty(nextDataUrl)
                        && !nextDataUrl.equalsIgnoreCase("EOF")) {
                      // isDataLoading is set before the request so that later scroll events cannot
                      // start a duplicate; onPrePostExecute clears it again.
                      isDataLoading = true;
                      if (loadMoreTask != null) loadMoreTask.cancel(true);
                      loadMoreTask = new ProductsRestAsyncTask(category_id, genericLoad);
                      loadMoreTask.run(nextDataUrl);
                    }
                    tableFooter.setVisibility(View.VISIBLE);
                  } catch (final RejectedExecutionException e) {
                    tableFooter.setVisibility(View.GONE);
                  } catch (final Exception e) {
                    tableFooter.setVisibility(View.GONE);
                  }
                } else {
                  haveNet = false;
                  tableFooter.setVisibility(View.GONE);
                }
              } catch (final IllegalStateException e) {
                e.printStackTrace();
                tableFooter.setVisibility(View.GONE);
              }
            }
          } catch (final Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
          // The stored state lets onScroll tell real scrolling apart from calls made while the
          // grid is idle.
          mCurrentScrollState = scrollState;
        }
      });
      // Sets up the first load as a replacement that is not triggered by pull-to-refresh.
      genericLoad = true;
      ptrTriggered = false;
      if (productsTask != null) productsTask.cancel(true);
      if (loadMoreTask != null) loadMoreTask.cancel(true);
      if ((haveNet) && (genericLoad) && (!isDataLoading)) {
        haveNet = true;
        // The grid stays hidden until onPrePostExecute decides whether to show it or show the
        // no-data state.
        mGridView.setVisibility(View.GONE);
        productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
        String url = productsTask.setupRequest();
        Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : " + url);
        productsTask.run(url);
      } else offlineListView();
    } catch (final NumberFormatException e) {
      // Every failure during setup ends the same way: the dialog is hidden and the "nodata" state
      // is shown.
      e.printStackTrace();
      hideProgressDialog();
      handleExceptions(mView, offlineBody, loadingDialog, "nodata");
    } catch (final Resources.NotFoundException e) {
      e.printStackTrace();
      hideProgressDialog();
      handleExceptions(mView, offlineBody, loadingDialog, "nodata");
    } catch (final Exception e) {
      e.printStackTrace();
      hideProgressDialog();
      handleExceptions(mView, offlineBody, loadingDialog, "nodata");
    }
  }

  /**
   * Loads one page of products; the network call, parsing and caching run in the background, and
   * only the adapter update runs on the UI thread.
   */
  private class ProductsRestAsyncTask extends AsyncTask {
    /**
     * A copy of the category taken at construction; setupRequest reads this field, which hides the
     * activity's field, so a later category change does not alter this task's URL.
     */
    String category_id;

    ProductsRestAsyncTask(final String category_id, final boolean genericLoad) {
      super(EComProductsGridViewActivity.this.getActivity(), false);
      this.category_id = category_id;
    }

    @Override
    protected Void doInBackground(final String... urls) {
      // Only the first URL passed to run is used.
      Log("URL CALLED: " + urls[0]);
      try {
        if (haveNet) {
          final String myjson =
              queryRESTurl(EComProductsGridViewActivity.this.getActivity(), urls[0], offlineBody,
                  loadingDialog);
          final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet =
              parseJSON(myjson);
          // The grid update is posted to the UI thread and skipped once the task is cancelled; the
          // database writes below still run either way.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (isCancelled()) return;
              onPrePostExecute(mDataSet);
            }
          });
          mDatabaseHelper.createOrUpdate(mDataSet, null, "app_products", "NO");
          // Rows listed in mDeleteSet are then removed from the same cache table.
          mDatabaseHelper.deleteData(mDeleteSet, "app_products");
        } else runOnUiThread(new Runnable() {
          @Override
          public void run() {
            offlineListView();
          }
        });
      } catch (final Exception e) {
        e.printStackTrace();
        handleExceptions(mView, offlineBody, loadingDialog, "nonet");
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Void unused) {
      super.onPostExecute(unused);
      try {
        setCategoryIconVisibility();
      } catch (final Exception e) {
      }
    }

    @Override
    public void onPrePostExecute(
        final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
      try {
        if (null != mDataSet) {
          // A pull-to-refresh or initial/retry load replaces the adapter. Otherwise a page is
          // appended, the last page too (its parse has already turned loadMore off).
          if (ptrTriggered || genericLoad)
            if (mProductsGridViewAdapter != null) {
              mProductsGridViewAdapter.clear();
              mProductsGridViewAdapter = null;
            }
          // A null adapter, either cleared just above or never created, gets a new adapter built
          // from this page; otherwise each row of the page is appended to the existing adapter.
          if (mProductsGridViewAdapter == null) {
            mProductsGridViewAdapter =
              new ProductsGridViewAdapter(EComProductsGridViewActivity.this.getActivity(), row,
                  mDataSet, wantGPS, haveNet, gps);
            mGridView.setAdapter(mProductsGridViewAdapter);
          } else for (final ConcurrentHashMap<String, String> map : mDataSet)
            mProductsGridViewAdapter.add(map);
          // Only a generic load hides the offline panel; once no more pages remain, the footer is
          // hidden and a generic load scrolls back to the top.
          if (genericLoad) offlineBody.setVisibility(View.GONE);
          if (!loadMore) {
            tableFooter.setVisibility(View.GONE);
            if (genericLoad) mGridView.setSelection(0);
          }
        }
        // The pull-down indicator and the dialog are dismissed whether or not a data set arrived.
        mPullRefreshGridView.onRefreshComplete();
        hideProgressDialog();
        // An empty result with no earlier items left hides the grid and shows the no-data state;
        // a null result leaves the grid visible.
        if (mDataSet != null && mProductsGridViewAdapter.getCount() == 0) {
          mGridView.setVisibility(View.GONE);
          handleExceptions(mView, offlineBody, loadingDialog, "nodata");
        } else mGridView.setVisibility(View.VISIBLE);
      } catch (final Exception e) {
        e.printStackTrace();
        isDataLoading = false;
      }
      // isDataLoading is cleared on both the normal and the exception path, so scrolling can
      // request the next page again.
      isDataLoading = false;
    }

    @Override
    public String setupRequest() {
      String url = "";
      try {
        try {
          // Any exception while reading the extra is logged, and the field keeps its current
          // value.
          relation_id = Utils.getBundleValue(getIntent(), "relation_id").toString();
        } catch (final Exception e) {
          e.printStackTrace();
        }
        try {
          relation_type = Utils.getBundleValue(getIntent(), "relation_type").toString();
        } catch (final Exception e) {
          e.printStackTrace();
        }
        if ((relation_id != null) && (relation_id.length() > 0)) relation_id =
            "&relation_id=" + relation_id;
        if ((relation_type != null) && (relation_type.length() > 0)) relation_type =
            "&relation_type=" + relation_type;
        // Coordinates stay 0 unless the intent's has_distance extra is "yes", in which case they
        // are read from gps.
        double latitude = 0;
        double longitude = 0;
        if ((getIntent().hasExtra("has_distance"))
            && Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))
            && (getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes"))) {
          latitude = gps.getLatitude();
          longitude = gps.getLongitude();
        }
        if (location_id.length() > 0) url =
            getBaseUrl("getproductsext") + "&lat=" + latitude + "&lng=" + longitude
                + "&location_id=" + location_id + relation_id + relation_type;
        else if (Utils.isNotEmpty(category_id)) {
          // The category is URL-encoded, for example "Shoes & Bags" becomes "Shoes+%26+Bags".
          final String category_id_encoded = URLEncoder.encode(category_id, "UTF-8");
          url =
              getBaseUrl("getproductsext") + "&category_id=" + category_id_encoded + "&lat="
                  + latitude + "&lng=" + longitude + relation_id + relation_type;
        } else if ((Utils.isNotEmpty(break_tree)) && (break_tree.equalsIgnoreCase("yes"))
            && (Utils.isNotEmpty(parent_id))) {
          // If encoding fails, an empty childrens_of value is sent.
          String parent_id_encoded = "";
          try {
            parent_id_encoded = URLEncoder.encode(parent_id, "UTF-8");
          } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          url =
              getBaseUrl("getproductsext") + "&childrens_of=" + parent_id_encoded + "&lat="
                  + latitude + "&lng=" + longitude + relation_id + relation_type;
        } else url =
            getBaseUrl("getproductsext") + "&lat=" + latitude + "&lng=" + longitude
                + relation_id + relation_type;
      } catch (final UnsupportedEncodingException e) {
        // An encoding failure in the category branch leaves url as "", and that empty string is
        // returned.
        e.printStackTrace();
      }
      return url;
    }
  }

  @Override
  public void resetParams() {
    genericLoad = false;
    loadMore = false;
    if (haveNetConnection()) {
      haveNet = true;
      if (mProductsGridViewAdapter != null) {
        mProductsGridViewAdapter.clear();
        mProductsGridViewAdapter = null;
      }
    } else haveNet = false;
    removePushExtras();
    nextDataUrl = "";
  }

  @Override
  public void offlineListView() {
    haveNet = false;
    try {
      Cursor cursor = null;
      if (Utils.isNotEmpty(location_id)) {
        if (Utils.isNotEmpty(category_id))
          cursor = mDatabaseHelper.getFilteredProductsExt(category_id, location_id);
        else cursor = mDatabaseHelper.getFilteredProductsExt("", location_id);
      } else if (Utils.isNotEmpty(category_id)) cursor =
          mDatabaseHelper.getFilteredProductsExt(category_id);
      else cursor = mDatabaseHelper.getFilteredProductsExt("");

      if (cursor.getCount() > 0) {
        offlineBody.setVisibility(View.GONE);
        // mOfflineDataSet and the adapter each receive their own conversion of the same cursor.
        mOfflineDataSet = converter(cursor);
        mProductsGridViewAdapter =
            new ProductsGridViewAdapter(getActivity(), row, converter(cursor), wantGPS, haveNet,
                gps);
        mGridView.setAdapter(mProductsGridViewAdapter);
        mGridView.setVisibility(View.VISIBLE);
        if (ptrTriggered) showOfflineToast();
      } else if (haveNetConnection()) handleExceptions(mView, offlineBody, loadingDialog,
          "nodata");
      else handleExceptions(mView, offlineBody, loadingDialog, "nonet");
      Utils.manageCursor(cursor);
      setCategoryIconVisibility();
    } catch (final Exception e) {
      e.printStackTrace();
      handleExceptions(mView, offlineBody, loadingDialog, "nodata");
    }
    // These two calls run on every path, so neither the dialog nor the pull-down indicator stays
    // visible.
    hideProgressDialog();
    mPullRefreshGridView.onRefreshComplete();
  }

  @Override
  public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDs) {
  }

  private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

    @Override
    public void onClick(final View v) {
      showPopup(EComProductsGridViewActivity.this);
    }

  };

  /**
   * Builds a popup from the stored categories. On dismiss, the chosen category is filtered from
   * the local database only, with no network call, and the "all categories" label maps to ""
   * meaning no filter.
   */
  private void showPopup(final EComProductsGridViewActivity activity) {
    if (activity != null) try {
      final Cursor cursor = mDatabaseHelper.getProductsExtCategory();
      window = new CategoryPopup(activity, cursor);
      window.setOnDismissListener(new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
          if (window != null) try {
            final String tag = window.getCategory();
            if (Utils.isNotEmpty(tag)) {
              final String newTag =
                  tag.equalsIgnoreCase(getString(R.string.all_categories)) ? "" : tag;

              final Cursor shopItemByTags =
                  mDatabaseHelper.getFilteredProductsExt(newTag, location_id);
              final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet =
                  converter(shopItemByTags);
              // A null conversion keeps the previous mOnlineDataSet, so the grid is rebuilt from
              // the older rows.
              if (null != dataSet) mOnlineDataSet = dataSet;
              mProductsGridViewAdapter =
                  new ProductsGridViewAdapter(getActivity(), row, mOnlineDataSet, wantGPS,
                      haveNet, gps);
              mGridView.setAdapter(mProductsGridViewAdapter);
              Utils.manageCursor(shopItemByTags);
            }
          } catch (final Exception e) {
            e.printStackTrace();
          }
        }
      });
      Utils.manageCursor(cursor);
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The spinner is shown only when more than one category is stored and the listing is not already
   * categorised.
   */
  private void setCategoryIconVisibility() {
    if (mDatabaseHelper != null) {
      final Cursor c = mDatabaseHelper.getProductsExtCategory("");
      Log("COUNT: " + c.getCount());
      if ((c != null) && (c.getCount() > 1)) if (spinner != null) if (!isCategorised) spinner
          .setVisibility(View.VISIBLE);
      Utils.manageCursor(c);
    }
  }

  @Override
  public int getRowLayout() {
    return R.layout.product_grid_item;
  }

  @Override
  protected void onDestroy() {
    if (productsTask != null) productsTask.cancel(true);
    if (loadMoreTask != null) loadMoreTask.cancel(true);
    super.onDestroy();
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
  public void setVariablesForDataSets() {}
}
