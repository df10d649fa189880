package com.zentetix.miacore.testsupport;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rows a list or grid shows, as the list screens' tests read them. */
public final class Lists {
    private Lists() {
    }

    /** The rows of the list's or grid's own adapter (headers and footers left out). */
    public static ListAdapter rows(AdapterView<?> view) {
        Object adapter = view.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : (ListAdapter) adapter;
    }

    public static int count(AdapterView<?> view) {
        ListAdapter rows = rows(view);
        return rows == null ? 0 : rows.getCount();
    }

    /** Idles until the list holds that many rows (or gives up after a while). */
    public static int waitForRows(AdapterView<?> view, int expected) throws Exception {
        for (int i = 0; i < 100 && count(view) != expected; i++) AppDriver.idle(100);
        return count(view);
    }

    /** The value of a field of each row. */
    @SuppressWarnings("unchecked")
    public static List<String> column(AdapterView<?> view, String field) {
        List<String> out = new ArrayList<>();
        ListAdapter rows = rows(view);
        for (int i = 0; rows != null && i < rows.getCount(); i++) out.add(((Map<String, String>) rows.getItem(i)).get(field));
        return out;
    }

    /** Scrolls to the end as the user does (a touch scroll reaching the last row, then the list at rest). */
    public static void scrollToEnd(AbsListView list) {
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int total = list.getAdapter().getCount();
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        listener.onScroll(list, total - 5, 5, total);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Opens the list screen's category filter (its spinner and popup window) and picks that category. */
    public static void pickCategory(Activity screen, String category) throws Exception {
        ((View) ReflectionHelpers.getField(screen, "spinner")).performClick();
        AppDriver.idle(300);
        ListView categories = (ListView) ((PopupWindow) ReflectionHelpers.getField(screen, "window")).getContentView();
        for (int i = 0; i < categories.getCount(); i++) {
            if (category.equals(String.valueOf(categories.getItemAtPosition(i)))) categories.performItemClick(null, i, i);
        }
        AppDriver.idle(300);
    }
}
