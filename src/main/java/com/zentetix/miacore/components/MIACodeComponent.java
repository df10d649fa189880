/*
 * Shows a QR code, an identifier and a loyalty status label read from the container's data
 * context. Once components are ready, it sends a dataRequested message to its target. In the
 * dataChanged reply, the first data record is merged with the activity's intent extras and the
 * payload is bound onto the view. The labels and the QR bitmap are then set on the UI thread.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGEncoder;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIACodeComponent extends MIABaseComponent {

    private View view;
    private String vcode;
    private String uniqueid = "";
    private int status = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.miaimagecodeview, container, false);

        JSONObject datacontext = this.getMiaBaseContainer().getContextManager().get();
        vcode = datacontext.optString("vcode");
        uniqueid = datacontext.optString("uniqueid");
        // The status is parsed as a float and truncated, so "2.0" and "2.7" both give 2; a missing
        // status gives 0.
        status = (int) Float.parseFloat(datacontext.optString("status", "0"));

        this.styleComponent(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.componentIsReady();
    }

    @Override
    public Object onMessageReceived(String trigger_event, String uiid, Object message) {

        MessageModel messageModel = new MessageModel();
        // Any message of another type is replaced by an empty MessageModel.
        if(message instanceof MessageModel)
            messageModel = (MessageModel) message;
        if(messageModel.getTrigger_event().equalsIgnoreCase("dataChanged")) {

            JSONObject dp = (JSONObject) messageModel.getMessage();

            // merge the intent extras into the first data record
            JSONArray dataEntry = new JSONArray();
            try {
                JSONObject bundle_json = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(this.getActivity().getIntent()));

                JSONObject old_data = dp.optJSONArray("data").optJSONObject(0);
                Iterator<String> old_data_keys = old_data.keys();
                while (old_data_keys.hasNext()){
                    String key = old_data_keys.next();
                    // Record values overwrite extras with the same key: extras {a:1, b:2} and
                    // record {b:3} give {a:1, b:3}.
                    bundle_json.put(key, old_data.opt(key));
                }

                dataEntry.put(bundle_json);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Starts at 1 because record 0 was replaced by the merged entry above.
            for (int i = 1; i < dp.optJSONArray("data").length(); i++){
                dataEntry.put(dp.optJSONArray("data").optJSONObject(i));
            }


            try {
                dp.put("data", dataEntry);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Binds the rewritten payload onto this view at position 0.
            new MIADataProvider(getActivity(), dp, dp.optJSONArray("bindings"), this.getComponent(), this.getRules(), false).bindViewHolder(view, 0);

            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The QR code and labels use vcode, uniqueid and status as read in
                        // onCreateView, not values from the new payload.
                        ImageView code = view.findViewById(R.id.code);
                        TextView uniqueid_lbl = view.findViewById(R.id.code_value_lbl);
                        TextView status_lbl = view.findViewById(R.id.status_key_lbl);
                        uniqueid_lbl.setText(uniqueid);
                        status_lbl.setText(Utils.getLoyaltyLabelByStatus(getContext(), status));

                        // Encodes vcode as text into a 360-pixel QR bitmap. Encoding errors are
                        // printed and leave the image unchanged.
                        QRGEncoder qrgEncoder = new QRGEncoder(vcode, null, "TEXT_TYPE", 360);
                        try {
                            // Getting QR-Code as Bitmap
                            Bitmap bitmap = qrgEncoder.getBitmap();

                            // Setting Bitmap to ImageView
                            code.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onComponentsReady() {

        // Starts the data exchange; the reply arrives through onMessageReceived as dataChanged.
        MessageModel message = new MessageModel(null, Boolean.toString(false), "dataRequested");
        this.getDispatcher().dispatchMessage(this.onTargetUidRequested(), message);
    }

    @Override
    public boolean hasUI() {
        return true;
    }
}
