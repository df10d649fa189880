/*
 * Constants naming the local database tables, so queries refer to each table from one place.
 */
package com.zentetix.miacore.core;

/**
 * Names of the local SQLite tables.
 */
public class QueryFactory {

    public static final String TABLE_NAME_SETTINGS = "app_settings";
    public static final String TABLE_NAME_CONTROLLERS = "app_controllers";
    public static final String TABLE_NAME_BEACONS = "app_beacons";

    /**
     * Content tables follow, one per kind of content, each named with the "app_" prefix.
     */
    public static final String TABLE_NAME_NEWS = "app_news";
    public static final String TABLE_NAME_EVENTS = "app_events";
    public static final String TABLE_NAME_LOCATIONS = "app_locations";
    public static final String TABLE_NAME_POI = "app_points_of_interest";
    public static final String TABLE_NAME_PRODUCTS = "app_products";
    /**
     * Holds the same name as TABLE_NAME_PRODUCTS, so both constants refer to one table.
     */
    public static final String TABLE_NAME_PRODUCTS_ECOMMERCE = "app_products";
    public static final String TABLE_NAME_SERVICES = "app_services";
    public static final String TABLE_NAME_STAFF = "app_staff";
    public static final String TABLE_NAME_COURSES = "app_courses";
    public static final String TABLE_NAME_ACTIVITIES_PLANNING = "app_planner";
    public static final String TABLE_NAME_VIDEO_GALLERIES = "app_videos";
}
