/*
 * Resolves a name from a container description to a component class in three steps: the lowercased
 * name in the key table, then the name as given under each listed package, then a case-insensitive
 * match on the simple names in the table. A class counts only if it extends MIABaseComponent.
 * getComponent then builds an instance with the no-argument constructor.
 */
package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The component types a container description may name: a type key, or a component class's
 * simple name (case ignored).
 */
public class Component {

    private static final String PKG = "com.zentetix.miacore.components.";

    /**
     * Tried in this order with the name as given, so "MIAList" tries
     * com.zentetix.miacore.components.MIAList before the recycler. package, and a class present in
     * two packages resolves to the first.
     */
    private static final String[] PACKAGES = {PKG, PKG + "recycler.", PKG + "recycler.wrapped.",
            PKG + "navbar.", PKG + "attendances.", PKG + "favorites.", PKG + "lccard."};

    /**
     * Each row is a type key and a class path relative to PKG; the paths also feed the simple-name
     * match at the end of getComponentClass.
     */
    private static final String[][] KEYS = {
            {"container", "MIAContainerResumeComponent"},
            {"std_navbar_styler", "navbar.MIANavbarStyler"},
            {"list_view", "recycler.MIARecyclerViewComponent"},
            {"list_header", "recycler.MIARecyclerViewHeaderComponent"},
            {"list_pull_refresh", "recycler.MIAPullToRefreshComponent"},
            {"list_continuous_load", "recycler.MIALoadMoreComponent"},
            {"form_component", "MIADataSenderTmpl1"},
            {"mia.split_view", "MIASplitView"},
            {"mia.error_decoder", "MIAErrorDecoder"},
            {"data_source", "MIADataSource"},
            {"wrapped_list", "recycler.wrapped.MIAWrappedRecyclerViewComponent"},
            {"list", "MIAList"},
            {"no_data_view", "MIANoDataViewComponent"},
            {"info_view", "MIAInfoViewComponent"},
            {"summary", "MIASummaryComponent"},
            {"stand_alone_header", "MIAStandAloneHeaderComponent"},
            {"loyalty_detail_product", "MIALoyaltyDetailProductComponent"},
            {"code_view", "MIACodeComponent"},
            {"profile_view", "MIAProfileViewComponent"},
            {"search", "MIASearchComponent"},
            {"list_sorter", "MIAListSorter"},
            {"text_button", "MIATextButtonComponent"},
            {"ui_control", "MIAUIControlComponent"},
            {"toolbar", "MIAToolbarComponent"},
            {"pager_indicator", "MIAPagerIndicatorComponent"},
            {"segue_to_instance", "MIASegueToInstanceComponent"},
            {"detail_segue", "MIADetailSegueComponent"},
            {"container_loader", "MIAContainerLoader"},
            {"controller_host", "MIAControllerHost"},
            {"container_events", "MIAContainerEvents"},
            {"page_controller", "MIAPagerComponent"},
            {"http_request", "MIAHttpRequest"},
            {"form_data_sender", "MIAFormDataSender"},
            {"confirm_button", "MIAConfirmButtonComponent"},
            {"accept_rules", "MIAAcceptRulesComponent"},
            {"string_validator", "MIAStringValidatorComponent"},
            {"is_null", "MIAIsNullComponent"},
            {"http_code", "MIAHTTPCodeComponent"},
            {"code_reader", "MIACodeReaderComponent"},
            {"code_scanner", "MIACodeScannerComponent"},
            {"code_creator", "MIACodeCreator"},
            {"map_view", "MIAMapViewComponent"},
            {"simple_map", "MIASimpleMapComponent"},
            {"place_location_view", "MIAPlaceLocationView"},
            {"maps_app", "MIAMapsApp"},
            {"location_services", "MIALocationServices"},
            {"image_gallery", "MIAImageGallery"},
            {"image_view", "MIAImageViewComponent"},
            {"image_loader", "MIAImageLoaderComponent"},
            {"simple_image", "MIASimpleImageComponent"},
            {"camera_picker", "MIACameraPickerComponent"},
            {"image_data", "MIAImageDataComponent"},
            {"web_view", "MIAWebViewComponent"},
            {"web_action_component", "MIAWebActionComponent"},
            {"browser_app", "MIABrowserApp"},
            {"mail_app", "MIAMailApp"},
            {"product_cart", "MIAProductCartComponent"},
            {"lc_card", "lccard.LCCardComponent"},
            {"attendance_events", "attendances.MIAAttendanceEvents"},
            {"attendance_tickets", "attendances.MIAAttendanceTickets"},
            {"attendance_registrar", "attendances.MIAAttendanceRegistrar"},
            {"attendance_ticket_sync", "attendances.MIAAttendanceTicketSync"},
            {"attendance_error", "attendances.MIAAttendanceError"},
            {"favorites", "favorites.MIAFavorites"},
            {"timer", "MIATimerComponent"},
            {"progress_bar", "MIAProgressBarComponent"},
            {"rating_control", "RatingControlComponent"},
            {"brightness", "MIABrightnessComponent"},
            {"haptic_feedback", "MIAHapticFeedbackComponent"},
            {"event_store", "MIAEventStoreComponent"},
            {"event_bus_subscriber", "MIAEventBusSubscriberComponent"},
            {"log", "MIALog"},
            {"if", "MIAIf"},
            {"switch", "MIASwitch"},
            {"dictionary", "MIADictionary"},
            {"dictionary_manager", "MIADictionaryManager"},
            {"context_adapter", "MIAContextAdapterComponent"},
            {"squid", "MIASquidComponent"},
            {"string_manager", "MIAStringManagerComponent"},
            {"string_conversion", "MIAStringConversionComponent"},
            {"json_decoder", "MIAJSONDecoderComponent"},
            {"button", "MIAButtonComponent"},
            {"heading_button", "MIAHeadingButtonComponent"},
            {"action_bar", "MIAActionBarComponent"},
            {"separator", "MIASeparatorView"},
            {"simple_text", "MIASimpleTextComponent"},
    };

    /**
     * Filled once in the constructor and only read afterwards.
     */
    private final ConcurrentHashMap<String, String> keys = new ConcurrentHashMap<>();

    public Component() {
        for (String[] key : KEYS) {
            // Keys are stored as written while lookups lowercase the name, so a key must be
            // lowercase to be found; "List_View" becomes "list_view" and gives
            // com.zentetix.miacore.components.recycler.MIARecyclerViewComponent.
            keys.put(key[0], PKG + key[1]);
        }
    }

    /**
     * @return the class the name stands for, or null when unknown.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends MIABaseComponent> getComponentClass(String name) {
        if (name == null || name.length() == 0) return null;
        String className = keys.get(name.toLowerCase());
        // A known key returns its class, or null, at once; the package search is not tried for it.
        if (className != null) return load(className);
        for (String pkg : PACKAGES) {
            // Class names are case-sensitive, so this step finds a class only when the name's case
            // matches.
            Class<? extends MIABaseComponent> clazz = load(pkg + name);
            if (clazz != null) return clazz;
        }
        // Simple names in another case than the class's.
        for (String[] key : KEYS) {
            // Keeps the part after the last dot: "recycler.MIALoadMoreComponent" gives
            // "MIALoadMoreComponent", so "mialoadmorecomponent" loads the recycler class; only
            // classes listed in KEYS are reached this way.
            String simpleName = key[1].substring(key[1].lastIndexOf('.') + 1);
            if (simpleName.equalsIgnoreCase(name)) return load(PKG + key[1]);
        }
        return null;
    }

    /**
     * @return a new component of the type the name stands for, or null when unknown.
     */
    public MIABaseComponent getComponent(String name) {
        Class<? extends MIABaseComponent> clazz = getComponentClass(name);
        if (clazz == null) return null;
        try {
            // Needs an accessible no-argument constructor; a failure is logged and gives null
            // instead of an exception.
            return clazz.newInstance();
        } catch (Exception e) {
            Logger.onChannel(Channel.DEBUG, "Component: cannot create " + name + ": " + e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends MIABaseComponent> load(String className) {
        try {
            // forName also initializes the class; a failing static initializer or missing
            // dependency is a LinkageError and, like an absent class, yields null.
            Class<?> clazz = Class.forName(className);
            // A class that exists but does not extend MIABaseComponent is treated as unknown.
            if (MIABaseComponent.class.isAssignableFrom(clazz)) return (Class<? extends MIABaseComponent>) clazz;
        } catch (ClassNotFoundException ignored) {
        } catch (LinkageError ignored) {
        }
        return null;
    }
}
