/*
 * Shows a rules-acceptance checkbox with a description label and a button that opens a terms
 * dialog for the URL in the activity intent's "terms_url" extra. Once the components are ready, it
 * asks its target for data. A "dataChanged" reply is bound into the view, and then the dialog and
 * listeners are rebuilt. Each change to the checkbox is broadcast as an "onCheckboxSelected"
 * message carrying "true" or "false", whether the change comes from tapping the box, tapping the
 * label or accepting in the dialog.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.MIATermsAndConditionsDialog;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

public class MIAAcceptRulesComponent extends MIABaseComponent {
    private View view;
    private Button loyaltyDisclaimerButton;

    private MIATermsAndConditionsDialog miaWebViewDialog = null;
    private CheckBox accept_rule;
    private TextView rules_desc_lbl;
    private String url = "";

    public MIAAcceptRulesComponent() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.miadisclaimerview, container, false);
        rules_desc_lbl = view.findViewById(R.id.rules_desc_lbl);
        // This must be read before updateView, which hands the URL to the terms dialog it creates.
        url = getActivity().getIntent().getExtras().getString("terms_url");
        updateView();
        styleComponent(view);
        // This must come after updateView, because that is where loyaltyDisclaimerButton is looked
        // up; before that call the field is still null.
        loyaltyDisclaimerButton.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin), 0, getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin), 0);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String senderUid, String senderName, Object message) {
        MessageModel messageObject = new MessageModel();
        // Any message that is not a MessageModel is replaced by a default-constructed MessageModel
        // before its trigger is read.
        if (message instanceof MessageModel) {
            messageObject = (MessageModel) message;
        }

        if (messageObject.getTrigger_event().equalsIgnoreCase("dataChanged")) {
            JSONObject component = (JSONObject) messageObject.getMessage();
            Boolean isInternal = Boolean.valueOf(messageObject.getExtra_info().toString());
            // Binds the received component's "bindings" array onto the inflated view at position
            // 0; the label text left afterwards is then localized in place.
            MIADataProvider mia_data_provider = new MIADataProvider(getActivity(), component, component.optJSONArray("bindings"), getComponent(), null, false);
            mia_data_provider.bindViewHolder(view, 0);
            rules_desc_lbl.setText(StringUtils.localizeRaw(getContext(),rules_desc_lbl.getText().toString()));
            try {
                // After binding, the button title is set back to the loyalty disclaimer string on
                // the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button btn = view.findViewById(R.id.guide_line_bt);
                        btn.setText(getActivity().getString(R.string.loyalty_disclaimer_button_title));
                    }
                });
            } catch ( Exception ex) {
                ex.printStackTrace();
            }
            // Rebuilds the dialog and the listeners. Each setOn...Listener call replaces the
            // earlier listener instead of adding to it, so repeated dataChanged messages do not
            // stack callbacks.
            updateView();
        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        // Sent once every component is ready, asking the target uid for data with a
        // "dataRequested" trigger; the answer is handled as "dataChanged" in onMessageReceived.
        MessageModel messageModel = new MessageModel(null, Boolean.toString(false), "dataRequested");
        getDispatcher().dispatchMessage(onTargetUidRequested(), messageModel);
    }

    private void updateView() {
        loyaltyDisclaimerButton = view.findViewById(R.id.guide_line_bt);
        accept_rule = view.findViewById(R.id.accept_rule);
        rules_desc_lbl = view.findViewById(R.id.rules_desc_lbl);
        // A new dialog is created on every call and given the current url.
        miaWebViewDialog = new MIATermsAndConditionsDialog(getContext());
        miaWebViewDialog.setUrl(url);
        miaWebViewDialog.setOnStateListener(new MIATermsAndConditionsDialog.OnStateListener() {
            @Override
            public void onAccept() {
                // Checking the box fires the checked-change listener below, so accepting in the
                // dialog also broadcasts the value. If the box is already checked, the state does
                // not change and no message is sent.
                accept_rule.setChecked(true);
            }

            @Override
            public void onClose() {

            }
        });

        accept_rule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MessageModel messageObject = new MessageModel();
                messageObject.setTrigger_event("onCheckboxSelected");
                // The state travels as the string "true" or "false" to every component targeting
                // this component's uid.
                messageObject.setExtra_info(Boolean.toString(accept_rule.isChecked()));
                getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), messageObject);
            }
        });

        rules_desc_lbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the description toggles the checkbox, which in turn triggers the
                // broadcast set up above.
                accept_rule.setChecked(!accept_rule.isChecked());
            }
        });

        loyaltyDisclaimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                miaWebViewDialog.show();
            }
        });

    }

    @Override
    public boolean hasUI() {
        return true;
    }
}
