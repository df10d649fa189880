/*
 * Opens the host activity's cart panel for a product item, without any UI of its own. Items arrive
 * either through the "r_show_with_data" receptor or through a dispatched MessageModel whose
 * trigger event is "onPressButtonInCell". Both paths go through triggerFromItem, which loads the
 * panel only when it is closed and isValid accepts the item. cartPanel is taken from the
 * NFCBaseActivity host at creation and again when each activity is created, and it is cleared on
 * detach.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NFCBaseActivity;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.mcommerce.CartPanel;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

@Receptors({@Receptor({"r_show_with_data", "onShowWithData"})})
public class MIAProductCartComponent extends MIABaseComponent {

    private JSONArray bindings;

    private JSONArray styles;
    // Read once in initComponent; the setting is true only when "app_std_cart_integration_enable"
    // equals "YES" in any letter case.
    private boolean hasCartIntegration;

    private String currency_symbol;

    private String currency_code;


    private CartPanel cartPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the parsed args across configuration changes; cartPanel is
        // taken again from each new host activity.
        setRetainInstance(true);

        // initComponent casts getActivity() to NFCBaseActivity, so a host of any other type throws
        // a ClassCastException here.
        initComponent();

        // Post-creation
        componentIsReady();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained fragment outlives its activity, so the panel is fetched again from each new
        // host.
        cartPanel = ((NFCBaseActivity) getActivity()).getCartPanel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the retained fragment does not keep the old activity's panel; while it is
        // null, triggerFromItem does nothing.
        cartPanel = null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String aSenderId, String aMessageName, Object aMessageData) {

        MessageModel messageModel = new MessageModel();
        if (aMessageData instanceof MessageModel) {
            messageModel = (MessageModel) aMessageData;
        }


        if (messageModel.getTrigger_event().equalsIgnoreCase("onPressButtonInCell")) {
            if (messageModel.getMessage() != null && messageModel.getMessage() instanceof JSONObject) {
                JSONObject item = (JSONObject) messageModel.getMessage();
                triggerFromItem(item);

            }
        }


        return null;
    }


    private void triggerFromItem(JSONObject item){
        // A tap that arrives while the panel is already open is ignored.
        if (cartPanel != null && cartPanel.isClosed()) {

            if (isValid(item)) {
                cartPanel.load(getComponent(), getRules(), item, true);

            }

        }
    }

    private void initComponent() {

        try {

            // If "args" is missing, optJSONObject returns null and the chained call throws; the
            // catch leaves the field null.
            styles = getComponent().optJSONObject("args").optJSONArray("styles");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            bindings = getComponent().optJSONObject("args").optJSONArray("bindings");
        } catch (Exception e) {
            e.printStackTrace();
        }
        currency_code = Utils.getCurrencyCode(getContext());
        currency_symbol = Utils.getCurrencySymbol(getContext());
        hasCartIntegration = IPConstants.getKeySafely("app_std_cart_integration_enable").equalsIgnoreCase("YES");

        cartPanel = ((NFCBaseActivity) getActivity()).getCartPanel();


    }


    // Accepts an item only when cart integration is on, it is buyable and it has a price in its
    // selected currency. is_buyable is read from "settings" first and from the top level as a
    // fallback. optString gives "" for a missing key, so the null checks never fail. For example,
    // {"settings":{"is_buyable":"1","selected_currency":"EUR"},"prices":{"EUR":9.9}} passes, but
    // the same item without "EUR" in prices does not.
    private boolean isValid(JSONObject object) {
        boolean isBuyable = false;
        boolean hasPrice = false;


        if (object != null && object.optJSONObject("settings") != null && object.optJSONObject("settings").optString("is_buyable") != null && object.optJSONObject("settings").optString("is_buyable").equalsIgnoreCase("1")) {
            isBuyable = true;
        } else if (object != null && object.optString("is_buyable") != null && object.optString("is_buyable").equalsIgnoreCase("1")) {
            isBuyable = true;
        }


        if (object != null && object.optJSONObject("settings") != null && object.optJSONObject("settings").optString("selected_currency") != null && object.optJSONObject("prices") != null && object.optJSONObject("prices").has(object.optJSONObject("settings").optString("selected_currency"))) {
            hasPrice = true;
        }


        if (hasCartIntegration && isBuyable && hasPrice) {
            return true;
        } else {
            return false;
        }
    }


    private void onShowWithData(Object object) {

        // Anything other than a JSONObject is ignored.
        if (object != null && object instanceof JSONObject) {

            triggerFromItem((JSONObject) object);
        }

    }


    @Override
    public boolean hasUI() {
        return false;
    }
}
