/*
 * Static helpers that parse, shift and reformat date and time strings, mostly in the "yyyy-MM-dd"
 * form. They also split a date into display parts and test whether the current time of day lies
 * inside an opening window. Each method builds its own SimpleDateFormat, so no formatter is shared
 * between calls or threads. splitDate takes its locale from LocaleUtils; the other formatters use
 * the default locale and time zone. Most failures are printed and turned into a fallback value of
 * "", null or 0.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.text.format.DateUtils;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public final class TimeDateUtils {

    //region static variables

    public static final String TIME = "time";
    /**
     * MONTH, DAY_OF_MONTH and TIME are the keys of the maps built by splitDate and splitDateTime;
     * HOURS and DAYS select the unit, and ADD and SUBTRACT the direction, in getTimeRange.
     */
    public static final String DAY = "day";
    public static final String MONTH = "month";
    public static final String HOURS = "hours";
    public static final String DAYS = "days";

    public static final String ADD = "add";
    public static final String SUBTRACT = "subtract";

    public static final String DAY_OF_MONTH = "dayOfMonth";

    //endregion

    public static HashMap<String, String> splitDate(Context context, String dateToSplit) throws ParseException {
        // Null input or any failure gives null; the declared ParseException is caught below along
        // with every other exception.
        if (dateToSplit == null)
            return null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", LocaleUtils.getInstance().getLocale(context));

            Date date = sdf.parse(dateToSplit);
            long millis = date.getTime();
            // Only a date was parsed, so the time shown is midnight; the abbreviated date-and-time
            // text is then split on spaces to pick out the month and the day.
            String formatted = DateUtils.formatDateTime(context.getApplicationContext(), millis, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);

            String date_split[] = formatted.split(" ");
            HashMap<String, String> dateFormated = new HashMap<String, String>();
            for (int i = 0; i < date_split.length; i++) {
                // Tokens are tested in order. Any 3-character token, or a 4-character token with a
                // dot, is the month. A 4-character token with a comma is the month with the comma
                // removed. Otherwise a token with a digit is the day of the month, with commas
                // removed.
                if (date_split[i].length() == 3 || (date_split[i].length() == 4 && date_split[i].contains(".")))
                    dateFormated.put(TimeDateUtils.MONTH, Utils.capitalizeFirstLetter(date_split[i].trim()));
                else if (date_split[i].length() == 4 && date_split[i].contains(","))
                    dateFormated.put(TimeDateUtils.MONTH, Utils.capitalizeFirstLetter(date_split[i].replace(",", "").trim()));
                else if (containsNumber(date_split[i]))
                    dateFormated.put(TimeDateUtils.DAY_OF_MONTH, Utils.capitalizeFirstLetter(date_split[i].replace(",", "").trim()));

                // Stopping once both keys are set keeps later tokens that contain digits, such as
                // the time, from overwriting the day.
                if (dateFormated.containsKey(TimeDateUtils.MONTH) && dateFormated.containsKey(TimeDateUtils.DAY_OF_MONTH))
                    break;
            }
            return dateFormated;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean containsNumber(String input) {
        // Returns true at the first digit found; an empty string gives false.
        char[] charArr = input.toCharArray();
        for (char character : charArr) {
            if (Character.isDigit(character)) {
                return true;
            }
        }
        return false;
    }


    public static HashMap<String, String> splitDateTime(Context context, String dateTimeToSplit) {
        if (dateTimeToSplit == null)
            return null;

        try {
            // Expects the date and the time separated by one space; the text after that space is
            // stored unchanged under TIME, and anything after a second space is dropped.
            String[] parts = dateTimeToSplit.split(" ");

            HashMap<String, String> dateformated = splitDate(context, parts[0]);
            if (dateformated == null)
                return null;
            dateformated.put(TimeDateUtils.TIME, parts[1]);
            return dateformated;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }


    public static String getDateToday() {
        // Today in the default time zone, as "yyyy-MM-dd".
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        return sdf1.format(cal.getTime());
    }


    public static String hideSpecificTimeWindow(String strDateTo, int daysToLess) {
        // strDateTo only has to be non-empty, and its value is never parsed. The result is today
        // moved by daysToLess days: -3 gives the date three days ago and 2 the date two days
        // ahead. A zero shift or empty input gives null.
        if (Utils.isNotEmpty(strDateTo) && daysToLess != 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.DAY_OF_YEAR, daysToLess);
                return sdf.format(c.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String getTimeRange(String sDate, String timeStep, String timeFormat, String operation) {

        String sDateTo = "";
        // An empty step counts as "0", so the date is only reformatted.
        if (Utils.isEmpty(timeStep))
            timeStep = "0";

        if (Utils.isNotEmpty(timeStep)) {

            // timeFormat and operation must be non-null; both match ignoring case, and an
            // operation other than ADD or SUBTRACT leaves the value unshifted.
            if (timeFormat.equalsIgnoreCase(TimeDateUtils.DAYS)) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar c = Calendar.getInstance();
                    // In the DAYS branch, a date that does not parse or a step that is not an
                    // integer leaves the result "". Calendar rolls months and years as needed, so
                    // adding 1 to the last day of a month gives the first of the next.
                    c.setTime(sdf.parse(sDate));
                    if (operation.equalsIgnoreCase(ADD)) {
                        c.add(Calendar.DAY_OF_YEAR, Integer.valueOf(timeStep));
                    }
                    if (operation.equalsIgnoreCase(SUBTRACT)) {
                        int subStep = -Integer.valueOf(timeStep);
                        c.add(Calendar.DAY_OF_YEAR, subStep);
                    }

                    sDateTo = sdf.format(c.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                }
            } else if (timeFormat.equalsIgnoreCase(TimeDateUtils.HOURS)) {
                // The HOURS branch ignores sDate and shifts the current time. "hh" is a 12-hour
                // clock with no AM/PM marker, so adding "3" at 22:15 gives "01:15". A non-numeric
                // step throws NumberFormatException to the caller.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                if (operation.equalsIgnoreCase(ADD)) {
                    int subStep = Integer.valueOf(timeStep);
                    c.add(Calendar.HOUR_OF_DAY, subStep);
                }

                if (operation.equalsIgnoreCase(SUBTRACT)) {
                    c.add(Calendar.HOUR_OF_DAY, -Integer.valueOf(timeStep));
                }

                sDateTo = sdf.format(c.getTime());
            }
        }
        // "" when timeFormat is neither DAYS nor HOURS.
        return sDateTo;
    }

    public static String dateFormatterOut(String date) {

        // Reorders month-first "MM-dd-yyyy" input into "yyyy-MM-dd". The parser is lenient, so a
        // month of 13 rolls into January of the following year, and unparseable input gives "".
        String pattern = "MM-dd-yyyy";
        DateFormat format = new SimpleDateFormat(pattern);
        String parse_pattern = "yyyy-MM-dd";
        try {
            Date d = format.parse(date); // parse input

            DateFormat outputFormat = new SimpleDateFormat(parse_pattern);
            return outputFormat.format(d);
        } catch (ParseException e) { // Thrown if string cannot be parsed
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String formatDateWithLocale2(String input_date, Context ctx) {

        // Reformats "yyyy-MM-dd" as day, abbreviated month name from the default locale, and year;
        // unparseable input gives "".
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format2 = new SimpleDateFormat("dd MMM yyyy");
        Date date;
        try {
            date = format1.parse(input_date);
            return format2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String formatFullDateWithLocale(String input_date, Context ctx) {

        // The input hour field is 12-hour "hh", and the output keeps only the date part.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        SimpleDateFormat format2 = new SimpleDateFormat("dd MMM yyyy");
        Date date;
        try {
            date = format1.parse(input_date);
            return format2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }


    public static String formatDate(String input_date) {

        // Same conversion as formatDateWithLocale2.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format2 = new SimpleDateFormat("dd MMM yyyy");
        Date date;
        try {
            date = format1.parse(input_date);
            return format2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }


    public static String formatWithLocale2(Date d) {
        // Full month name and 24-hour time, with no year.
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM HH:mm:ss");
        return format.format(d);
    }

    /**
     * d_server is the server's "yyyy-MM-dd HH:mm:ss". Input that does not parse gives "".
     */
    public static String formatWithLocale2(String d_server) {
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The output drops the year and spells the month in full using the default locale.
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM HH:mm:ss");
        try {
            return format.format(format1.parse(d_server));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getDate(long milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        DateFormat formatter = new SimpleDateFormat("dd MMMMM yyyy HH:mm");

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        // Five or more M letters give the full month name, and the device's default time zone
        // applies.
        return formatter.format(calendar.getTime());
    }

    public static long dateToMilliSeconds(int day, int month, int year, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // month is zero-based as in Calendar, so 0 is January; seconds are set to 0.
        calendar.set(year, month, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    public static long prepareDateToCalendar(String date, String logic_time) {
        Logger.onChannel(Channel.DEBUG, "# PREPARING DATE FOR CALENDAR : {date=" + date + ", hour=" + logic_time + "}");
        SimpleDateFormat date_pattern = new SimpleDateFormat("yyyy-MM-dd");
        // A missing time, an empty one or a bare ":" falls back to 10:00.
        if (logic_time == null || logic_time.equals("") || logic_time.equals(":"))
            logic_time = "10:00";

        StringUtils.countMatches(logic_time, ":");
        String[] hours_minutes = logic_time.split(":");
        // Hour and minutes are parsed separately, and each stays 0 if its part is missing or not a
        // number: "9" gives 09:00 and "x:30" gives 00:30.
        int hour = 0, minutes = 0;
        try {
            hour = Integer.parseInt(hours_minutes[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            minutes = Integer.parseInt(hours_minutes[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Date d;
        long prepare_time = 0;
        try {
            d = date_pattern.parse(date);
            // Date.getMonth is already zero-based like Calendar, and getYear counts from 1900,
            // hence the addition; an unparseable date leaves the result 0.
            prepare_time = dateToMilliSeconds(d.getDate(), d.getMonth(), 1900 + d.getYear(), hour, minutes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prepare_time;
    }


    public static boolean isInsideThisTimeWindow(String OpenAt, String CloseAt) {
        Calendar calendar = Calendar.getInstance();
        // Now is reduced to hour and minute, the same scale getMillis uses for OpenAt and CloseAt.
        String now = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
        long now_in_millis = getMillis(now);
        long openAt_in_millis = getMillis(OpenAt);
        long closeAt_in_millis_de = getMillis(CloseAt);

        // Both bounds are exclusive: for 09:00 to 17:00, 12:05 gives 43,500,000, which lies
        // between 32,400,000 and 61,200,000, so true, while 09:00 exactly gives false. A window
        // that closes after midnight, such as 22:00 to 02:00, never matches. A bound that cannot
        // be read counts as 00:00.
        return now_in_millis > openAt_in_millis && now_in_millis < closeAt_in_millis_de;
    }

    private static long getMillis(String time) {
        // Empty input, or input with no colon, gives 0, the same value as midnight.
        if (StringUtils.isEmpty(time) || !time.contains(":"))
            return 0;

        final int hours;
        final int minutes;
        try {
            final String[] time_t = time.split(":");
            hours = Integer.valueOf(time_t[0]);
            minutes = Integer.valueOf(time_t[1]);
        } catch (final NumberFormatException ex) {
            ex.printStackTrace();
            return 0;
        }

        // Milliseconds since midnight: "8:30" gives (8*60 + 30)*60*1000 = 30,600,000, and 23:59
        // still fits in an int.
        return (hours * 60 + minutes) * 60 * 1000;
    }

}
