/*
 * Builds a vertical form of input rows from component args, one Field per spec, kept in display
 * order. Each edit or toggle change recomputes two flags, whether every required field is filled
 * and whether every field is valid, and pushes them to the registered UpdateListeners. Messages
 * register listeners, show a dialog naming the failing fields, or collect the values keyed by name
 * under this component's uid. The fields list is rebuilt on every onCreateView, and all queries
 * read the live views.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.transformers.OptimusPrime;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Cell;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.UXUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The form ("form_component"): args.fields [{name, type text|email|number|phone|password|toggle,
 * title, placeholder, value, required, regex, template}] shown one per row in their FormTmpl*
 * cell (FormTmplTextField, FormTmplToggle for toggles). Each change tells the listeners given by
 * onUpdateListenerGiven whether the required fields are filled and all fields valid; showDialog
 * tells the user which; getFormData answers {uid: {name: value}}.
 */
public class MIADataSenderTmpl1 extends MIABaseComponent {

    public interface UpdateListener {
        void onUpdated(HashMap<String, Boolean> status);
    }

    private final ArrayList<UpdateListener> listeners = new ArrayList<>();
    private final ArrayList<Field> fields = new ArrayList<>();

    private static class Field {
        JSONObject spec;
        View view;

        String value() {
            // A toggle's value is always "1" or "0", never empty; text is trimmed, so "  " counts
            // as empty.
            if (view instanceof CompoundButton) return ((CompoundButton) view).isChecked() ? "1" : "0";
            return view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        }

        boolean required() {
            String required = spec.optString("required");
            // Only "1", "true" or "yes" (the last two ignoring case) mark a field as required; any
            // other text, or no key, means optional.
            return required.equals("1") || required.equalsIgnoreCase("true") || required.equalsIgnoreCase("yes");
        }

        boolean filled() {
            // A toggle is filled only when checked, so a required toggle must be switched on.
            return view instanceof CompoundButton ? ((CompoundButton) view).isChecked() : value().length() > 0;
        }

        boolean valid() {
            String value = value();
            // An empty optional field is valid. An empty required one fails here without checking
            // type or regex.
            if (value.length() == 0) return !required();
            String type = spec.optString("type");
            if (type.equalsIgnoreCase("email") && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) return false;
            // Accepts an optional minus and an optional fraction after a dot or comma: "-3,5" and
            // "42" pass, while "1." and "+4" fail.
            if (type.equalsIgnoreCase("number") && !value.matches("-?\\d+([.,]\\d+)?")) return false;
            if (type.equalsIgnoreCase("phone") && !Patterns.PHONE.matcher(value).matches()) return false;
            String regex = spec.optString("regex");
            // The regex must match the whole value, because String.matches is used. An unchecked
            // required toggle has value "0", so it can pass here and fail only the filled check.
            return regex.length() == 0 || value.matches(regex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout form = new LinearLayout(getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setTag("rootView");
        // Cleared so that a recreated view does not keep Fields that point at the old views.
        fields.clear();
        JSONObject args = getComponent().optJSONObject("args");
        JSONArray specs = args != null ? args.optJSONArray("fields") : null;
        for (int i = 0; specs != null && i < specs.length(); i++) {
            JSONObject spec = specs.optJSONObject(i);
            if (spec != null) form.addView(buildRow(inflater, form, spec));
        }
        styleComponent(form);
        return form;
    }

    private View buildRow(LayoutInflater inflater, ViewGroup parent, JSONObject spec) {
        boolean toggle = spec.optString("type").equalsIgnoreCase("toggle");
        // spec.template overrides the default cell, which is FormTmplToggle for toggles and
        // FormTmplTextField for everything else.
        String template = spec.optString("template", toggle ? "FormTmplToggle" : "FormTmplTextField");
        View row = inflater.inflate(Factory.of(Cell.class).getResource(template.toLowerCase()), parent, false);
        Field field = new Field();
        field.spec = spec;
        String title = StringUtils.localizeRaw(getContext(), MIASquid.isSquid(spec.optString("title")) ? MIASquid.get(getContext(), spec.optString("title")) : spec.optString("title"));
        View label = row.findViewById(R.id.label);
        // Required fields get " *" after their title.
        if (label instanceof TextView) ((TextView) label).setText(title + (field.required() ? " *" : ""));
        field.view = row.findViewById(toggle ? R.id.toggle : R.id.edit_text);
        if (field.view instanceof CompoundButton) {
            ((CompoundButton) field.view).setChecked(spec.optString("value").equals("1"));
            ((CompoundButton) field.view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    notifyListeners();
                }
            });
        } else if (field.view instanceof EditText) {
            EditText edit = (EditText) field.view;
            String value = spec.optString("value");
            if (MIASquid.isSquid(value)) value = MIASquid.getContext(getMiaBaseContainer(), value);
            // The value is prefilled only when it resolves to real text: a literal "null" or an
            // unresolved squid leaves the field empty.
            if (value != null && !value.equals("null") && !MIASquid.isSquid(value)) edit.setText(value);
            edit.setHint(StringUtils.localizeRaw(getContext(), spec.optString("placeholder")));
            String type = spec.optString("type");
            if (type.equalsIgnoreCase("email")) edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            else if (type.equalsIgnoreCase("number")) edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            else if (type.equalsIgnoreCase("phone")) edit.setInputType(InputType.TYPE_CLASS_PHONE);
            else if (type.equalsIgnoreCase("password")) edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The watcher is added after the prefilled text is set, so prefilling does not notify
            // listeners. The checked-change listener on toggles is set after setChecked for the
            // same reason.
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    notifyListeners();
                }
            });
            registerMIAInputListenerForView(edit);
        }
        // Fields are added in spec order, which is the order failingFields lists names and
        // getFormData writes values.
        fields.add(field);
        OptimusPrime.getInstance().transform(template, row);
        return row;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after super.onViewCreated, once the form rows exist.
        componentIsReady();
    }

    private HashMap<String, Boolean> status() {
        boolean required = true, all = true;
        for (Field field : fields) {
            // Example: a required empty email field plus an optional number field holding "abc"
            // give areRequiredFieldsValid false and areAllFieldsValid false.
            if (field.required() && !field.filled()) required = false;
            if (!field.valid()) all = false;
        }
        HashMap<String, Boolean> status = new HashMap<>();
        status.put("areRequiredFieldsValid", required);
        status.put("areAllFieldsValid", all);
        return status;
    }

    private void notifyListeners() {
        HashMap<String, Boolean> status = status();
        // Iterates over a copy, so a listener added during a callback does not disturb the loop.
        for (UpdateListener listener : new ArrayList<>(listeners)) listener.onUpdated(status);
    }

    /** The names of the fields that fail: the empty required ones, or else the invalid ones. */
    private String failingFields(boolean requiredOnly) {
        StringBuilder names = new StringBuilder();
        for (Field field : fields) {
            boolean fails = requiredOnly ? field.required() && !field.filled() : !field.valid();
            if (!fails) continue;
            if (names.length() > 0) names.append(", ");
            // Uses the localized title, or the name when there is no title. Names are joined with
            // ", ", for example "Email, Age".
            names.append(StringUtils.localizeRaw(getContext(), field.spec.optString("title", field.spec.optString("name"))));
        }
        return names.toString();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object data) {
        if (!(data instanceof MessageModel)) return null;
        MessageModel message = (MessageModel) data;
        String event = message.getTrigger_event();
        if ("onUpdateListenerGiven".equalsIgnoreCase(event) && message.getExtra_info() instanceof UpdateListener) {
            UpdateListener listener = (UpdateListener) message.getExtra_info();
            listeners.add(listener);
            // A new listener gets the current status at once, without waiting for the first edit.
            listener.onUpdated(status());
        } else if ("showDialog".equalsIgnoreCase(event)) {
            // Only the exact extra "forRequiredFields" lists empty required fields; any other
            // extra lists invalid fields.
            boolean requiredOnly = "forRequiredFields".equals(message.getExtra_info());
            JSONObject args = getComponent().optJSONObject("args");
            String text = args == null ? "" : args.optString(requiredOnly ? "required_fields_message" : "invalid_fields_message");
            // Custom args messages take precedence; the built-in strings are used only when the
            // message is missing or empty.
            if (text.length() == 0) text = getString(requiredOnly ? R.string.blank_field_error : R.string.invalid_form_data);
            UXUtils.showOkDialog(getActivity(), StringUtils.localizeRaw(getContext(), text), failingFields(requiredOnly), null);
        } else if ("getFormData".equalsIgnoreCase(event)) {
            JSONObject values = new JSONObject();
            try {
                // Toggles are written as "1" or "0". If two fields share a name, the later one
                // overwrites the earlier. Any failure here makes the method return null.
                for (Field field : fields) values.put(field.spec.optString("name"), field.value());
                return new JSONObject().put(onUidRequested(), values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public boolean hasUI() {
        return true;
    }
}
