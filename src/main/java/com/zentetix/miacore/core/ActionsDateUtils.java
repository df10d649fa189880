/*
 * Static checks that decide whether something last done at a stored millisecond timestamp may be
 * done again now, after a given count of seconds, minutes, hours, days, weeks or months, plus a
 * check of today against a date range. Every canExecute method returns true for a timestamp of 0
 * and parses its count string, leaving it at 0 when the parse fails. Each method builds Calendars
 * for the last run and for now in the default time zone and locale. The second, minute and hour
 * checks first compare elapsed milliseconds and then fall back to field arithmetic. The day, week
 * and month checks compare calendar fields within one year and use private helpers to count units
 * across year boundaries.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Calendar;
import java.util.Date;

public class ActionsDateUtils {

    /**
     * A count of 0, including an unparseable one, makes the elapsed-time test false, so the result
     * is true. When the window has not yet passed, the fields decide. For example, with a last run
     * at 10:00:01, now 10:00:15 and a time of 20, the minute difference is 0 and 15 > 1 + 20
     * fails, so the result is false.
     */
    public static boolean canExecuteInSecondsRange(long timeInMilis, String sec) {
        if (timeInMilis == 0) {
            return true;
        }

        Date oldDate = new Date(timeInMilis);
        Date currentDate = new Date();

        int time = 0;
        try {
            time = Integer.parseInt(sec);
        } catch (Exception e) {
        }

        Calendar nowDateCalendar = Calendar.getInstance();
        nowDateCalendar.setTime(currentDate);

        Calendar campañaCalendar = Calendar.getInstance();
        campañaCalendar.setTime(oldDate);


        // copia is a clone of the last-run calendar. It is the one read for the
        // elapsed-milliseconds test and passed to the helper.
        Calendar copia = (Calendar) campañaCalendar.clone();

        int currentYear = nowDateCalendar.get(Calendar.YEAR);
        int campaignYear = campañaCalendar.get(Calendar.YEAR);

        int currentDayOfYear = nowDateCalendar.get(Calendar.DAY_OF_YEAR);
        int campaignDayOfYear = campañaCalendar.get(Calendar.DAY_OF_YEAR);

        int currentHour = nowDateCalendar.get(Calendar.HOUR_OF_DAY);
        int campaignHour = campañaCalendar.get(Calendar.HOUR_OF_DAY);

        int currentMinute = nowDateCalendar.get(Calendar.MINUTE);
        int campaignMinute = campañaCalendar.get(Calendar.MINUTE);

        int currentSeconds = nowDateCalendar.get(Calendar.SECOND);
        int campaignSeconds = campañaCalendar.get(Calendar.SECOND);

        Logger.onChannel(Channel.DEBUG, "canExSec acutual : year " + currentYear + " day of year : " + currentDayOfYear + " hour : " + currentHour + " minute : " + currentMinute + " second : " + currentSeconds);
        Logger.onChannel(Channel.DEBUG, "canExSec last : year " + campaignYear + " day of year : " + campaignDayOfYear + " hour : " + campaignHour + " minute : " + campaignMinute + " second : " + campaignSeconds);

        // The seconds test runs only while fewer than time seconds have passed since the last
        // run. Once they have, the check passes at once.
        if (nowDateCalendar.getTimeInMillis() - copia.getTimeInMillis() < time * 1000L) {
            int minuteDiff = currentMinute - campaignMinute;
            // When the minutes are one apart, the seconds elapsed across the minute are compared
            // with time. With a last second of 50, a current second of 5 and a time of 20, 15 < 20
            // does not pass.
            if (minuteDiff == 1 && getElapsedSecondsBetweenDates(copia, nowDateCalendar) >= time) {
                return true;
            }

            if (currentSeconds > campaignSeconds + time) { // currentSeconds > campaignSeconds + time , segundo actual es mayor que el ultimo segundo + el tiempo requerido. 22 > 1 + 20
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: last run 10:50, now 11:05, time 20. The elapsed 15 minutes is under 20. The hour
     * difference is 1, but the helper gives 60 - 50 + 5 = 15, which is under 20. Then 5 > 50 + 20
     * fails, so the result is false.
     */
    public static boolean canExecuteInMinutesRange(long timeInMilis, String min) {
        if (timeInMilis == 0) {
            return true;
        }

        Date oldDate = new Date(timeInMilis);
        Date currentDate = new Date();

        int time = 0;
        try {
            time = Integer.parseInt(min);
        } catch (Exception e) {
        }

        Calendar nowDateCalendar = Calendar.getInstance();
        nowDateCalendar.setTime(currentDate);

        Calendar campañaCalendar = Calendar.getInstance();
        campañaCalendar.setTime(oldDate);

        Calendar copia = (Calendar) campañaCalendar.clone();

        int currentYear = nowDateCalendar.get(Calendar.YEAR);
        int campaignYear = campañaCalendar.get(Calendar.YEAR);

        int currentDayOfYear = nowDateCalendar.get(Calendar.DAY_OF_YEAR);
        int campaignDayOfYear = campañaCalendar.get(Calendar.DAY_OF_YEAR);

        int currentHour = nowDateCalendar.get(Calendar.HOUR_OF_DAY);
        int campaignHour = campañaCalendar.get(Calendar.HOUR_OF_DAY);

        int currentMinute = nowDateCalendar.get(Calendar.MINUTE);
        int campaignMinute = campañaCalendar.get(Calendar.MINUTE);

        // This is the same scheme one level up: once time minutes have passed since the last run
        // it passes, and otherwise hours and then minutes are compared.
        if (nowDateCalendar.getTimeInMillis() - copia.getTimeInMillis() < time * 60000L) {
            int hourDiff = currentHour - campaignHour;
            if (hourDiff == 1 && getElapsedMinutesBetweenDates(copia, nowDateCalendar) >= time) {
                return true;
            }

            if (currentMinute > campaignMinute + time) { // currentMinute > campaignMinute + time , minuto actual es mayor que el ultimo minuto + el tiempo requerido. 22 > 1 + 20
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: last run 23:00 on day 100, now 01:00 on day 101, time 3. The elapsed 2 hours is
     * under 3. The day difference is 1, but the helper gives 24 - 23 + 1 = 2, which is under 3.
     * Then 1 > 23 + 3 fails, so the result is false.
     */
    public static boolean canExecuteInHourRange(long timeInMilis, String hour) {
        if (timeInMilis == 0) {
            return true;
        }

        Date oldDate = new Date(timeInMilis);
        Date currentDate = new Date();

        int time = 0;
        try {
            time = Integer.parseInt(hour);
        } catch (Exception e) {
        }

        Calendar nowDateCalendar = Calendar.getInstance();
        nowDateCalendar.setTime(currentDate);

        Calendar campañaCalendar = Calendar.getInstance();
        campañaCalendar.setTime(oldDate);

        Calendar copia = (Calendar) campañaCalendar.clone();

        int currentYear = nowDateCalendar.get(Calendar.YEAR);
        int campaignYear = campañaCalendar.get(Calendar.YEAR);

        int currentDayOfYear = nowDateCalendar.get(Calendar.DAY_OF_YEAR);
        int campaignDayOfYear = campañaCalendar.get(Calendar.DAY_OF_YEAR);

        int currentHour = nowDateCalendar.get(Calendar.HOUR_OF_DAY);
        int campaignHour = campañaCalendar.get(Calendar.HOUR_OF_DAY);

        // Once time hours have passed since the last run it passes, and otherwise the day of
        // year decides.
        if (nowDateCalendar.getTimeInMillis() - copia.getTimeInMillis() < time * 3600000L) {
            int dayDiff = currentDayOfYear - campaignDayOfYear;
            if (dayDiff == 1 && getElapsedHourBetweenDates(copia, nowDateCalendar) >= time) {
                return true;
            }

            if (currentHour > campaignHour + time) { // currentHour > campaignHour + time , hora actual es mayor que la ultima hora + el tiempo requerido. 22 > 1 + 20
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the second fields are read, as 60 - initial + final, so 50 and 5 give 15. Its only
     * caller uses it when the minutes are one apart.
     */
    private static int getElapsedSecondsBetweenDates(Calendar initialDate, Calendar finalDate) {
        int initialSeconds = initialDate.get(Calendar.SECOND);
        int finalSeconds = finalDate.get(Calendar.SECOND);
        return 60 - initialSeconds + finalSeconds;
    }

    /**
     * Reads only the minute fields: 60 - initial + final, so 50 and 5 give 15.
     */
    private static int getElapsedMinutesBetweenDates(Calendar initialDate, Calendar finalDate) {
        int initialMinutes = initialDate.get(Calendar.MINUTE);
        int finalMinutes = finalDate.get(Calendar.MINUTE);
        return 60 - initialMinutes + finalMinutes;
    }

    /**
     * Reads only the hour fields: 24 - initial + final, so 23 and 1 give 2.
     */
    private static int getElapsedHourBetweenDates(Calendar initialDate, Calendar finalDate) {
        int initialHour = initialDate.get(Calendar.HOUR_OF_DAY);
        int finalHour = finalDate.get(Calendar.HOUR_OF_DAY);
        return 24 - initialHour + finalHour;
    }

    /**
     * Within one year, day-of-year numbers are compared: a last run on day 40 with 3 days passes
     * from day 43 on. Across years, the helper counts the days. When the current year is earlier
     * than the last run's year, the result is false.
     */
    public static boolean canExecuteDayly(long timeInMilis, String days) {
        if (timeInMilis == 0) {
            return true;
        }

        Date oldDate = new Date(timeInMilis);
        Date currentDate = new Date();


        Calendar campaignCalendar = Calendar.getInstance();
        campaignCalendar.setTime(oldDate);

        Calendar nowDateCalendar = Calendar.getInstance();
        nowDateCalendar.setTime(currentDate);


        int daysInt = 0;
        try {
            daysInt = Integer.parseInt(days);
        } catch (Exception e) {
        }


        int campaignYear = campaignCalendar.get(Calendar.YEAR);
        int campaignDayOfYear = campaignCalendar.get(Calendar.DAY_OF_YEAR);

        int nowYear = nowDateCalendar.get(Calendar.YEAR);
        int nowDayOfYear = nowDateCalendar.get(Calendar.DAY_OF_YEAR);

        if (nowYear == campaignYear) {
            if (campaignDayOfYear + daysInt <= nowDayOfYear) {
                return true;
            }
        } else if (nowYear > campaignYear) {
            int elapsedDays = getElapsedDayBetweenYears(campaignCalendar, nowDateCalendar);
            if (elapsedDays >= daysInt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the current day of year, plus the full length of every year strictly between the two
     * years, plus the days left in the last run's year after its date. The last run on the final
     * day of a 365-day year and now on day 2 of the next year give 2 + 0 = 2. Setting the year on
     * the clone makes getActualMaximum return 365 or 366 for that year.
     */
    private static int getElapsedDayBetweenYears(Calendar campaignDate, Calendar currentDate) {
        int currentYear = currentDate.get(Calendar.YEAR);


        Calendar currentCalendar = (Calendar) currentDate.clone();
        int dayCount = currentCalendar.get(Calendar.DAY_OF_YEAR);

        while (--currentYear > campaignDate.get(Calendar.YEAR)) {
            currentCalendar.set(Calendar.YEAR, currentYear);
            dayCount += currentCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        dayCount += campaignDate.getActualMaximum(Calendar.DAY_OF_YEAR) - campaignDate.get(Calendar.DAY_OF_YEAR);
        return dayCount;
    }

    /**
     * MONTH is zero-based. The count is the current month index, plus 12 for every year between,
     * plus 11 minus the last run's month, plus 1. A last run in November (10) and now February (1)
     * of the next year give 1 + 1 + 1 = 3.
     */
    private static int getElapsedMonthBetweenYears(Calendar campaignDate, Calendar currentDate) {
        int currentYear = currentDate.get(Calendar.YEAR);


        Calendar currentCalendar = (Calendar) currentDate.clone();
        int monthCount = currentDate.get(Calendar.MONTH);

        while (--currentYear > campaignDate.get(Calendar.YEAR)) {
            currentCalendar.set(Calendar.YEAR, currentYear);
            monthCount += currentCalendar.getActualMaximum(Calendar.MONTH) + 1;
        }

        monthCount += campaignDate.getActualMaximum(Calendar.MONTH) - campaignDate.get(Calendar.MONTH);
        monthCount++; // Add the corresponding month to this year
        return monthCount;
    }

    /**
     * Adds the current week of year, the week count of every year between, and the weeks left in
     * the last run's year. A December date that the locale numbers as week 1 belongs to the next
     * year's first week, so that year's maximum is subtracted again. With a maximum of 52, week 50
     * to week 2 gives 2 + 2 = 4.
     */
    private static int getElapsedWeekBetweenYears(Calendar campaignDate, Calendar currentDate) {
        int currentYear = currentDate.get(Calendar.YEAR);


        Calendar currentCalendar = (Calendar) currentDate.clone();
        int weekCount = currentDate.get(Calendar.WEEK_OF_YEAR);

        while (--currentYear > campaignDate.get(Calendar.YEAR)) {
            currentCalendar.set(Calendar.YEAR, currentYear);
            weekCount += currentCalendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
        }

        weekCount += campaignDate.getActualMaximum(Calendar.WEEK_OF_YEAR) - campaignDate.get(Calendar.WEEK_OF_YEAR);
        if (campaignDate.get(Calendar.MONTH) == Calendar.DECEMBER && campaignDate.get(Calendar.WEEK_OF_YEAR) == 1) {
            weekCount -= campaignDate.getActualMaximum(Calendar.WEEK_OF_YEAR);
        }

        return weekCount;
    }

    /**
     * Within one year, the zero-based months are compared: a last run in March (2) with a count of
     * 2 passes from May (4) on.
     */
    public static boolean canExecuteMonthly(long timeInMilis, String months) {
        if (timeInMilis == 0) {
            return true;
        }

        Date oldDate = new Date(timeInMilis);
        Date currentDate = new Date();


        Calendar campaignCalendar = Calendar.getInstance();
        campaignCalendar.setTime(oldDate);

        Calendar nowDateCalendar = Calendar.getInstance();
        nowDateCalendar.setTime(currentDate);


        int monthInt = 0;
        try {
            monthInt = Integer.parseInt(months);
        } catch (Exception e) {
        }


        int campaignYear = campaignCalendar.get(Calendar.YEAR);
        int nowYear = nowDateCalendar.get(Calendar.YEAR);

        int campaignMonth = campaignCalendar.get(Calendar.MONTH);
        int nowMonth = nowDateCalendar.get(Calendar.MONTH);


        if (campaignYear == nowYear) {
            if (campaignMonth + monthInt <= nowMonth) {
                return true;
            }
        } else if (nowYear > campaignYear) {
            int monthsSinceCampaign = getElapsedMonthBetweenYears(campaignCalendar, nowDateCalendar);
            if (monthsSinceCampaign >= monthInt) {
                return true;
            }
        }

        return false;
    }

    /**
     * Week numbers follow the default locale's first day of the week and minimal-days rule, so the
     * same two dates can compare differently under different locales.
     */
    public static boolean canExecuteWeekly(long timeInMilis, String weeks) {
        if (timeInMilis == 0) {
            return true;
        }

        Date oldDate = new Date(timeInMilis);
        Date currentDate = new Date();


        Calendar campaignCalendar = Calendar.getInstance();
        campaignCalendar.setTime(oldDate);

        Calendar nowDateCalendar = Calendar.getInstance();
        nowDateCalendar.setTime(currentDate);

        int nowYear = nowDateCalendar.get(Calendar.YEAR);
        int campaignYear = campaignCalendar.get(Calendar.YEAR);

        int nowWeekOfYear = nowDateCalendar.get(Calendar.WEEK_OF_YEAR);
        int oldWeekOfYear = campaignCalendar.get(Calendar.WEEK_OF_YEAR);

        int weeksInt = 0;
        try {
            weeksInt = Integer.parseInt(weeks);
        } catch (Exception e) {
        }

        if (nowYear == campaignYear) {
            if (oldWeekOfYear + weeksInt <= nowWeekOfYear) {
                return true;
            }
        } else if (nowYear > campaignYear) {
            int week = getElapsedWeekBetweenYears(campaignCalendar, nowDateCalendar);
            if (week >= weeksInt) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false when either bound is null or empty, or when it splits on ":" into fewer than
     * three parts.
     */
    public static boolean isInTimeRange(String from, String to) {
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            return false;
        }

        Calendar fromCalendar = Calendar.getInstance();
        Calendar toCalendar = Calendar.getInstance();

        String[] splitFrom = from.split(":");
        String[] splitTo = to.split(":");

        if (splitFrom == null || splitFrom.length < 3 || splitTo == null || splitTo.length < 3) {
            return false;
        }

        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);


        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.SECOND, 0);

        Date actualDate = new Date();
        Calendar actualCalendar = Calendar.getInstance();
        actualCalendar.setTime(actualDate);

        int currentHour = actualCalendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = actualCalendar.get(Calendar.MINUTE);
        int currentSeconds = actualCalendar.get(Calendar.SECOND);

        if (currentHour >= 0 && currentHour <= 0) {
            if (currentMinute >= 0 && currentMinute <= 0) {
                if (currentSeconds > 0 && currentSeconds < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null or empty bound means no limit, and the result is true. Bounds must be
     * "year-month-day" with a 1-based month; a short or non-numeric bound returns false.
     */
    public static boolean isInDateRange(String from, String to) {
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            return true;
        }

        String[] splitFrom = from.split("-");
        String[] splitTo = to.split("-");

        if (splitFrom == null || splitFrom.length < 3 || splitTo == null || splitTo.length < 3) {
            return false;
        }

        int yearFrom = 0;
        int monthFrom = 0;
        int dayFrom = 0;

        int yearTo = 0;
        int monthTo = 0;
        int dayTo = 0;

        try {

            yearFrom = Integer.parseInt(splitFrom[0]);
            monthFrom = Integer.parseInt(splitFrom[1]);
            dayFrom = Integer.parseInt(splitFrom[2]);

            yearTo = Integer.parseInt(splitTo[0]);
            monthTo = Integer.parseInt(splitTo[1]);
            dayTo = Integer.parseInt(splitTo[2]);
        } catch (Exception e) {
            return false;
        }

        Calendar fromCalendar = Calendar.getInstance();
        Calendar toCalendar = Calendar.getInstance();

        fromCalendar.set(Calendar.YEAR, yearFrom);
        fromCalendar.set(Calendar.MONTH, monthFrom);
        fromCalendar.set(Calendar.DATE, dayFrom);

        toCalendar.set(Calendar.YEAR, yearTo);
        toCalendar.set(Calendar.MONTH, monthTo);
        toCalendar.set(Calendar.DATE, dayTo);


        Date actualDate = new Date();
        Calendar actualCalendar = Calendar.getInstance();
        actualCalendar.setTime(actualDate);

        int currentYear = actualCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to match the 1-based months in the bounds.
        int currentMonth = actualCalendar.get(Calendar.MONTH) + 1;
        int currentDay = actualCalendar.get(Calendar.DATE);


        // The current date is compared with each bound as a whole year-month-day value.
        long currentValue = currentYear * 10000L + currentMonth * 100 + currentDay;
        // Each value is year * 10000 + month * 100 + day, so a month of 3 and a day of 15 add 315.
        // Numeric order then matches calendar order, and both bounds are inclusive.
        if (currentValue >= yearFrom * 10000L + monthFrom * 100 + dayFrom && currentValue <= yearTo * 10000L + monthTo * 100 + dayTo) {
            return true;
        }
        return false;
    }

}
