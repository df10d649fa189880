package com.zentetix.miacore.components.navbar.button.base;

/**
 * The side of the navbar a button sits on.
 */
public enum ButtonType {
    LEFT,
    RIGHT
}
