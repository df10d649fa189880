/*
 * Binds the favourites list to items stored as products and opens each one in the
 * ProductDetailViewController screen.
 */
package com.zentetix.miacore.core;

/**
 * The favourites tab of products.
 */
public final class FavoritesProductsListActivity extends FavoritesContentListActivity {

    @Override
    protected String getFavoriteType() {
        return "products";
    }

    @Override
    protected String getDetailController() {
        return "ProductDetailViewController";
    }
}
