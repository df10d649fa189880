/*
 * Shows one row of bound data as a single templated view inside a vertical container. Once
 * components are ready it asks its target for data with a dataRequested message. A dataChanged
 * reply, or an apply_data receptor call with a JSON object, replaces the data array in dataModel,
 * and updateView then rebuilds the container's only child from the first binding's template and
 * binds row 0 to it. updateView depends on dataModel, dataProvider and the container, all of which
 * onCreateView sets up.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.transformers.OptimusPrime;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Cell;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation pairs the receptor name info_view.apply_data with the private method applyData.
 */
@Receptors(@Receptor({"info_view.apply_data","applyData"}))
public class MIAInfoViewComponent extends MIABaseComponent {

	//Properties
	private LinearLayout container;
	private MIADataProvider dataProvider;
	private LayoutInflater layoutInflater;
	// Holds {data: [rows], bindings, styles}; bindings and styles come from the component's args,
	// and the provider reads rows from data.
	private JSONObject dataModel;

	@Override
	public void onComponentsReady() {
		// Only the trigger event is set; the reply arrives later through onMessageReceived.
		// MIAList, for example, answers dataRequested by sending dataChanged to the components
		// targeting it.
		MessageModel mm = new MessageModel(null, null, "dataRequested");
		getDispatcher().dispatchMessage(onTargetUidRequested(), mm);
	}

	@Override
	public boolean hasUI() {
		return true;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		layoutInflater = inflater;
		this.container = new LinearLayout(getContext());
		this.container.setOrientation(LinearLayout.VERTICAL);

		this.container.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		dataModel = new JSONObject();
		try {
			dataModel.put("data",new JSONArray());
			dataModel.put("bindings", getComponent().optJSONObject("args").optJSONArray("bindings"));
			dataModel.put("styles", getComponent().optJSONObject("args").optJSONArray("styles"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Seeds one empty row so that index 0 exists before any data arrives, since updateView
		// always binds row 0.
		dataModel.optJSONArray("data").put(new JSONObject());
		dataProvider = new MIADataProvider(getActivity(), dataModel, dataModel.optJSONArray("bindings"), getComponent(), getRules(),false);



		return (this.container == null) ? new View(getContext()) : this.container;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		componentIsReady();

	}

	@Override
	public Object onMessageReceived(String component_id, String message_id, Object data) {
		MessageModel mm = new MessageModel();
		if(data instanceof MessageModel){
			mm = (MessageModel)data;
		}
		if(mm.getTrigger_event().equalsIgnoreCase("dataChanged")){
			// A data source's model {data:[rows], next} gives its rows, so row 0 is the first row.
			Object model = mm.getMessage();
			if(model instanceof JSONObject && ((JSONObject) model).optJSONArray("data") != null){
				model = ((JSONObject) model).optJSONArray("data");
			}
			// A single object is wrapped into a one-row array. Anything that is neither an object
			// nor an array leaves the previous data in place, yet the view is still rebuilt.
			transformData(model);
			updateView();
		}

		return null;
	}


	private void updateView(){
		View view;
		String template = "";
		try {
			// Clearing first keeps the container at exactly one child after each update.
			container.removeAllViews();
			try {
				// With no bindings the exception is caught and the template stays empty, so the
				// lookup below gets an empty name.
				template = dataModel.optJSONArray("bindings").optJSONObject(0).optString("template");
			}catch (Exception e){
				e.printStackTrace();
			}
			// The layout is found through the Cell factory by the lowercased template name, e.g. a
			// template "InfoCard" is looked up as "infocard".
			view = layoutInflater.inflate(Factory.of(Cell.class).getResource(template.toLowerCase()), container, false);
			// createViewModel may return a replacement view; a null result keeps the inflated one.
			View viewModel = dataProvider.createViewModel(view, getDispatcher(), null);
			if(viewModel != null){
				view = viewModel;
			}
		}catch (Exception e){
			e.printStackTrace();
			// If inflation or view-model creation fails, a blank view stands in so that binding,
			// styling and adding still proceed.
			view = new View(dataProvider.getContext());
		}
		// Binding is caught on its own so that a failure here still leaves the view styled and
		// added.
		try{
			dataProvider.bindViewHolder(view,0);
			dataProvider.bindViewModel(0,view,getDispatcher(),null);
			OptimusPrime.getInstance().transform(template,view);
		}catch (Exception e){
			e.printStackTrace();
		}

		styleComponent(view);
		container.addView(view);
	}

	// Example: {"name":"A"} becomes data [{"name":"A"}], so row 0 is that object; an array such as
	// [{"a":1},{"a":2}] replaces data as it is, and row 0 is {"a":1}. Null or other types change
	// nothing.
	private void transformData(Object data){
		if(data != null && data instanceof JSONObject){
			JSONObject jsonModel = (JSONObject)data;
			try {
				JSONArray transformedData = new JSONArray();
				transformedData.put(jsonModel);
				dataModel.put("data",transformedData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(data != null && data instanceof JSONArray) {
			JSONArray transformedData = (JSONArray)data;
			try {
				dataModel.put("data",transformedData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	// Unlike the dataChanged path, only a JSON object is accepted here; an array or null does
	// nothing.
	private void applyData(Object data){

		if(data != null && data instanceof JSONObject){
			transformData(data);
			updateView();
		}
	}


}
