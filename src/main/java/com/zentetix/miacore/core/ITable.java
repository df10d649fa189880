package com.zentetix.miacore.core;

/**
 * Marks a tabbed container screen.
 */
public interface ITable {
}
