package com.zentetix.miacore.utils;

/**
 * Maps the names a push or notification carries: "c" names a screen (a controller / activity
 * name, as in the controller rows' android_controller), "ctrl" names a content section
 * ("news", "events", ...). Names outside the table pass through unchanged.
 */
public class ClassUtils {

    private static final String[][] SECTIONS = {
            {"news", "NewsListActivity"},
            {"events", "EventsViewPagerActivity"},
            {"locations", "LocationsListActivity"},
            {"pois", "LocationsPOIsListActivity"},
            {"products", "ProductsListActivity"},
            {"ecommerce", "EComProductsGridViewActivity"},
            {"services", "ServicesListActivity"},
            {"staff", "StaffsListActivity"},
            {"vouchers", "VouchersViewPagerActivity"},
            {"courses", "CoursesGroupedListActivity"},
            {"booking", "BookingViewPagerActivity"},
            {"photogallery", "PhotoGalleryGridActivity"},
            {"favorites", "FavoritesListsTabActivity"},
            {"categories", "CategoriesListActivity"},
            {"hotels", "HotelListActivity"},
            {"comments", "UserCommentsActivity"}
    };

    /**
     * The screen a push's "c" names: a section name gives its screen, a screen name is kept.
     */
    public static String getActivity(String c) {
        String activity = lookup(c, 0, 1);
        return activity != null ? activity : c;
    }

    /**
     * The section a push's "ctrl" names: a screen name gives its section, a section is kept.
     */
    public static String getSection(String ctrl) {
        String section = lookup(ctrl, 1, 0);
        return section != null ? section : (lookup(ctrl, 0, 0) != null ? lookup(ctrl, 0, 0) : ctrl);
    }

    public static String getActivityFromSection(String section) {
        String activity = lookup(section, 0, 1);
        return activity != null ? activity : section;
    }

    public static String getSectionFromActivity(String activity) {
        String section = lookup(activity, 1, 0);
        return section != null ? section : activity;
    }

    private static String lookup(String name, int from, int to) {
        if (name == null) {
            return null;
        }
        for (String[] row : SECTIONS) {
            if (row[from].equalsIgnoreCase(name)) {
                return row[to];
            }
        }
        return null;
    }
}
