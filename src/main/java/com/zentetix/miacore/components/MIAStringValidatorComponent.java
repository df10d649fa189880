/*
 * Stores a value and a comparison string and emits signals that describe the value. They report
 * whether it is a String, whether it is null, whether it equals the comparison string, and its
 * text form. The comparison string comes from the "comparison_string" arg and
 * "set_comparisonString" can change it. The set receptors store a value, and the check, validate,
 * toString and compareString receptors test it.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors({
        @Receptor({"string_validator.compareString", "compareString"}),
        @Receptor({"string_validator.toString", "toString"}),
        @Receptor({"string_validator.validate", "validate"}),
        @Receptor({"string_validator.set_value", "setValue"}),
        @Receptor({"string_validator.check", "check"}),
        @Receptor({"string_validator.set_and_check", "setAndCheck"}),
        @Receptor({"string_validator.set_and_validate", "setAndValidate"}),
        @Receptor({"string_validator.set_comparisonString", "setComparisonString"})
})

@Signals({
        @Signal({"string_validator.is_string", "onString"}),
        @Signal({"string_validator.not_string", "onNotString"}),
        @Signal({"string_validator.not_null", "onNotNull"}),
        @Signal({"string_validator.is_null", "onNull"}),
        @Signal({"string_validator.are_equals", "onEquals"}),
        @Signal({"string_validator.not_equals", "onNotEquals"}),
        @Signal({"string_validator.convertedString", "onConvertedString"}),
})

public class MIAStringValidatorComponent extends MIABaseComponent {

    private String comparison_string = "";
    // Holds the value under test. setValue stores its text form, while setAndCheck and
    // setAndValidate store the input object as is.
    private Object to_compare_string = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            JSONObject args = getComponent().optJSONObject("args");
            comparison_string = args.optString("comparison_string");
        } catch (Exception e) {
            comparison_string = "";
        }

        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    // The incoming value replaces the stored one before comparing, so each call tests its own
    // input.
    private void compareString(Object data) {
        setValue(data);
        Boolean equal = null;

        // Two nulls count as equal and one null alone counts as different; otherwise the texts are
        // compared with case, so "abc" against "ABC" fires onNotEquals.
        if (comparison_string == null || to_compare_string == null)
            equal = comparison_string == null && to_compare_string == null;
        else
            equal = comparison_string.equals(to_compare_string.toString());


        equal = (equal == null) ? false : equal;

        fireSignal((equal == false) ? "onNotEquals" : "onEquals", to_compare_string);
    }

    // Fires nothing when the stored value is null or not a String; after setValue it is always a
    // String or null.
    private void toString(Object data) {

        if (to_compare_string != null && to_compare_string instanceof String) {
            fireSignal("onConvertedString", to_compare_string);
        }
    }

    private void validate(Object data) {

        if(to_compare_string != null && to_compare_string instanceof String)
            fireSignal("onString", to_compare_string);
        else
            fireSignal("onNotString", to_compare_string);


    }

    private void setValue(Object data) {
        to_compare_string = (data != null) ? data.toString() : null;
    }

    private void check(Object data) {
        if (to_compare_string == null) {
            fireSignal("onNull", to_compare_string);
        } else {
            fireSignal("onNotNull", to_compare_string);
        }
    }

    private void setAndCheck(Object v) {
        to_compare_string = v;
        check(v);
    }

    // The raw object is kept, so a number such as 5 fires onNotString here, whereas setValue would
    // have stored the text "5".
    private void setAndValidate(Object v) {
        to_compare_string = v;
        validate(v);
    }

    private void setComparisonString(Object data) {
        comparison_string = (data != null) ? data.toString() : null;

    }

    @Override
    public boolean hasUI() {
        return false;
    }


    @Override
    public Object onMessageReceived(String taskName, String taskId, Object data) {
        return null;
    }

}
