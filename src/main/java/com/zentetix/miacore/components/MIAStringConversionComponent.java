/*
 * Converts each incoming value to text by the "conversion_type" arg and emits the result on
 * "onValue".
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.Md5Encoder;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors(
	@Receptor({ "convert" , "convertString"})
)

@Signals({
	@Signal({ "value" , "onValue" })
})
public class MIAStringConversionComponent extends MIABaseComponent { 

    private String conversion_type = "";
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        try {
            JSONObject args = getComponent().optJSONObject("args");
            conversion_type = args.optString("conversion_type");
        }
        catch (Exception e)  {
            e.printStackTrace();
        }

        componentIsReady();
    }

  
    private void convertString(Object data)
    {
        String res = data.toString();
        // The type is matched ignoring case: "md5" hashes the text with Md5Encoder and
        // "capitalized" turns "hello" into "Hello". Any other type, an empty one included, passes
        // the text unchanged.
        switch (conversion_type.toLowerCase()) {
            case "md5":
                res = Md5Encoder.encode(data.toString());
                break;
            case "capitalized":
                // The empty check keeps substring(0, 1) from throwing on "".
                if (!res.isEmpty())
                    res = data.toString().substring(0, 1).toUpperCase()+ data.toString().substring(1);
                break;
        }

        // A signal fires for every input, converted or not.
        fireSignal("onValue", res);
    }

    @Override
    public boolean hasUI()
    {
        return false;
    }

	@Override
	public void onComponentsReady() {

	}

	@Override
	public Object onMessageReceived(String taskName, String taskId, Object data) {
		return null;
	}
}
