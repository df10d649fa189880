package com.zentetix.miacore.core;

import android.database.Cursor;

/**
 * Queries on the content tables beyond the per-screen ones of SQLiteHelper.
 */
public class DBHelperExtended {

    /**
     * The distinct location categories (columns category, category_id).
     */
    public static Cursor getLocationsCategory(SQLiteHelper helper) {
        return helper.categories(QueryFactory.TABLE_NAME_LOCATIONS, null);
    }
}
