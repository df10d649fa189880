/*
 * Opens another screen chosen by an instance id and passes each controller_args entry to it as a
 * string extra. The id comes from 'instance_id', else 'controller_instance_id', else defaults to
 * "0". NavigationFactory turns the id into an Intent. It starts that Intent as a child screen
 * after any permission requests, and the new screen inherits the caller's formFieldDetailName.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.NavigationFactory;

import java.util.Iterator;

import org.json.JSONObject;

public class FormShowControllerAction extends BaseAction {
	
	public FormShowControllerAction(JSONObject action, Activity activity,OnActionListener onActionListener, DispatcherListener listener) {
        super(action, activity, onActionListener,listener);
    }
	
	@Override
	public void execute() {
		
	    Intent intent;
	    
	    JSONObject args = action.optJSONObject("args");
	    JSONObject controller_args = args.optJSONObject("controller_args");
	    
        String instance_id = "0";
        if(args.has("instance_id"))
        {
            instance_id =  args.optString("instance_id");
        }
        else if(args.has("controller_instance_id")) // the web page's js-call names it so
            instance_id = args.optString("controller_instance_id");
        
        intent = NavigationFactory.getInstance().getIntentByInstance(activity,instance_id);
        
        if(intent != null && controller_args != null && controller_args.length() > 0) {
            Iterator<String> keys = controller_args.keys();
            while(keys.hasNext()) {
                String k = keys.next();
                Object rawValue = controller_args.opt(k);
                // String, Integer, Float and Double values are stringified. Any other type, such
                // as a boolean, a Long or a nested object, is sent as an empty string.
                String value = "";
                if (rawValue instanceof String)
                    value = (String) rawValue;
                if (rawValue instanceof Integer)
                    value = String.valueOf((Integer)rawValue);
                if (rawValue instanceof Float)
                    value = String.valueOf((Float)rawValue);
                if (rawValue instanceof Double)
                    value = String.valueOf((Double)rawValue);
                    
                intent.putExtra(k, value);
            }
        }
        
        
		
		// When NavigationFactory returns null, nothing is started and no listener is called.
		if (intent != null) {
			intent.putExtra("isChild", true);
			intent.putExtra("formFieldDetailName", activity.getIntent().getStringExtra("formFieldDetailName"));
			intent.putExtra("visible", "YES");
			// setFlags replaces any flags the factory already put on the Intent rather than adding
			// to them.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(activity, intent);
			
		}
	}
	
	
	

}
