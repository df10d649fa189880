/*
 * Collects the gift's sender name, recipient name, message and, for mail delivery, the recipient
 * e-mail, and returns them to the caller as string extras. getData copies the incoming extras into
 * the shared data map. updateUI uses that map to prefill the fields, or the session name as the
 * sender when the map is empty. The email and save_gift buttons switch between mail delivery,
 * which shows the e-mail field, and the other mode, which shows the QR code area. Next validates,
 * rebuilds the map and returns it with code 200; back returns the current map as cancelled.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.MIASession;

import java.util.HashMap;
import java.util.Map;

/**
 * Form where the user enters the sender, recipient and message of a gift
 */
public class GiftFormActivity extends ZenteTixActivity {
	private EditText senderName;
	private EditText reciverName;
	private EditText message;
	private EditText reciver_email;
	private Button email;
	private Button save_gift;
	private LinearLayout qrcode_wrapper;
	private Button next;
	private Button deleteGift;
	private LinearLayout deleteGiftWrapper;
	/**
	 * Keys reciver_name, sender_name, message, reciver_email and delivery_mode ("0" mail, "1"
	 * other); filled by getData, rebuilt by next, cleared by delete, copied out by makeIntentData.
	 */
	private HashMap<String, String> data = new HashMap<String, String>();

	/**
	 * Creates the activity, reads the gift data passed in the intent
	 * and builds its content view
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// data must be filled before onCreateContentView, whose updateUI and delivery_mode check
		// read it.
		getData();
		onCreateContentView();
		hideProgressDialog();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.gift_form_layout, R.id.wrapper);

		bgContainer.setImageDrawable(new ColorDrawable(Color.parseColor("#e1e1e1")));
		email = (Button) findViewById(R.id.email);
		save_gift = (Button) findViewById(R.id.save_gift);
		qrcode_wrapper = (LinearLayout) findViewById(R.id.qrcode_icon_wrapper);
		reciver_email = (EditText) findViewById(R.id.reciverEmail);
		reciverName = (EditText) findViewById(R.id.reciverName);
		senderName = (EditText) findViewById(R.id.senderName);
		message = (EditText) findViewById(R.id.message);
		next = (Button) findViewById(R.id.next);
		deleteGiftWrapper = (LinearLayout) findViewById(R.id.deleteGiftWrapper);
		deleteGift = (Button) findViewById(R.id.deleteGift);

		updateUI();

		deleteGift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting empties the map and resets the fields, which also hides the delete
				// area; a back press after this returns no gift extras.
				if (data != null) data.clear();
				updateUI();
			}
		});

		// Mail delivery starts selected, with the same styling the email click handler applies.
		email.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.mail_gift_button_selected));
		save_gift.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.save_gift_button_normal));
		email.setTextColor(getApplication().getResources().getColor(android.R.color.white));
		save_gift.setTextColor(Color.parseColor("#9a9a9a"));


		email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.mail_gift_button_selected));
	            save_gift.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.save_gift_button_normal));
	            email.setTextColor(getApplication().getResources().getColor(android.R.color.white));
	            save_gift.setTextColor(Color.parseColor("#9a9a9a"));

	            reciver_email.setVisibility(View.VISIBLE);
	            qrcode_wrapper.setVisibility(View.GONE);
            }
        });

		save_gift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.save_gift_button_selected));
				email.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.mail_gift_button_normal));
				save_gift.setTextColor(getApplication().getResources().getColor(android.R.color.white));
				email.setTextColor(Color.parseColor("#9a9a9a"));

				reciver_email.setVisibility(View.GONE);
				qrcode_wrapper.setVisibility(View.VISIBLE);
				// Leaving mail mode clears the typed e-mail, so it is returned empty.
				reciver_email.getText().clear();
			}
		});

		// Restores the saved mode: "1" selects the other mode by simulating a click, while any
		// other value or none keeps mail.
		if ("1".equals(data.get("delivery_mode"))) save_gift.performClick();

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isValidFormData()) {
					if (data != null) data.clear();
					data.put("reciver_name", reciverName.getText().toString());
					data.put("sender_name", senderName.getText().toString());
					data.put("message", message.getText().toString());
					data.put("reciver_email", reciver_email.getText().toString());
					// The mode follows which field is visible: a visible e-mail field means "0".
					data.put("delivery_mode", reciver_email.getVisibility() == View.VISIBLE ? "0":"1");
					Intent outflowValues = makeIntentData();

					// Result code 200 is not RESULT_OK, which is -1.
					setResult(200, outflowValues);
					finish();
				}
			}
		});

		// Add font to layout text
		AwesomeTextView recepienteIcon = (AwesomeTextView) findViewById(R.id.qrCodeIconText);
		recepienteIcon.setTypeface(FontManager.getInstance(this).getFont("webfont.ttf"));
		recepienteIcon.setIcon("f029");

	}

	/**
	 * Checks the sender, then the recipient, then the e-mail only in mail mode, and shows only the
	 * first error; an empty sender and recipient show just the sender error. A field of only
	 * spaces passes, since only length zero fails.
	 */
	private boolean isValidFormData() {
		boolean is_valid_data = true;
		if (senderName.getText().toString().length() == 0) {
			String err = GiftFormActivity.this.getApplication().getResources().getString(R.string.gift_form_required_sender_name);
			showErrorDialog(err);
			is_valid_data = false;
		}
		else if (reciverName.getText().toString().length() == 0) {
			String err = GiftFormActivity.this.getApplication().getResources().getString(R.string.gift_form_required_reciver_name);
			showErrorDialog(err);
			is_valid_data = false;
		}
		else if (reciver_email.getVisibility() == View.VISIBLE && reciver_email.getText().toString().length() == 0) {
			String err = GiftFormActivity.this.getApplication().getResources().getString(R.string.gift_form_required_reciver_email);
			showErrorDialog(err);
			is_valid_data = false;
		}
		return is_valid_data;
	}

	@Override
	public void onBackPressed() {
		Intent outflowValues = makeIntentData();

		// Back is a cancel: the checkout keeps the gift data it had
		setResult(RESULT_CANCELED, outflowValues);
		finish();
	}

	/**
	 * Every map entry becomes a string extra; an empty map gives an intent with no extras.
	 */
	private Intent makeIntentData() {
		Intent outflowValues = new Intent();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			outflowValues.putExtra(entry.getKey(), entry.getValue());
		}
		return outflowValues;
	}

	private void updateUI() {
		MIASession session = MIAAuthenticationService.getInstance().session;
		// Session first name and surname joined by a space, used when no sender name is stored.
		String defaultSenderName = session.optString(UserData.KEY_USER_FIRST_NAME)+" "+ session.optString(UserData.KEY_USER_SURNAME);
		if (data == null || data.size() <= 0) {
			reciverName.setText("");
			senderName.setText(defaultSenderName);
			message.setText("");
			reciver_email.setText("");
			deleteGiftWrapper.setVisibility(View.GONE);
		}
		else { // fill editText
			reciverName.setText(data.get("reciver_name"));
			// A stored empty sender name also falls back to the session name.
			senderName.setText((data.get("sender_name")==null || data.get("sender_name").length()==0) ? defaultSenderName : data.get("sender_name"));
			message.setText(data.get("message"));
			reciver_email.setText(data.get("reciver_email"));
			deleteGiftWrapper.setVisibility(View.VISIBLE);
		}
	}

	private void getData() {
		// When any extras exist, all five keys are put, each null if the caller didn't send it;
		// the map is then non-empty, so updateUI shows the delete area.
		if (getIntent().getExtras() != null && getIntent().getExtras().size() > 0) {
			String reciver_name = getIntent().getExtras().getString("reciver_name");
			String sender_name = getIntent().getExtras().getString("sender_name");
			String message = getIntent().getExtras().getString("message");
			String reciver_email = getIntent().getExtras().getString("reciver_email");
			String delivery_mode = getIntent().getExtras().getString("delivery_mode");

			data.put("reciver_name", reciver_name);
			data.put("sender_name", sender_name);
			data.put("message", message);
			data.put("reciver_email", reciver_email);
			data.put("delivery_mode", delivery_mode);
		}
	}
}
