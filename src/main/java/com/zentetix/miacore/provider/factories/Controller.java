/*
 * Turns a controller name into an activity class: the lowercased name is looked up in a table
 * keyed by simple activity names and controller names, and when that gives no loadable class the
 * name as given is tried under the core package and then the mcommerce controller package. A name
 * resolved by neither is logged and gives null. The class is returned without checking its type.
 */
package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The controller (activity) classes a section's android_controller, or the code, may name: each
 * activity's simple name and the controller names the code uses (case ignored).
 */
public class Controller {

    private static final String CORE = "com.zentetix.miacore.core.";
    private static final String MCOMMERCE = "com.zentetix.miacore.mcommerce.controller.";

    /**
     * Search order for names the table does not resolve; a class present in both packages resolves
     * to the core one.
     */
    private static final String[] PACKAGES = {CORE, MCOMMERCE};

    /**
     * Several names can point to one class: MIAComponentContainer and ComponentContainer both give
     * core.ComponentContainer, and LoginViewController and LoginViewActivity both give
     * core.LoginViewActivity. Values are full class names, unlike the relative paths in Component.
     */
    private static final String[][] NAMES = {
            {"MIAComponentContainer", CORE + "ComponentContainer"},
            {"LoginViewController", CORE + "LoginViewActivity"},
            {"RegistrationViewController", CORE + "RegistrationViewActivity"},
            {"TutorialViewController", CORE + "TutorialActivity"},
            {"MakeItAppWebViewActivity", CORE + "ZenteTixWebViewActivity"},
            {"ZenteTixWebViewActivity", CORE + "ZenteTixWebViewActivity"},
            {"EventDetailViewController", CORE + "EventDetailActivity"},
            {"NewsDetailViewController", CORE + "NewsDetailActivity"},
            {"LocationDetailAdvancedViewController", CORE + "LocationDetailActivity"},
            {"POIDetailViewController", CORE + "POIDetailActivity"},
            {"StaffDetailViewController", CORE + "StaffDetailActivity"},
            {"ServiceDetailViewController", CORE + "ServiceDetailActivity"},
            {"CourseDetailViewController", CORE + "CourseDetailActivity"},
            {"ProductDetailViewController", CORE + "ProductDetailActivity"},
            {"ProductDetailAdvancedViewController", CORE + "EComProductDetailActivity"},
            {"VoucherPaymentDetailController", CORE + "VoucherPaymentDetailActivity"},
            {"AccountActivity", CORE + "AccountActivity"},
            {"AppSplashActivity", CORE + "AppSplashActivity"},
            {"AppTabBarActivity", CORE + "AppTabBarActivity"},
            {"BiographyActivity", CORE + "BiographyActivity"},
            {"BookNowActivityNew", CORE + "BookNowActivityNew"},
            {"BookingDaySelectionActivity", CORE + "BookingDaySelectionActivity"},
            {"BookingDetailActivity", CORE + "BookingDetailActivity"},
            {"BookingHistoryListActivity", CORE + "BookingHistoryListActivity"},
            {"BookingUserHistoryListActivity", CORE + "BookingUserHistoryListActivity"},
            {"BookingViewPagerActivity", CORE + "BookingViewPagerActivity"},
            {"CategoriesListActivity", CORE + "CategoriesListActivity"},
            {"ComponentContainer", CORE + "ComponentContainer"},
            {"CourseDetailActivity", CORE + "CourseDetailActivity"},
            {"CoursesGroupedListActivity", CORE + "CoursesGroupedListActivity"},
            {"CreditCardFormActivity", CORE + "CreditCardFormActivity"},
            {"CustomTabActivity", CORE + "CustomTabActivity"},
            {"DashBoardActivity", CORE + "DashBoardActivity"},
            {"EComProductDetailActivity", CORE + "EComProductDetailActivity"},
            {"EComProductsGridViewActivity", CORE + "EComProductsGridViewActivity"},
            {"EComProductsListActivity", CORE + "EComProductsListActivity"},
            {"EdilabLoginActivity", CORE + "EdilabLoginActivity"},
            {"EventDetailActivity", CORE + "EventDetailActivity"},
            {"EventsListActivity", CORE + "EventsListActivity"},
            {"EventsViewPagerActivity", CORE + "EventsViewPagerActivity"},
            {"FacebookRegistrationActivity", CORE + "FacebookRegistrationActivity"},
            {"FavoritesBookingListActivity", CORE + "FavoritesBookingListActivity"},
            {"FavoritesEventsListActivity", CORE + "FavoritesEventsListActivity"},
            {"FavoritesListsTabActivity", CORE + "FavoritesListsTabActivity"},
            {"FormViewActivity", CORE + "FormViewActivity"},
            {"FullScreenPlayerActivity", CORE + "FullScreenPlayerActivity"},
            {"GenericTabActivity", CORE + "GenericTabActivity"},
            {"GiftDetailActivity", CORE + "GiftDetailActivity"},
            {"GiftFormActivity", CORE + "GiftFormActivity"},
            {"HotelListActivity", CORE + "HotelListActivity"},
            {"In4YouLoginActivity", CORE + "In4YouLoginActivity"},
            {"LocationDetailActivity", CORE + "LocationDetailActivity"},
            {"LocationsHomeActivity", CORE + "LocationsHomeActivity"},
            {"LocationsListActivity", CORE + "LocationsListActivity"},
            {"LocationsOnMapActivity", CORE + "LocationsOnMapActivity"},
            {"LocationsPOIsListActivity", CORE + "LocationsPOIsListActivity"},
            {"LocationsPOIsListActivityNew", CORE + "LocationsPOIsListActivityNew"},
            {"LoginViewActivity", CORE + "LoginViewActivity"},
            {"LoginViewActivityNew", CORE + "LoginViewActivityNew"},
            {"MIACartActivity", MCOMMERCE + "MIACartActivity"},
            {"MIACartChoiceListActivity", MCOMMERCE + "MIACartChoiceListActivity"},
            {"NewsDetailActivity", CORE + "NewsDetailActivity"},
            {"NewsListActivity", CORE + "NewsListActivity"},
            {"POIDetailActivity", CORE + "POIDetailActivity"},
            {"PhotoGalleryGridActivity", CORE + "PhotoGalleryGridActivity"},
            {"ProductDetailActivity", CORE + "ProductDetailActivity"},
            {"ProductsGridViewActivity", CORE + "ProductsGridViewActivity"},
            {"ProductsListActivity", CORE + "ProductsListActivity"},
            {"PurchageablesListActivity", CORE + "PurchageablesListActivity"},
            {"RegistrationViewActivity", CORE + "RegistrationViewActivity"},
            {"RegistrationViewActivityNew", CORE + "RegistrationViewActivityNew"},
            {"RoomsListActivity", CORE + "RoomsListActivity"},
            {"SearchRoomActivity", CORE + "SearchRoomActivity"},
            {"ServiceDetailActivity", CORE + "ServiceDetailActivity"},
            {"ServicesListActivity", CORE + "ServicesListActivity"},
            {"StaffDetailActivity", CORE + "StaffDetailActivity"},
            {"StaffsListActivity", CORE + "StaffsListActivity"},
            {"TutorialActivity", CORE + "TutorialActivity"},
            {"UserCommentsActivity", CORE + "UserCommentsActivity"},
            {"VideoDetailActivity", CORE + "VideoDetailActivity"},
            {"VoucherDetailActivity", CORE + "VoucherDetailActivity"},
            {"VoucherPaymentDetailActivity", CORE + "VoucherPaymentDetailActivity"},
            {"VouchersViewPagerActivity", CORE + "VouchersViewPagerActivity"},
    };

    /**
     * Lowercased name to full class name; written only in the constructor.
     */
    private final ConcurrentHashMap<String, String> names = new ConcurrentHashMap<>();

    public Controller() {
        for (String[] name : NAMES) {
            // Keys are lowercased here, so rows may use any case; two rows differing only in case
            // would leave the later one.
            names.put(name[0].toLowerCase(), name[1]);
        }
    }

    /**
     * @return the activity class the name stands for, or null when unknown.
     */
    public Class<?> getControllerClass(String name) {
        if (name == null || name.length() == 0) return null;
        // Case is ignored for table names: "loginviewcontroller" and "LOGINVIEWCONTROLLER" both
        // map to com.zentetix.miacore.core.LoginViewActivity.
        String className = names.get(name.toLowerCase());
        Class<?> clazz = className != null ? load(className) : null;
        // Runs when the name is not in the table or its mapped class fails to load, and stops at
        // the first package that yields a class; the caller's case is kept, so an unlisted
        // "FooActivity" tries com.zentetix.miacore.core.FooActivity, then
        // com.zentetix.miacore.mcommerce.controller.FooActivity.
        for (int i = 0; clazz == null && i < PACKAGES.length; i++) {
            clazz = load(PACKAGES[i] + name);
        }
        // Logged only once both the table and the package search have failed.
        if (clazz == null)
            Logger.onChannel(Channel.DEBUG, "Controller: no class for " + name);
        return clazz;
    }

    private static Class<?> load(String className) {
        try {
            // Unlike Component's loader, any class found is returned, activity or not; forName
            // also initializes it, and a missing class or a LinkageError gives null.
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
        } catch (LinkageError ignored) {
        }
        return null;
    }
}
