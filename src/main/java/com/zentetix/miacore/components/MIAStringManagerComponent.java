/*
 * Holds one mutable string, starting from the optional "string" arg. Its receptors let other
 * components read it, read its length, replace it or append to it.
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
	@Receptor({ "r_get_value" , "onGetValue"}),
	@Receptor({ "r_get_length" , "onGetValueLength"}),
	@Receptor({ "r_set_value" , "onSetValue"}),
	@Receptor({ "r_append_string" , "onAppendString"})
})

@Signals({
	@Signal({ "s_value_string" , "onValue" }),
	@Signal({ "s_length" , "onLength" })
})
public class MIAStringManagerComponent extends MIABaseComponent 
{    
	private String string = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        try {
            JSONObject args = getComponent().optJSONObject("args");
            // An absent "string" arg leaves the value null rather than "".
            string = args.optString("string", null);
        }
        catch (Exception e) {
            string = null;
        }
        
        componentIsReady();
    }
    
    @Override
    public void onComponentsReady()
    {    	
    	super.onComponentsReady();
    }
    
	private void onGetValue(Object data)
	{
	    fireSignal("onValue", string);
	}
	
	private void onGetValueLength(Object data)
	{
	    // A null value reports length 0, the same as an empty string.
	    final int length = (string == null) ? 0 : string.length();
	    fireSignal("onLength", length);
	}
	
	private void onSetValue(Object data)
	{
		// A null input clears the value, while any non-String input is ignored.
		if (data == null) {
			string = null;
			return;
		}
		else if (data instanceof String) {
			string = data.toString();
		}
	}
	
	private void onAppendString(Object data)
	{
		if (data != null && data instanceof String) {
			final String theString = data.toString();
			
			if (theString.length() == 0) {
				return;
			}
			// Appending to a null value starts from "", so null plus "ab" gives "ab" with length
			// 2; empty input changes nothing.
			if (string == null) {
				string = "";
			}
			
			string = string.concat(theString);
		}
	}
	
    @Override
    public boolean hasUI()
    {
        return false;
    }
    
	@Override
	public Object onMessageReceived(String taskName, String taskId, Object data)
	{
		return null;
	}
	
}
