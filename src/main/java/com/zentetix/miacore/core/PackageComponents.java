package com.zentetix.miacore.core;

/**
 * Marks a class of the core package's component set.
 */
public interface PackageComponents {
}
