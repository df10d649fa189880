/*
 * Counts from initial_value toward final_value one step per interval, firing "onValue" for each
 * value and "onTimerFinished" once past the end. Arguments are read in onCreate, with defaults of
 * 0, 100, a 1 second interval and autoplay false. Receptors start, stop, pause and toggle the
 * count, and change the bounds or the interval. A java.util.Timer runs the ticks on its own
 * thread. timer is the shared state, guarded by the component's monitor, and each task acts only
 * while timer is still the Timer it was created for.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@Receptors({
	@Receptor({"r_start", "startTimer"}),
	@Receptor({"r_stop", "stopTimer"}),
	@Receptor({"r_pause", "pauseTimer"}),
	@Receptor({"r_play_pause", "playPauseTimer"}),
	@Receptor({"r_final_value", "setFinalValue"}),
	@Receptor({"r_initial_value", "setInitialValue"}),
	@Receptor({"r_interval", "setInterval"})
})
@Signals({
	@Signal({"s_started", "onTimerStarted"}),
	@Signal({"s_paused", "onTimerPaused"}),
	@Signal({"s_finished", "onTimerFinished"}),
	@Signal({"s_stopped", "onTimerStopped"}),
	@Signal({"s_value", "onValue"})
})
public class MIATimerComponent extends MIABaseComponent
{
	private boolean autoplay = false;
	private float initialValue;
	private float finalValue;
	private long interval;
	private float value;
	private Timer timer;
		
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		JSONObject args = getComponent().optJSONObject("args");
		if (args == null) args = new JSONObject();
		// A non-numeric argument such as "abc" makes onCreate throw.
		this.initialValue = Float.parseFloat(args.optString("initial_value", "0"));
		this.autoplay = Boolean.parseBoolean(args.optString("autoplay", "false"));
		this.finalValue = Float.parseFloat(args.optString("final_value", "100"));
		// The interval is given in whole seconds: "2" becomes 2000 ms.
		this.interval = convertToMilliSeconds(Long.parseLong(args.optString("interval", "1")));
		
		value = initialValue;
		
		if (this.autoplay)
			startTimer(null);
		
		setRetainInstance(true);
		componentIsReady();
	}
	
	private long convertToMilliSeconds(long seconds)
	{
		return seconds*1000;
	}
	
	private TimerTask getTimerAction()
	{
		// Captures the current timer, so this must be called after timer is assigned, as
		// startTimer does; tasks from a cancelled Timer then do nothing.
		final Timer owner = timer;
		// The direction is fixed when the task is created, and equal bounds count down.
		if (initialValue < finalValue) 
		{
			return new TimerTask()
			{	
				@Override
				public void run() 
				{
					synchronized (MIATimerComponent.this) { if (timer == owner) increaseValue(); }
				}
			};
		}
		else
		{
			return new TimerTask()
			{	
				@Override
				public void run() 
				{
					synchronized (MIATimerComponent.this) { if (timer == owner) decreaseValue(); }
				}
			};
		}
	}
	
	private void increaseValue()
	{
		// The final value itself is emitted: from 0 to 2 the ticks emit 0, 1 and 2, then the next
		// tick finishes with value 3.
		if (value >= finalValue+1) 
		{
			invalidateTimer();
			fireSignal("onTimerFinished", value);
		}
		else
		{
			fireSignal("onValue", value);
			value++;
		}
	}
	
	private void decreaseValue()
	{
		// Mirror of increaseValue: from 5 to 3 the ticks emit 5, 4 and 3, then the next tick
		// finishes with 2.
		if (value <= finalValue-1) 
		{
			invalidateTimer();
			fireSignal("onTimerFinished", value);
		}
		else
		{
			fireSignal("onValue", value);
			value--;
		}
	}
	
	private synchronized void invalidateTimer() 
	{
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
			// Resetting here makes stop and restart continue from the initial value (pause keeps it).
			value = initialValue;
		}
	}
	
	// Method hooked
	private synchronized void startTimer(Object arg)
	{
		if(timer != null)
		{
			invalidateTimer();
		}
		timer = new Timer();
		// The first tick runs immediately. Ticks run on the Timer's own thread; fireSignal hands
		// their signals to the main thread.
		timer.scheduleAtFixedRate(getTimerAction(), 0, interval);
		fireSignal("onTimerStarted", null);
	}
	
	// Method hooked
	private synchronized void stopTimer(Object arg)
	{
		invalidateTimer();
		value = initialValue;   // also when stopped while paused
		fireSignal("onTimerStopped", null);
	}

	
	// Method hooked
	private synchronized void pauseTimer(Object arg)
	{
		// The value is saved because invalidateTimer resets it to the initial value.
		float paused = value;
		invalidateTimer();
		value = paused;
		fireSignal("onTimerPaused", null);
	}
	
	// Method hooked
	private synchronized void playPauseTimer(Object arg)
	{
		// A non-null timer means the timer is running, so the toggle pauses; otherwise it starts.
		if (timer != null) pauseTimer(arg);
		else startTimer(arg);
	}
	
	// Method hooked
	private void setFinalValue(Object arg)
	{
		// Ticks read finalValue on every run, so a new bound applies on the next tick, but the
		// direction only changes on the next start.
		this.finalValue = Float.parseFloat(arg.toString());
	}
	
	// Method hooked
	private void setInitialValue(Object arg)
	{
		this.initialValue = Float.parseFloat(arg.toString());
		value = initialValue;
	}
	
	// Method hooked
	private void setInterval(Object arg)
	{
		// The running Timer keeps its old period; the new interval applies from the next
		// startTimer.
		this.interval = convertToMilliSeconds(Long.parseLong(arg.toString()));
	}
	
	@Override
	public void fireSignal(final String name, final Object args)
	{
		// Receptors touch views: signals from the Timer's thread go to the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) super.fireSignal(name, args);
		else new Handler(Looper.getMainLooper()).post(() -> MIATimerComponent.super.fireSignal(name, args));
	}

	@Override
	public void onDestroy()
	{
		// Cancels the Timer thread so no ticks fire after the component is destroyed.
		invalidateTimer();
		super.onDestroy();
	}

	@Override
	public boolean hasUI()
	{
		return false;
	}
	
	@Override
	public Object onMessageReceived(String targetUid, String source, Object message)
	{
		// Nothing to do here.
		return null;
	}
}
