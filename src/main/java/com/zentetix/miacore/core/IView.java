package com.zentetix.miacore.core;

/**
 * Marks a helper building part of a screen.
 */
public interface IView {
}
