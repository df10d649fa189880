/*
 * Binds the favourites list to items stored as staff and opens each one in the
 * StaffDetailViewController screen.
 */
package com.zentetix.miacore.core;

/**
 * The favourites tab of staff.
 */
public final class FavoritesStaffListActivity extends FavoritesContentListActivity {

    @Override
    protected String getFavoriteType() {
        return "staff";
    }

    @Override
    protected String getDetailController() {
        return "StaffDetailViewController";
    }
}
