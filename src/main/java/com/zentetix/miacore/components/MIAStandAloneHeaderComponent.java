/*
 * Shows a single header row built from the component args. A one-item data model holds this
 * component's title and unique id plus the args' bindings and styles. MIADataProvider takes that
 * model and supplies the layout and view model. onCreateView creates the view, and onViewCreated
 * binds it, may hide the button and then signals readiness.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.transformers.OptimusPrime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAStandAloneHeaderComponent extends MIABaseComponent
{	
	private JSONObject dataModel;
	private MIADataProvider dataProvider;
	private View view;
	public final static String title = "stand_alone_header";
	public final static String unique_id = "120130";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
	
		dataModel = new JSONObject();
		try {
			dataModel.put("data", new JSONArray());
			dataModel.put("bindings", getComponent().optJSONObject("args").optJSONArray("bindings"));
			dataModel.put("styles", getComponent().optJSONObject("args").optJSONArray("styles"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONObject data = new JSONObject();
		try {
			data.put("uniqueid", unique_id);
			data.put("title", title);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		dataModel.optJSONArray("data").put(data);
			
		dataProvider = new MIADataProvider(getActivity(), dataModel, dataModel.optJSONArray("bindings"), getComponent(), getRules(),true);
		
		try {
			// getItemViewType(0) serves as the layout resource to inflate; any failure here leaves
			// a plain empty View so the fragment still gets a view.
			view = inflater.inflate(dataProvider.getItemViewType(0), container, false);
			View newview = dataProvider.createViewModel(view, getDispatcher(), null);
			if (newview != null)
				view = newview;
		} catch (Exception e) {
			e.printStackTrace();
			view = new View(dataProvider.getContext());
		}
		
		styleComponent(view);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		try {
			dataProvider.bindViewHolder(view, 0);
			dataProvider.bindViewModel(0, view, getDispatcher(), null);
			OptimusPrime.getInstance().transform(dataProvider.getItemViewTemplate(0), view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		boolean hidebutton = false;
		try {
			// A missing "hide_button" gives "", which fails to parse and leaves the button
			// visible; "1" or "1.0" hides it.
			hidebutton = Float.parseFloat(getComponent().optJSONObject("args").optString("hide_button")) == 1;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		if (hidebutton == true) {
			View sep = view.findViewById(R.id.button);
			sep.setVisibility(View.GONE);
			sep = view.findViewById(R.id.sep2);
			sep.setVisibility(View.GONE);
		}
		
		// Readiness is reported only after binding and the optional hiding are done.
		componentIsReady();
	}
	
	@Override
	public boolean hasUI() {
		return true;
	}


	@Override
	public Object onMessageReceived(String taskName, String taskId, Object data) {
		return null;
	}

	@Override
	public void onComponentsReady() {

	}
}
