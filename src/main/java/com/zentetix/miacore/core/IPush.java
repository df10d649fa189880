package com.zentetix.miacore.core;

/**
 * Marks a class taking part in opening screens from pushes.
 */
public interface IPush {
}
