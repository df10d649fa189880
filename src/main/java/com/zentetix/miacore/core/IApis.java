package com.zentetix.miacore.core;

/**
 * Fixed addresses of the app's backend. GRID_URL prefixes an image name to make its gallery
 * grid thumbnail (base_cdn + user_id + "/300x300/"); it is read when first used, after the settings.
 */
public interface IApis {
    String GRID_URL = UrlsFactory.getCdnUrl("", 300, 300);
}
