package com.zentetix.miacore.attendances.data;

/**
 * Whether an attendances call reads the whole list or one item.
 */
public enum Quantity {
    ALL, SINGLE
}
