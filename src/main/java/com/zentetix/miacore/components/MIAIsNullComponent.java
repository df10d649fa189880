/*
 * Holds one value and, on request, reports through a signal whether it counts as null. set_value
 * stores the value, validate fires isNull or notNull for the stored value, and set_validate does
 * both in that order; onMessageReceived ignores messages.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Signals({@Signal({"not_null","notNull"}),@Signal({"is_null","isNull"})})
@Receptors({@Receptor({"set_validate","onSetValidate"}),@Receptor({"set_value","onSetValue"}),@Receptor({"validate","onValidate"})})
public class MIAIsNullComponent extends MIABaseComponent {

	//Property
	private Object value = null;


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

	private void onSetValidate(Object data){
		onSetValue(data);
		// The value must be stored first because onValidate ignores its argument and reads the
		// field.
		onValidate(data);
	}

	private void onSetValue(Object data){
		value = data;
	}

	private void onValidate(Object data){
		// A value counts as null when it is null or its text is "null" in any case, so the string
		// "NULL" and JSONObject.NULL both fire isNull. The stored value goes with the signal.
		fireSignal((value == null || value.toString().equalsIgnoreCase("null"))?"isNull":"notNull",value);
	}


}
