/*
 * Base for the favourites lists. Subclasses name the stored type and the detail controller. This
 * class loads the matching rows from the database helper, shows them or the empty notice, and
 * opens a tapped item's detail. onCreate builds the content, which wires the click listener and
 * runs the first query; onRestart queries again so the list reflects changes made while the screen
 * was hidden.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * A favourites tab of one content type (the saved items of that type, as the detail screens
 * stored them): a tap opens the item's detail, a swipe or long press offers to remove it.
 */
public abstract class FavoritesContentListActivity extends FavoritesListActivity {

    /** The type the detail screens save the items under. */
    protected abstract String getFavoriteType();

    /** The controller that shows one item. */
    protected abstract String getDetailController();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity and mContext are assigned before the content is built and queried.
        activity = this;
        mContext = this;
        onCreateContentView();
        hideProgressDialog();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        requery();
    }

    @Override
    public void onCreateContentView() {
        mainContainer.setBackgroundColor(0x00000000);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row id is narrowed to int to look up the uniqueid. A swipe on the row
                    // turns the tap into the removal prompt instead of opening the item.
                    String uniqueid = getUniqueId(NumberUtils.safeLongToInt(id));
                    if (swipeDetector.swipeDetected()) {
                        onCancelAlert(uniqueid);
                        return;
                    }
                    // Only a non-empty uniqueid opens the detail; the extras tell the detail
                    // screen it was reached from favourites and runs as a child screen.
                    if (StringUtils.isNotEmpty(uniqueid)) {
                        Intent childActivity = new Intent(getActivity(),
                                Factory.of(Controller.class).getControllerClass(getDetailController()));
                        childActivity.putExtra("from_favorite", "yes");
                        childActivity.putExtra("uniqueid", uniqueid);
                        childActivity.putExtra("isChild", true);
                        startActivity(childActivity);
                    }
                } catch (ItemNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        query();
    }

    @Override
    public void query() {
        // The first load and later reloads share one path.
        requery();
    }

    @Override
    public void requery() {
        Cursor cursor = mDatabaseHelper.getFavorites(getFavoriteType());
        // An empty result hides the list and shows the nofavorite notice through handleExceptions.
        if (cursor.getCount() == 0) {
            mListView.setVisibility(View.GONE);
            handleExceptions(offlineBody, loadingDialog, "nofavorite");
        } else {
            mOfflineDataSet = converter(cursor);
            mListView.setVisibility(View.VISIBLE);
            offlineBody.setVisibility(View.GONE);
            mListView.setAdapter(new ContentArrayAdapter(getActivity(), R.layout.news_list_row, mOfflineDataSet,
                    false, haveNetConnection(), null, "title", "subtitle", false) {
            });
        }
        // The cursor is handed to Utils.manageCursor only after converter has copied its rows into
        // mOfflineDataSet.
        Utils.manageCursor(cursor);
    }
}
