package com.zentetix.miacore.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list screen: its rows, their layout, the offline fallback and the push that opens a row.
 */
public interface IList {

    String getUniqueId(int position) throws ItemNotFoundException;

    void removePushExtras();

    void startActivityByPush(Class activityName);

    void resetParams();

    void setVariablesForDataSets();

    void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet);

    void offlineListView();

    int getRowLayout();

    CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, String key);
}
