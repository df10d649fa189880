package com.zentetix.miacore.components.navbar;

/**
 * What the navbar's left button does.
 */
public enum NavBarAction {
    LEFT_BUTTON_ACTION_BACK,
    LEFT_BUTTON_ACTION_CLOSE,
    LEFT_BUTTON_ACTION_MENU
}
