/*
 * Shows a header view filled from the hosting activity's intent extras merged with the first
 * record of incoming data, and a tap on it sends those merged details on as a "dispatch_segue"
 * message. Once all components are ready it asks its target for data. The "dataChanged" reply
 * refreshes detailMap and rebinds the view through MIADataProvider. Styling is applied once, when
 * the view is created, from the "styles" items in the intent's "controller_args". detailMap is
 * shared state: onMessageReceived fills it and the click listener sends it.
 */
package com.zentetix.miacore.components;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIASummaryComponent extends MIABaseComponent
{
	/**
	 * Intent extras overlaid with the keys of the latest first data record; stays null until the
	 * first "dataChanged" message is handled.
	 */
	private HashMap<String, Object> detailMap;
	
	/**
	 * Kept after onCreateView returns because the data binding in onMessageReceived writes into
	 * this same view.
	 */
	private View view;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);		
		
		view = inflater.inflate(R.layout.headertmpl1, container, false);
		
		// The whole header is the tap target, and it sends to the same target uid that
		// onComponentsReady asks for data.
		view.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Logger.onChannel(Channel.DEBUG, "# DISPATCHING FROM SUMMARY TO FORM !!!");
				MessageModel model = new MessageModel();
				model.setTrigger_event("dispatch_segue");
				model.setMessage(JSONUtils.HashMapToJSONObject(detailMap));
				getDispatcher().dispatchMessage(onTargetUidRequested(), model);
			}
		});
		// Runs after inflation because styleItemsInView finds child views by tag inside view.
		styleItemsInView();
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		view.setPadding(0, 0, 0, 0);
		// Outer padding is zeroed and default_margin is applied to the inner bg_view on all four
		// sides instead.
		view.findViewById(R.id.bg_view).setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin),
		                                           getResources().getDimensionPixelOffset(R.dimen.default_margin),
		                                           getResources().getDimensionPixelOffset(R.dimen.default_margin),
		                                           getResources().getDimensionPixelOffset(R.dimen.default_margin));
		
		// Readiness leads to onComponentsReady, which sends the data request.
		componentIsReady();
	}
	
	@Override
	public Object onMessageReceived(String targetUid, String source, Object message)
	{
		MessageModel model = new MessageModel();
		// Any message that is not a MessageModel falls back to a freshly built one.
		if (message instanceof MessageModel)
		{
			model = (MessageModel) message;
		}

		if (model.getTrigger_event().equalsIgnoreCase("dataChanged"))
		{
			this.detailMap = Utils.getBundleValues(getActivity().getIntent());
			
			JSONObject jsonMessage = (JSONObject) model.getMessage();
			
			JSONArray data = new JSONArray();
			Boolean valueFetchedFromDispatch = Boolean.valueOf(model.getExtra_info().toString());

			try
			{
				// Starts from the intent extras, and the first record's keys overwrite them:
				// extras {title:"A"} and record {title:"B", sub:"C"} give {title:"B", sub:"C"};
				// detailMap receives the same keys.
				JSONObject header = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getActivity().getIntent()));
				JSONObject newData = jsonMessage.optJSONArray("data").optJSONObject(0);
				// A missing or non-object first record leaves the header holding only the extras.
				if (newData == null)
				{
					newData = new JSONObject();
				}
				
				Iterator<String> keysIterator = newData.keys();
	            while(keysIterator.hasNext())
	            {
	              String key = keysIterator.next();
	              Object value = newData.opt(key);
	              header.put(key, value);
	              this.detailMap.put(key, value);
	            }
	            
	            // The merged header becomes element 0 and replaces the original first record.
	            data.put(header);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
        
           // Records from index 1 on are copied unchanged: 3 incoming records become the merged
           // header plus records 1 and 2.
           for (int i = 1; i < jsonMessage.optJSONArray("data").length(); i++)
           {
             data.put(jsonMessage.optJSONArray("data").optJSONObject(i));
           }
           
           try
           {
             // Puts the rebuilt array back into the message so the provider reads the merged
             // header.
             jsonMessage.put("data", data);
           } 
           catch (JSONException e)
           {
             e.printStackTrace();
           }
          
          MIADataProvider dataProvider = new MIADataProvider(getActivity(), jsonMessage, jsonMessage.optJSONArray("bindings"), getComponent(), getRules(), false);
          // Binds position 0, the merged header, into this view using the message's "bindings".
          dataProvider.bindViewHolder(view, 0);
		}
		return null;
	}
	
	@Override
	public void onComponentsReady()
	{
		// Data request; the reply arrives through onMessageReceived as "dataChanged".
		MessageModel model = new MessageModel(null, Boolean.toString(false), "dataRequested");
		getDispatcher().dispatchMessage(onTargetUidRequested(), model);
	}
	
  /**
   * Parses controller_args from the intent extras and, for each item whose id equals this
   * component's uid (ignoring case), treats each rule key as a view tag, with "#" meaning the root
   * view; label2's style is also applied to label3, and both are set italic.
   */
  private void styleItemsInView()
  {
  	ArrayList<LinkedTreeMap> items = new ArrayList<>();
  	try
  	{
  		LinkedTreeMap info = (LinkedTreeMap) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
  		ArrayList<LinkedTreeMap> styles = (ArrayList<LinkedTreeMap>) info.get("styles");
  		// When several style entries contain "items", the last one wins.
  		for (LinkedTreeMap style : styles)
  		{
  			if (style.keySet().contains("items"))
				  items = (ArrayList<LinkedTreeMap>) style.get("items");
  		}
  	}
  	catch (Exception e)
  	{
  		e.printStackTrace();
  		// Any parse failure leaves the list empty, so nothing is styled.
  		items = new ArrayList<>();
  	}
  	try
  	{
  		for (LinkedTreeMap item : items)
  		{
  			String uid = item.get("id").toString();
  			LinkedTreeMap rules = (LinkedTreeMap) item.get("rules");
  			if (uid.equalsIgnoreCase(getComponent().optString("uid")))
  			{
  				try
  				{
  					for (Map.Entry<String, Object> rule : (Set<Map.Entry<String, Object>>) rules.entrySet())
  					{
  						if(rule.getKey() !=null && rule.getValue() != null)
  						{
  							LinkedTreeMap rul = (LinkedTreeMap) rule.getValue();
  		  				View viewToStyle;
  		  				if (rule.getKey() != null && rule.getKey().compareToIgnoreCase("#") == 0)
  		  				{
  		  				  viewToStyle = view;
  		  				  MIAStyler.bindStyle(getContext(), viewToStyle, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(rul)));
  		  				}
  		  				else
  		  				{
  		  					viewToStyle = view.findViewWithTag(rule.getKey());
  		  					MIAStyler.bindStyle(getContext(), viewToStyle, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(rul)));
  		  					// The italic typeface is set after bindStyle so it keeps whatever font
  		  					// the style applied.
  		  					if (rule.getKey().equalsIgnoreCase("label2"))
  		  					{
  		  						// label3 shares the style of label2
  		  						View label3View = view.findViewWithTag("label3");
  		  						if (label3View != null)
  		  						{
  		  						MIAStyler.bindStyle(getContext(), label3View, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(rul)));
  		  						((TextView)label3View).setTypeface(((TextView)label3View).getTypeface(), Typeface.ITALIC);
  		  						}
  		  						((TextView)viewToStyle).setTypeface(((TextView)viewToStyle).getTypeface(), Typeface.ITALIC);
  		  					}
  		  				}
  						}
  					}
  				}
  				catch (Exception e)
  				{
  					e.printStackTrace();
  				}
  			}
  		}
  	}
  	catch (Exception e)
  	{
  		e.printStackTrace();
  	}
  }

  @Override
	public boolean hasUI()
	{
		return true;
	}
}
