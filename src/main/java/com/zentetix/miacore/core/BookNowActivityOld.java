/*
 * Shows one class's name and time slot and up to three contact buttons for booking it. onCreate
 * inflates the layout and then calls onCreateContentView. That method reads the planning row named
 * by the "uniqueid" extra through column, builds the time text with time, and hands each contact
 * value with a ready-built intent to contact. The name and when fields are filled there and then
 * reused in the SMS and e-mail bodies.
 */
package com.zentetix.miacore.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Date;

/**
 * Booking by contact for a class that takes no online bookings: the class, its day and hours,
 * and a call, SMS or e-mail button for each contact the stored class gives (phone, sms, email).
 * Extras: uniqueid, dayOfWeek, timestart and timeend (String millis).
 */
public class BookNowActivityOld extends ZenteTixActivity {
    /**
     * The inflated content returned by setContentView; every view lookup goes through it, so
     * onCreateContentView must run after it is set.
     */
    private View bookView;
    private String name = "";
    private String when = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookView = setContentView(R.layout.book_now_view_layout_old2, R.id.main_scroll_container);
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        // Each contact starts empty, so if no row matches, contact hides all three buttons.
        String phone = "", sms = "", email = "";
        Cursor cursor = SQLiteHelper.getInstance(this).getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING,
                getIntent().getStringExtra("uniqueid"));
        // Only the first matching row is read; with none, name stays "" and the title is blank.
        if (cursor.moveToFirst()) {
            name = column(cursor, "name");
            phone = column(cursor, "phone");
            sms = column(cursor, "sms");
            email = column(cursor, "email");
        }
        cursor.close();
        String day = getIntent().getStringExtra("dayOfWeek");
        // With day "Monday" and times formatting as 09:00 and 10:00 this gives "Monday 09:00 -
        // 10:00". With no day and no times it is "  - ", which the trimmed subtitle shows as "-".
        // The SMS and e-mail bodies get it untrimmed.
        when = (day == null ? "" : day) + " " + time("timestart") + " - " + time("timeend");
        ((TextView) bookView.findViewById(R.id.title)).setText(Utils.capitalizeFirstLetters(name));
        ((TextView) bookView.findViewById(R.id.subtitle)).setText(when.trim());
        // The intents are built even for an empty value; the button is then hidden, so they are
        // never started.
        contact((Button) bookView.findViewById(R.id.phone), R.string.booking_info_call, phone,
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        contact((Button) bookView.findViewById(R.id.button_sms), R.string.booking_info_sms, sms,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sms)).putExtra("sms_body", getString(R.string.sms_book_body, name, when)));
        contact((Button) bookView.findViewById(R.id.email), R.string.booking_info_email, email,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_book_subject, name))
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.sms_book_body, name, when)));
    }

    /**
     * Labels the button and hides it when the value is empty. A tap starts the prepared intent. If
     * no app on the device handles it, the ActivityNotFoundException is caught and printed, so the
     * tap does nothing.
     */
    private void contact(Button button, int label, String value, final Intent intent) {
        button.setText(label);
        button.setVisibility(Utils.isNotEmpty(value) ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The extra holds epoch millis as a String. Anything Utils.isNumericString rejects gives "".
     * Otherwise the time is formatted in the device's 12- or 24-hour style.
     */
    private String time(String extra) {
        String millis = getIntent().getStringExtra(extra);
        return Utils.isNumericString(millis) ? DateFormat.getTimeFormat(this).format(new Date(Long.parseLong(millis))) : "";
    }

    /**
     * An absent column (index -1) or an SQL NULL reads as "", so callers never get null.
     */
    private static String column(Cursor cursor, String name) {
        int i = cursor.getColumnIndex(name);
        return i < 0 || cursor.isNull(i) ? "" : cursor.getString(i);
    }
}
