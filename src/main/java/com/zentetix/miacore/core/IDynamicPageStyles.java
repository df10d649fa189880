package com.zentetix.miacore.core;

/**
 * Marks a screen whose page styles come from the settings.
 */
public interface IDynamicPageStyles {
}
