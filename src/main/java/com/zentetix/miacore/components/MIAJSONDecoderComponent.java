/*
 * Parses text as JSON and fires a signal according to the result's shape. The decode receptor
 * first tries a JSON object, then a JSON array, and fires onError with the unchanged input when
 * both fail. It has no view and ignores direct messages.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;
import org.json.JSONObject;

@Signals({@Signal({"s_dictionary","onDictionary"}),@Signal({"s_array","onArray"}),@Signal({"s_error","onError"})})
@Receptors({@Receptor({"r_decode","onDecode"})})
public class MIAJSONDecoderComponent extends MIABaseComponent {

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		componentIsReady();

	}

	@Override
	public void onComponentsReady() {
		super.onComponentsReady();
	}


	@Override
	public Object onMessageReceived(String component_id, String message_id, Object data) {
		return null;
	}
	
	private void onDecode(Object data){
		try{
			// Object parsing is tried first. Text such as "[1,2]" fails here and is decoded as an
			// array below, while "abc" fails both and is passed on with onError. Null input throws
			// on toString in both attempts, so it also ends at onError, with null.
			JSONObject jsonObject = new JSONObject(data.toString());
			fireSignal("onDictionary",jsonObject);
		}catch (Exception e){
			e.printStackTrace();
			try{
				JSONArray jsonArray = new JSONArray(data.toString());
				fireSignal("onArray",jsonArray);
			}catch (Exception ei){
				ei.printStackTrace();
				fireSignal("onError",data);
			}
		}
	}

}
