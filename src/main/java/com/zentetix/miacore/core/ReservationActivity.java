package com.zentetix.miacore.core;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zentetix.miacore.R;

/**
 * The room reservation's confirmation: a thank-you text and a button that closes it with result
 * code 200, which closes the card form and the room and hotel lists.
 */
public class ReservationActivity extends ZenteTixActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.reservation_layout, R.id.wrapper);
		hideProgressDialog();
		((Button) findViewById(R.id.next)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(200);
				finish();
			}
		});
	}
}
