package com.zentetix.miacore.core;

/**
 * The locations a list can be filtered by, as the news location call answers them
 * ({"data":[{"location_id","name"}, ...]}; read with Gson).
 */
public class LocationFilterItem {

    public static class Filter {
        public String location_id;
        public String name;
    }

    private Filter[] data;

    public LocationFilterItem(Filter[] data) {
        this.data = data;
    }
}
