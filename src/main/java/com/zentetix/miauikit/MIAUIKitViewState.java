package com.zentetix.miauikit;

/**
 * The visual states a component can be put in by the state receptors.
 */
public enum MIAUIKitViewState {
    NORMAL,
    HIGHLIGHTED,
    SELECTED,
    DISABLED,
    FOCUSED,
    SUCCESS,
    WARNING,
    ERROR
}
