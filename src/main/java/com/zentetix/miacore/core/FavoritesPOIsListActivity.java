package com.zentetix.miacore.core;

/**
 * The favourites tab of points of interest.
 */
public final class FavoritesPOIsListActivity extends FavoritesContentListActivity {

    @Override
    protected String getFavoriteType() {
        return "poi";
    }

    @Override
    protected String getDetailController() {
        return "POIDetailViewController";
    }
}
