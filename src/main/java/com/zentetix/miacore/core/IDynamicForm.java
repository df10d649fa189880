package com.zentetix.miacore.core;

/**
 * Marks a screen whose form is built from the settings.
 */
public interface IDynamicForm {
}
