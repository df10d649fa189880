package com.zentetix.miacore.core;

import android.view.View;

/**
 * A list split under section headers.
 */
public interface ISectionedList {

    int getHeaderRowLayout();

    View getSectionHeaderView(String categoryName);
}
