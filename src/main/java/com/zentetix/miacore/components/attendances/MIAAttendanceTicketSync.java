/*
 * A component without UI that relays state changes of the shared attendance service as signals. It
 * registers as a state listener once all components are ready and unregisters on destroy. Each
 * ServiceInfo.State becomes a signal named by its lower-cased enum name and is posted on the UI
 * thread.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;

import java.util.Locale;

import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.attendances.data.ServiceInfo;
import com.zentetix.miacore.attendances.listeners.StateChangedListener;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Signals({
			@Signal({"s_idle", "idle"}),
			@Signal({"s_running", "running"}),
			@Signal({"s_stopped", "stopped"}),
			@Signal({"s_paused", "paused"}),
			@Signal({"s_fatal", "fatal"}),
})

public class MIAAttendanceTicketSync extends MIABaseComponent implements StateChangedListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		componentIsReady();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (MIAAttendancesService.getService() == null) { return; }
		MIAAttendancesService.getService().removeStateListener(this);
	}

	@Override
	public void onComponentsReady() {
		super.onComponentsReady();
		// If the service is absent at this point, the component never subscribes, and onDestroy
		// likewise skips removal.
		if (MIAAttendancesService.getService() == null) { return; }
		MIAAttendancesService.getService().addStateListener(this);
	}

	@Override
	public Object onMessageReceived(String className, String message, Object data) {
		return null;
	}

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void onChanged(final ServiceInfo.State state) {
		try {

			// States that arrive after the activity is gone or finishing are dropped.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							// The enum name is lower-cased with Locale.ROOT so that, for example,
							// a state named RUNNING fires 'running' whatever the device language.
							fireSignal(state.name().toLowerCase(Locale.ROOT), null);
						}
					}
			);

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
