/*
 * Maps an error payload to a message string taken from args.decoding_map. That map holds domain
 * objects, each mapping error codes to text. The first code that matches the payload's code,
 * ignoring case, has its text fired on "onDidDecode"; without a match, the "default" entry of the
 * "mia.errordomain.http_request" domain is fired instead.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.Iterator;

import org.json.JSONObject;

@Receptors({
        @Receptor({ "error.decode", "onDecode"})
})
@Signals({
        @Signal({ "error.did_decode", "onDidDecode" })
})
public class MIAErrorDecoder extends MIABaseComponent {

    private JSONObject decoding_map;

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        setRetainInstance(true);

        try {
            decoding_map = getComponent().optJSONObject("args").optJSONObject("decoding_map");
            if ( decoding_map == null )
                decoding_map = new JSONObject();
        } catch ( Exception e ) {
            decoding_map = new JSONObject();
        }

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void onDecode(Object data) {
        if ( data != null && data instanceof JSONObject ) {
            JSONObject error_raw = (JSONObject) data;

            // A positive numeric error.code beats a non-empty top-level code, which beats
            // "default". For example, {"code":"E1","error":{"code":404}} decodes as "404".
            String errCode = "default";

            if ( error_raw.optString("code") != null && error_raw.optString("code").length() > 0 )
                errCode = error_raw.optString("code");

            if ( error_raw.optJSONObject("error") != null && error_raw.optJSONObject("error").optInt("code") > 0 )
                errCode = String.valueOf(error_raw.optJSONObject("error").optInt("code"));

            // Turns a float-formatted code such as "500.0" into "500" so it can match a map key.
            if ( errCode.endsWith(".0") )
                errCode = "" + (int) Float.parseFloat(errCode);

            // Domains are searched in iterator order and the first match wins, so a code present
            // in two domains resolves to whichever is met first.
            for ( Iterator<String> iterator = decoding_map.keys(); iterator.hasNext(); ) {
                String domain_key = iterator.next();
                JSONObject domain = decoding_map.optJSONObject(domain_key);

                if ( domain != null ) {
                    for ( Iterator<String> iterator1 = domain.keys(); iterator1.hasNext(); ) {

                        String key = iterator1.next();
                        String value = domain.optString(key, "");

                        if ( errCode.equalsIgnoreCase(key) ) {
                            fireSignal("onDidDecode", value);
                            return;
                        }

                    }
                }

            }

            // If that domain is missing, the call throws and is caught, so nothing fires. If only
            // its "default" entry is missing, optString fires an empty string.
            try {
                fireSignal("onDidDecode", decoding_map.optJSONObject("mia.errordomain.http_request").optString("default"));
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object onMessageReceived(String src, String message, Object data) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

}
