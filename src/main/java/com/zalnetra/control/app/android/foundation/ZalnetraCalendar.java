/*
 * Counts days and hours between two dates by stepping a calendar forward, and formats dates as
 * short day-month or 24-hour time strings in the default time zone.
 */
package com.zalnetra.control.app.android.foundation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ZalnetraCalendar {

    public static int getNumberOfDaysInPeriod(Date startDate, Date endDate) {
        int len = 0;
        Calendar calCount = Calendar.getInstance();
        calCount.setTime(startDate);

        // A partial step counts as a whole one: from 10:00 to 11:00 the next day gives 2, and an
        // end at or before the start gives 0.
        while (calCount.getTime().before(endDate)) {
            calCount.add(Calendar.DAY_OF_MONTH, 1);
            len++;
        }

        return len;
    }

    public static int getNumberOfHoursInPeriod(Date startDate, Date endDate) {
        int len = 0;
        Calendar calCount = Calendar.getInstance();
        calCount.setTime(startDate);

        while (calCount.getTime().before(endDate)) {
            calCount.add(Calendar.HOUR, 1);
            len++;
        }

        return len;
    }


    public static String getDayAndMonthString(Date date) {
        return new SimpleDateFormat("d MMM").format(date);
    }

    public static String getHourAndMinuteString(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Hours come from the 0–23 field and both parts are zero-padded, so 7:05 pm prints as
        // "19:05".
        return String.format(Locale.getDefault(), "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
    }
}
