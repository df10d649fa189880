/*
 * Binds the favourites list to items stored as news and opens each one in the
 * NewsDetailViewController screen.
 */
package com.zentetix.miacore.core;

/**
 * The favourites tab of news.
 */
public final class FavoritesNewsListActivity extends FavoritesContentListActivity {

    @Override
    protected String getFavoriteType() {
        return "news";
    }

    @Override
    protected String getDetailController() {
        return "NewsDetailViewController";
    }
}
