/*
 * Collects menu categories with their child rows in the order they are added, then orderList can
 * reorder them by a list of category names. getItems hands out the backing list itself, so callers
 * see any later sort.
 */
package com.zentetix.miacore.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The side menu's sections grouped under their main_category.
 */
public class MIAMenuCollectionGroup {

    public static class MIAMenuCollectionItem {
        private final String category;
        private final List<ConcurrentHashMap<String, String>> childs;

        MIAMenuCollectionItem(String category, List<ConcurrentHashMap<String, String>> childs) {
            this.category = category;
            this.childs = childs;
        }

        public String getCategory() {
            return category;
        }

        public List<ConcurrentHashMap<String, String>> getChilds() {
            return childs;
        }
    }

    private final ArrayList<MIAMenuCollectionItem> items = new ArrayList<>();

    public void addItem(String category, List<ConcurrentHashMap<String, String>> childs) {
        items.add(new MIAMenuCollectionItem(category, childs));
    }

    /**
     * Puts the categories in the given order (compared ignoring case); categories it does not
     * name follow, in their current order.
     */
    public void orderList(final ArrayList<String> order) {
        // Collections.sort is stable. Every category absent from order gets the same rank,
        // order.size(), and so keeps its current relative position. For example, with order
        // ["News","Events"] and items events, Shop, news, the result is news, events, Shop.
        Collections.sort(items, new Comparator<MIAMenuCollectionItem>() {
            @Override
            public int compare(MIAMenuCollectionItem a, MIAMenuCollectionItem b) {
                return Integer.compare(rank(a.getCategory()), rank(b.getCategory()));
            }

            // Linear scan on each comparison. If order repeats a name, the first index wins.
            private int rank(String category) {
                for (int i = 0; i < order.size(); i++) {
                    // String.valueOf turns a null entry of order into "null" instead of throwing.
                    // A null category never matches and is ranked last.
                    if (String.valueOf(order.get(i)).equalsIgnoreCase(category)) {
                        return i;
                    }
                }
                return order.size();
            }
        });
    }

    public ArrayList<MIAMenuCollectionItem> getItems() {
        return items;
    }
}
