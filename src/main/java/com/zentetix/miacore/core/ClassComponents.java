package com.zentetix.miacore.core;

/**
 * Marks a class resolving controller classes.
 */
public interface ClassComponents {
}
