/*
 * Binds the favourites list to items stored as locations and opens each one in the
 * LocationDetailAdvancedViewController screen.
 */
package com.zentetix.miacore.core;

/**
 * The favourites tab of locations.
 */
public final class FavoritesLocationsListActivity extends FavoritesContentListActivity {

    @Override
    protected String getFavoriteType() {
        return "locations";
    }

    @Override
    protected String getDetailController() {
        return "LocationDetailAdvancedViewController";
    }
}
