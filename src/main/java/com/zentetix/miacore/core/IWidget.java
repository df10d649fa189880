package com.zentetix.miacore.core;

/**
 * A view styled from the settings once built.
 */
public interface IWidget {

    void init();
}
