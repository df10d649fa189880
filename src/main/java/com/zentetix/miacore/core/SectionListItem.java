package com.zentetix.miacore.core;

import java.util.Map;

/**
 * A row of a sectioned list: its data and the title of the section it belongs to.
 */
public class SectionListItem {

    public Map<String, String> map;
    public String section;

    public SectionListItem(Map<String, String> item, String section) {
        this.map = item;
        this.section = section;
    }
}
