/*
 * Routes an evaluated value to an output signal named after the matching case. At runtime it adds
 * one signal per entry in args.cases. The "eval" receptor calls onEval, which fires the first case
 * equal to the value ignoring case, or "default" when none matches.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;

@Signals(@Signal({"default", "default"}))
@Receptors(@Receptor({"eval", "onEval"}))
public class MIASwitch extends MIABaseComponent
{

	@Override
	public void makeJunctionableAtRuntime(Object instance)
	{
		super.makeJunctionableAtRuntime(instance);
		try 
		{
			JSONArray cases = getComponent().optJSONObject("args").optJSONArray("cases");
			for (int i = 0; i < cases.length(); i++) 
			{
				// Cases ["a","b"] add signals "a" and "b" alongside "default".
				runtimeSignals.add(new Signal.Runtime(cases.optString(i), cases.optString(i)));
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		componentIsReady();
	}
	
	@Override
	public boolean hasUI()
	{
		return false;
	}
	
	@Override
	public void onComponentsReady()
	{
		super.onComponentsReady();

	}
	
	private void onEval(Object result)
	{
		boolean found = false;
		try
		{
			JSONArray cases = getComponent().optJSONObject("args").optJSONArray("cases");
			for (int i = 0; i < cases.length(); i++)
			{
				if (result != null && result.toString().equalsIgnoreCase(cases.optString(i)))
				{
					found = true;
					// Fires with the value's own text, so its casing follows the input rather than
					// the case entry.
					fireSignal(result.toString(), result.toString());
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// A null result, missing cases or no match all end here.
		if (!found)
		{
			fireSignal("default", result != null?result.toString() : null);
		}
	}

	@Override
	public Object onMessageReceived(String targetUid, String source, Object message) 
	{
		// Nothing to do here.
		return null;
	}
}
