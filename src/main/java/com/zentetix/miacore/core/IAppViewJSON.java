package com.zentetix.miacore.core;

/**
 * Marks a view whose look is described by a JSON style from the settings.
 */
public interface IAppViewJSON {
}
