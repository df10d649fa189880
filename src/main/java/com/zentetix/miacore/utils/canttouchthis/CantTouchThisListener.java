package com.zentetix.miacore.utils.canttouchthis;

/**
 * Told when a touch-locking layout consumes a tap.
 */
public interface CantTouchThisListener {
    void onTouchThis();
}
