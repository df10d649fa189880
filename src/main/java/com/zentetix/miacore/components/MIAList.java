/*
 * Keeps a JSON array of items and exposes list operations on it through receptors, reporting
 * results and changes through signals. Receptors that change the list fire did_update with
 * JSONUtils.copyJSONArray of the array afterwards. set_index chooses a position that the next
 * replace or erase uses once. Separately, a dataRequested or filterDataWithArgs message makes the
 * list send its items as {data: array} in a dataChanged message to every component targeting its
 * uid, which is the shape MIAInfoViewComponent reads.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Signals({@Signal({"items","onItems"}),@Signal({"exists","onExists"}),@Signal({"not_exists","onNotExists"}),
		  @Signal({"item","onItem"}),@Signal({"did_update","onDidUpdate"}),@Signal({"did_push_item","onDidPushItem"}),
		  @Signal({"did_pop_item","onDidPopItem"}) , @Signal({"did_remove_item","onDidRemoveItem"}) ,@Signal({"item_count","onItemCount"}), @Signal({"enumerated_item","onEnumeratedItem"}), @Signal({"enumerated_index","onEnumeratedIndex"})})

@Receptors({@Receptor({"push","listPush"}),@Receptor({"pop","listPop"}),@Receptor({"item_at","getItemAt"}),@Receptor({"count","getCount"}),
		    @Receptor({"set_index","setIndex"}),@Receptor({"replace","listReplace"}),@Receptor({"erase","listErase"}),
		    @Receptor({"set_items","setItems"}),@Receptor({"enumerate","listEnumerate"}),@Receptor({"check","listCheck"}),
		    @Receptor({"remove","listRemove"}),@Receptor({"ask_items","askItems"}),@Receptor({"clean","listClean"}),
		    @Receptor({"append_items","appendItems"})})

public class MIAList extends MIABaseComponent {

	//Store local JSONArray
	private JSONArray array;
	// Integer.MAX_VALUE means no position is selected; setIndex sets a real index, and listReplace
	// and listErase reset it after use.
	private int index;
	
	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		index = Integer.MAX_VALUE;

		// Initial items come from args.items when it is a JSON array; otherwise the list starts
		// empty.
		if(getComponent().has("args") && getComponent().optJSONObject("args") != null
		   && getComponent().optJSONObject("args").has("items")
		   && getComponent().optJSONObject("args").optJSONArray("items") != null){
			array = getComponent().optJSONObject("args").optJSONArray("items");
		}else{
			array = new JSONArray();
		}

		componentIsReady();
	}

	@Override
	public void onComponentsReady() {
	}

	@Override
	public Object onMessageReceived(String component_id, String message_id, Object data) {
		MessageModel mm = new MessageModel();
		if(data instanceof MessageModel){
			mm = (MessageModel)data;
		}
		String event = mm.getTrigger_event();
		if(event.equalsIgnoreCase("dataRequested")) {
			Object extra = mm.getExtra_info();
			// The wildcard flag is true only when the extra info is a String equal to "TRUE" in
			// any case; a Boolean true yields false.
			getDataAsMiaList((extra != null && extra instanceof String)?((String) extra).equalsIgnoreCase("TRUE"):false);
			return true;
		}else if(event.equalsIgnoreCase("dispatch_segue")){
			// The same message is re-sent to components targeting this uid (a segue).
			getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"),mm);
		}else if(event.equalsIgnoreCase("filterDataWithArgs")){
			Object extra = mm.getExtra_info();
			getDataAsMiaList((extra != null && extra instanceof String)?((String) extra).equalsIgnoreCase("TRUE"):false);
			return true;
		} else if(event.equalsIgnoreCase("setData")){
			// Only a JSONArray replaces the items; other payloads are ignored and no signal fires.
			if(mm.getMessage() != null && mm.getMessage() instanceof JSONArray) {
				array = (JSONArray) mm.getMessage();
			}
		}else if(event.equalsIgnoreCase("getData")){
			// Unlike the signals, getData returns the array field itself.
			if(array != null){
				return array;
			}else{
				return new JSONArray();
			}
		}

		return null;
	}

	private void getDataAsMiaList(boolean isWildCard){
		JSONArray mDataFake = null;
		MessageModel mmIn = new MessageModel();
		mmIn.setTrigger_event("getContext");

		if(array == null) {
			array = new JSONArray();
		}

		JSONObject modelForList = new JSONObject();
		try {
			modelForList.put("data", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MessageModel mmOut = new MessageModel(modelForList,isWildCard,"dataChanged");
		getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"),mmOut);
	}
	
	/**
	 * List Operations - Only Internal
	 * 
	 * push
	 * pop
	 * item_at
	 * count
	 * set_index
	 * replace
	 * erase
	 * set_items
	 * enumerate
	 * 
	 */
	
	private void listPush(Object data){
		// put appends at the end, so push and pop together act as a stack.
		array.put(data);
		fireSignal("onDidPushItem",data);
		fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
	}

	// Example: [a, b, c] pops c and leaves [a, b]. On an empty list did_pop_item still fires, with
	// null, followed by did_update.
	private void listPop(Object data){
		Object item = null;
		if(array != null && array.length() > 0){
			item = array.opt(array.length() -1);
			array = JSONUtils.removeFromJSONArray(array, array.length() - 1);
		}
		fireSignal("onDidPopItem",item);
		fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
	}
	
	// The index is parsed from the data's text, so 2 and "2" both work; null or non-numeric data
	// leaves -1 and nothing fires. With three items, "2" fires the third item and "3" fires
	// nothing.
	private void getItemAt(Object data){
		int idx = -1;
		try{
			if(data != null) {
				idx = Integer.parseInt("" + data.toString());
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		if(idx != -1 && idx < array.length()){
			JSONArray safeArray = JSONUtils.copyJSONArray(array);
			fireSignal("onItem",safeArray.opt(idx));
		}
	}

	private void getCount(Object data){
		int count = 0;
		if(array != null){
			count = array.length();
		}
		fireSignal("onItemCount",count);
	}
	
	private void setIndex(Object data){
		int idx = -1;
		try{
			if(data != null) {
				idx = Integer.parseInt("" + data.toString());
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		// An out-of-range index is ignored and the previous selection stays.
		if(idx != -1 && idx < array.length()){
			index = idx;
		}
	}
	
	private void listReplace(Object data){
		// Requires a prior setIndex and non-null data. The index is checked again against the
		// current length because the list may have shrunk since it was set.
		if(index != Integer.MAX_VALUE && data != null) {
			if(index < array.length()) {
				try {
					array.put(index, data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Resetting makes each replace use up its selection, so a second replace without a
				// new setIndex does nothing.
				index = Integer.MAX_VALUE;
				fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
			}
		}
	}
	
	private void listErase(Object data){
		// data only has to be non-null; which item is erased comes from the selected index alone.
		if(index != Integer.MAX_VALUE && data != null) {
			if(index < array.length()) {
				array = JSONUtils.removeFromJSONArray(array,index);
				index = Integer.MAX_VALUE;
				fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
			}
		}
	}

	private void appendItems(Object data){
		if(array == null) { array = new JSONArray(); }
		if(data != null && data instanceof JSONArray){
			// Only elements that are JSON objects are appended; strings, numbers or nested arrays
			// throw in getJSONObject and are skipped. did_update fires even when nothing was
			// added.
			for (int i = 0 ; i<((JSONArray)data).length() ; i++){
				JSONObject item;
				try {
					item = ((JSONArray)data).getJSONObject(i);
					array.put(item);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
		}
	}
	
	private void setItems(Object data){
		// Clearing first means any input that yields no array ends as an empty list at the null
		// check below.
		array = null;
		if(data == null) { array = new JSONArray(); }
		// A string is tried as array text and then as object text. After a successful array parse
		// the object parse fails and data stays an array; object text fails the first parse and
		// succeeds the second.
		if(data instanceof String){
			try{
				data = new JSONArray(data.toString());
			}catch(Exception e){ e.printStackTrace(); }
			try{
				data = new JSONObject(data.toString());
			}catch(Exception e){ e.printStackTrace(); }
		}

		if(data instanceof JSONArray){
			array = JSONUtils.copyJSONArray((JSONArray) data);
		}
		if(data instanceof JSONObject){
			JSONObject jsonObject = (JSONObject)data;
			// A one-key object supplies the array under that key, e.g. {"items":[1,2]} gives
			// [1,2]. If that value is not an array, or the object has any other number of keys,
			// the list ends empty.
			if(jsonObject.length() == 1){
				try {
					array = jsonObject.optJSONArray(jsonObject.keys().next());
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		if(array == null){  array = new JSONArray(); }

		fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
	}
	
	private void listEnumerate(Object data){
		// Each item fires enumerated_item and then its index, so listeners receive the pairs in
		// list order.
		for (int i=0;i<array.length();i++){
			fireSignal("onEnumeratedItem",array.opt(i));
			fireSignal("onEnumeratedIndex",i);
		}
	}
	
	/**
	 * Optional Operations - Only Internal
	 * 
	 * check
	 * remove
	 * items
	 * clean
	 * 
	 */
	
	private void listCheck(Object data){
		JSONObject dict = null;
		if(data != null) {
			if (data instanceof String) {
				try {
					dict = new JSONObject(data.toString());
				} catch (Exception e) {
				}
			} else if (data instanceof JSONObject) {
				dict = (JSONObject) data;
			}

			// Items are compared by their serialized JSON text ignoring case, so {"a":1} matches
			// {"A":1}; items that are not objects never match.
			if (dict != null) {
				boolean found = false;
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.optJSONObject(i);
					if (object != null && object.toString().equalsIgnoreCase(dict.toString())) {
						found = true;
						break;
					}
				}

				if(found){
					fireSignal("onExists", dict);
					return;
				}
			}
		}

		// Reached when data is null, unparseable or unmatched; in the first two cases dict is
		// null.
		fireSignal("onNotExists", dict);
	}
	
	private void listRemove(Object data){
		// Only a JSONObject is accepted here, not a JSON string as in listCheck. Matching uses the
		// same case-insensitive text comparison and removes only the first match; with no match no
		// signal fires.
		if(data != null && data instanceof JSONObject) {
			int removeIdx = -1;
			for (int i = 0;i<array.length();i++){

				if(array.optJSONObject(i) != null && array.optJSONObject(i).toString().equalsIgnoreCase(((JSONObject) data).toString()) ){
					removeIdx = i;
					break;
				}
			}
			if(removeIdx != -1) {
				array = JSONUtils.removeFromJSONArray(array, removeIdx);
				fireSignal("onDidRemoveItem",data);
				fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
			}
		}
	}
	
	private void askItems(Object data){
		fireSignal("onItems",JSONUtils.copyJSONArray(array));
	}
	
	private void listClean(Object data){
		array = new JSONArray();
		fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
	}
	
}
