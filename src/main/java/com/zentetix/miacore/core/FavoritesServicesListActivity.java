/*
 * Binds the favourites list to items stored as services and opens each one in the
 * ServiceDetailViewController screen.
 */
package com.zentetix.miacore.core;

/**
 * The favourites tab of services.
 */
public final class FavoritesServicesListActivity extends FavoritesContentListActivity {

    @Override
    protected String getFavoriteType() {
        return "services";
    }

    @Override
    protected String getDetailController() {
        return "ServiceDetailViewController";
    }
}
