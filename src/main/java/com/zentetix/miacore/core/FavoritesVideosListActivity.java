/*
 * Binds the favourites list to items stored as videogallery and opens each one in the
 * VideoDetailActivity screen.
 */
package com.zentetix.miacore.core;

/**
 * The favourites tab of videos.
 */
public final class FavoritesVideosListActivity extends FavoritesContentListActivity {

    @Override
    protected String getFavoriteType() {
        return "videogallery";
    }

    @Override
    protected String getDetailController() {
        return "VideoDetailActivity";
    }
}
