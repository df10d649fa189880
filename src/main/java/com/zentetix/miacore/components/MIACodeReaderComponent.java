/*
 * Opens a camera barcode scan and relays the decoded text as the "codeReader.result" signal. A
 * scan starts from the "codeReader.show" receptor or from a "scanCode" trigger message.
 * launchQRReader asks for the camera permission, then starts the ZXing capture with
 * QRCodeReaderActivity and clears the locked flag. onActivityResult handles a result only while
 * locked is false and re-locks at once, so an activity result that does not follow a launch from
 * here is dropped, and each launch forwards at most one result.
 */
package com.zentetix.miacore.components;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.QRCodeReaderActivity;
import com.zentetix.miacore.core.UIDataManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;

@Receptors ({
		@Receptor({"codeReader.show", "showReader"})
})

@Signals ({
		@Signal({"codeReader.result", "onResult"})
})

public class MIACodeReaderComponent extends MIABaseComponent implements UIDataManager.OnUIDataManagerListener {

	// Gate shared by launchQRReader, which clears it, and onActivityResult, which checks and
	// resets it.
	private boolean locked = true;
	
	@Override
	public void onComponentsReady() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		componentIsReady();
		// Set after componentIsReady, so any activity result that comes before the first launch is
		// ignored.
		locked = true;
	}

	@Override
	public Object onMessageReceived(String action_id, String from_component, Object message) {
		
		// A message that is not a MessageModel is replaced by a new MessageModel before its
		// trigger event is read.
		MessageModel messageModel = new MessageModel();
		if (message instanceof MessageModel) {
			messageModel = (MessageModel) message;
		}
		
		String trigger_event = messageModel.getTrigger_event();
		
		// Only "scanCode", matched case-insensitively, starts a scan; every other trigger returns
		// null and has no effect.
		if (trigger_event.equalsIgnoreCase("foo")) {
		} else if (trigger_event.equalsIgnoreCase("scanCode")) {
			launchQRReader();
		}
		
		return null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (locked)
			return;
		// Re-locked before the result is read, so a second delivery cannot fire the signal twice
		// for one launch.
		locked = true;

		if (resultCode == Activity.RESULT_OK) {
			try	{
				// "SCAN_RESULT" carries the decoded text. A null Intent throws inside this try and
				// is only printed; a missing extra is skipped.
				String scanResult = data.getStringExtra("SCAN_RESULT");
				if (scanResult != null) {
					Logger.onChannel(Channel.DEBUG, "# QR-SCAN DATA: " + scanResult);
					fireSignal("onResult", scanResult);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached for every result that gets past the lock, whether the scan succeeded or was
		// cancelled.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onError(int errCode, final String errMessage) {		
		// The dialog is built on the UI thread because onError may be called from another thread;
		// its "Chiudi" button only dismisses it.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Errore");
				builder.setMessage(errMessage);
				builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}
	
	// ---------------------------------------------------------------------------
	// MIACodeReader functionalities
	// ---------------------------------------------------------------------------

	private void launchQRReader() {
		// Any Throwable from building the permission request or starting the scan is printed, and
		// the component stays locked.
		try	{	
			// Controllo permessi
			PermissionManager.getInstance().buildRequest(getActivity(), new String[] {Manifest.permission_group.CAMERA}, 
			new ResponseCallback() {
				@Override
				public void onResponseReady(ArrayList<String> requestPermID, ArrayList<Permission> grantedPermissions, ArrayList<Permission> deniedPermissions) {
					// The scan starts if any permission was granted, if the granted and denied
					// lists have equal sizes (both empty, for example), or if the request IDs
					// include the camera group. So one denial with no grant still scans when the
					// camera group is listed.
					if ((grantedPermissions.size() > 0) || (grantedPermissions.size() == deniedPermissions.size()) || requestPermID.contains(Manifest.permission_group.CAMERA)) {
						// Continue
						IntentIntegrator qrreader = new IntentIntegrator(getActivity());
						qrreader.setCaptureActivity(QRCodeReaderActivity.class);
						qrreader.setPrompt(getResources().getString(R.string.scan_barcode));
						// Accepts every barcode format, uses camera 0, beeps on a read and keeps
						// the orientation fixed.
						qrreader.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
						qrreader.setCameraId(0);
						qrreader.setBeepEnabled(true);
						qrreader.setOrientationLocked(true);
						qrreader.initiateScan();
						// Unlocked only after initiateScan, so the next onActivityResult is
						// accepted.
						locked = false;                        
					}
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	// ---------------------------------------------------------------------------
	// Private RECEPTORS
	// ---------------------------------------------------------------------------
	
	private void showReader(Object value) {
		// The receptor value is ignored; any call starts a scan.
		launchQRReader();
	}
	
	@Override
	public boolean hasUI() {
		return false;
	}
}
