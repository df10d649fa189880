/*
 * Binds the favourites list to items stored as ecommerce_product and opens each one in the
 * ProductDetailAdvancedViewController screen.
 */
package com.zentetix.miacore.core;

/**
 * The favourites tab of e-commerce products.
 */
public final class FavoritesEComProductsListActivity extends FavoritesContentListActivity {

    @Override
    protected String getFavoriteType() {
        return "ecommerce_product";
    }

    @Override
    protected String getDetailController() {
        return "ProductDetailAdvancedViewController";
    }
}
