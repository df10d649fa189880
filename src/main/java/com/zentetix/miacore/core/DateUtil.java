package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.LocaleUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Day labels for the booking screens.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /** The seven days from today: "Today", "Tomorrow", then the weekday name with its day of month. */
    public static ArrayList<String> getDayList(Context context) {
        String[] weekdays = new DateFormatSymbols(LocaleUtils.getInstance().getLocale(context)).getWeekdays();
        ArrayList<String> days = new ArrayList<String>(7);
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            if (i == 0) {
                days.add(context.getString(R.string.today));
            } else if (i == 1) {
                days.add(context.getString(R.string.tomorrow));
            } else {
                days.add(weekdays[day.get(Calendar.DAY_OF_WEEK)] + " " + day.get(Calendar.DAY_OF_MONTH));
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }
}
