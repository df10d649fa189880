/*
 * Asks the user whether to follow an ad's click-through and reports the answer as a boolean to a
 * single listener. When the config enables the alert, an AlertDialog built from the config texts
 * reports true for its open button and false for its cancel button. Otherwise the listener gets
 * true at once and no dialog is shown.
 */
package com.peltevel.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.peltevel.android.model.OISconfig;
import com.peltevel.android.model.OISmodel;

public class OISdialogView {
	// interface
	public interface OISdialogClickListener {
		public void onClick(boolean open);
	}

	// vars
	private OISdialogClickListener listener;
	private OISconfig config;
	private AlertDialog.Builder builder;

	// init
	public OISdialogView(OISconfig config) {
		this.config = config;
	}

	// setter/getter
	public void setClickListener(OISdialogClickListener listener) {
		this.listener = listener;
	}

	// show dialog
	public void show() {
		// check if a dialog should be shown
		if (config.isClickThruAlertEnabled() == true) {
			// generate alert dialog builder
			builder = new AlertDialog.Builder(OISmodel.getContext());

			builder.setTitle(config.getClickThruAlertTitle());
			builder.setMessage(config.getClickThruAlertMessage());

			builder.setPositiveButton(config.getClickThruAlertOpenButtonTitle(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onClick(true);
					}
				}
			});

			builder.setNegativeButton(config.getClickThruAlertCancelButtonTitle(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onClick(false);
					}
				}
			});

			// Back presses and outside touches cannot dismiss the dialog, so the listener hears
			// only from one of the two buttons.
			builder.setCancelable(false);

			builder.show();
		} else {
			// notify listener directly
			if (listener != null) {
				listener.onClick(true);
			}

			// reset builder
			builder = null;
		}
	}
}
