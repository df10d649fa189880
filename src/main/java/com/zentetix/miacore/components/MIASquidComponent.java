/*
 * Resolves $mia expressions for the component graph without any UI. A "mutate_data" input may be a
 * string, an array of strings or a nested object. Each text goes to MIASquid.getContext when it
 * contains ".context" and to MIASquid.get otherwise, and the result goes out on the signal for the
 * input's type. The context map comes from the component args, then from the container's context
 * manager, and "set_context" can replace it later.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
	@Receptor({ "mutate_data","mutateData"}),
	@Receptor({ "set_context","setContext"})
})

@Signals({
	@Signal({ "value_dict" , "onDictionaryValue" }), 
	@Signal({ "value_string" , "onStringValue" }),
	@Signal({ "value_array" , "onArrayValue" }),
	@Signal({ "error" , "onError" })
})

public class MIASquidComponent  extends MIABaseComponent 
{
	private JSONObject context = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		context = new JSONObject();
		
		try {
			JSONObject args = getComponent().optJSONObject("args");
			// A missing args object falls to the catch and starts from an empty object, while args
			// without a "context" entry leave context null.
			context = args.optJSONObject("context");
		}
		catch (Exception e) {
			context = new JSONObject();
		}
		
		try {
			// Read after the args value, so the container's context replaces it whenever this call
			// completes; the args value survives only if it throws.
			context = getMiaBaseContainer().getContextManager().get();
		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		setRetainInstance(true);		
        componentIsReady();    
	}
	
	
	@Override
	public void onComponentsReady()
	{
		super.onComponentsReady();
	}

	private void mutateData(Object data)
	{
		if (data == null)
			return;
		
		if (data instanceof String)
		{	
			String str = (String)data;
			String ret = null;
			
			if (str.contains(".context"))
			{
				HashMap<String, Object> hm = JSONUtils.JSONObjectToHashMap(context);
				ret = MIASquid.getContext(hm, str);
			}
			else
			{
				ret = MIASquid.get(getActivity(), str);
			}
			

			// Fires only when the value changed (ignoring case), so unresolved expressions produce
			// no signal. An absent context key comes back as the text "null" and is unresolved too.
			if (ret != null && !str.equalsIgnoreCase(ret) && !ret.equals("null"))
				fireSignal("onStringValue", ret);
			
		}
		
		else if (data instanceof JSONArray)
		{
			JSONArray arr = (JSONArray)data;
			JSONArray newarr = new JSONArray();
			
			for (int i=0; i<arr.length(); i++)
			{
				String str = arr.optString(i); 
				
				if (str != null)
				{
					String ret = null;
					
					if (str.contains(".context"))
					{
						HashMap<String, Object> hm = JSONUtils.JSONObjectToHashMap(context);
						ret = MIASquid.getContext(hm, str);
					}
					else
					{
						ret = MIASquid.get(getActivity(), str);
					}
					
					// Unlike the single-string case, unresolved elements are kept as their
					// original text instead of being dropped.
					if (ret != null)
						newarr.put(ret.equals("null") ? str : ret);
				}
			}
			
			if (newarr.length() > 0)
				fireSignal("onArrayValue", newarr);	

		}
		
		else if (data instanceof JSONObject)
		{
			JSONObject newObj = getResolvedJSONObject((JSONObject)data);	
			if (newObj.length() > 0)
				fireSignal("onDictionaryValue", newObj);
		}
		
	}
	
	
	private JSONObject getResolvedJSONObject(JSONObject json) 
	{
		JSONObject newObj = new JSONObject();
		Iterator<String> keys = json.keys();
		
		while (keys.hasNext())
		{
			String key = keys.next();
			Object o = json.opt(key);
	
			if (o != null)
			{
				// Nested objects are resolved recursively and always kept, even when they end up
				// empty.
				if (o instanceof JSONObject)
				{
					JSONObject jo = getResolvedJSONObject((JSONObject) o);
					
					try {
						newObj.put(key, jo);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					
					continue;					
				}
				
				// Any other value, arrays and numbers included, is resolved as its toString text,
				// so the output holds strings in place of the original types.
				String str = o.toString();
				String ret = null;
				
				if (str.contains(".context"))
				{
					HashMap<String, Object> hm = JSONUtils.JSONObjectToHashMap(context);
					ret = MIASquid.getContext(hm, str);
				}
				else
				{
					ret = MIASquid.get(getActivity(), str);
				}
				
				if (ret != null)
				{
					try {
						newObj.put(key, ret.equals("null") ? str : ret);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
			
			}
		}
		
		return newObj;
	}
	
	
	private void setContext(Object data)
	{
		// Anything other than a JSONObject is ignored and the current context stays.
		if (data != null && data instanceof JSONObject)
		{
			context = (JSONObject)data;
		}
	}
	
	@Override
	public boolean hasUI()
	{
		return false;
	}
	

	@Override
	public Object onMessageReceived(String uid, String name, Object data)
	{
		return null;
	}

}
