package com.zentetix.miacore.components.policies;

/**
 * Base of the policies that bind a data row to a map marker's view; the map component holds one
 * beside its location binder.
 */
public abstract class MIABaseMarkerViewBinder {
}
