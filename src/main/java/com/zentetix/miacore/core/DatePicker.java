/*
 * Wraps a CalendarView in a dialog. The caller sets the listener and start date, then calls show.
 * Picking a day dismisses the dialog and passes the day, as a Calendar, to the listener.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;

import java.util.Calendar;

/**
 * The room search's date picker: a month calendar (layout calendar_view) shown in a dialog,
 * opening on the start date; picking a day closes it and hands the day to the listener.
 */
public class DatePicker extends LinearLayout {

	public interface OnSelectedDateListener {
		void onSelectedDate(Calendar date);
	}

	/**
	 * Assigned only after the calendar_view layout is inflated into this layout.
	 */
	private final CalendarView calendar;
	private OnSelectedDateListener listener;
	private AlertDialog dialog;

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.calendar_view, this, true);
		calendar = (CalendarView) findViewById(R.id.calendar);
		calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				Calendar day = Calendar.getInstance();
				// The month is zero-based, as in Calendar. The hours, minutes and seconds stay at
				// the current time of the tap.
				day.set(year, month, dayOfMonth);
				// The dialog is closed before the listener runs, so the listener may open other
				// UI.
				if (dialog != null) dialog.dismiss();
				if (listener != null) listener.onSelectedDate(day);
			}
		});
	}

	public void setOnSelectedDateListener(OnSelectedDateListener listener) {
		this.listener = listener;
	}

	public void setStartDate(Calendar date) {
		// Jumps without animation and centres the month on the start date; null leaves the shown
		// date as it is.
		if (date != null) calendar.setDate(date.getTimeInMillis(), false, true);
	}

	public void show() {
		// A view can have only one parent, so it is detached from any earlier dialog before a new
		// one is built; each call creates a fresh dialog.
		if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
		dialog = new AlertDialog.Builder(getContext()).setView(this).create();
		dialog.show();
	}
}
