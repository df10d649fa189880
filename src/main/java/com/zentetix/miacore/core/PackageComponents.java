package com.zentetix.miacore.core;

/**
 * Marks a class of the core package's component set; it sees the backend addresses (IApis).
 */
public interface PackageComponents extends IApis {
}
