package com.zentetix.miacore.core;

/**
 * Marks a class that reads rows of the v2 JSON API (the booking adapters and image loaders).
 */
public interface IV2JSONKeys {
}
