/*
 * Converts between seconds, minutes, hours and milliseconds using fixed factors of 60 and 1000.
 */
package com.zalnetra.control.app.android.foundation;

public class TimeUnitsConverter {

    private static final long secondsInAMinute = 60L;
    private static final long minutesInAnHour = 60L;
    private static final long millisecondsInASecond = 1000L;

    public static long convertSecondsToMinutes(long seconds, boolean rounded) {
        // Rounding goes to the nearest minute with halves up, so 90 seconds gives 2 when rounded
        // but 1 when truncated by integer division.
        if (rounded)
            return Math.round((double) seconds / (double) secondsInAMinute);
        else
            return seconds / secondsInAMinute;
    }

    public static float convertMillisecondsToHours(long milliseconds) {
        // The divisor is 3,600,000, so 5,400,000 ms gives 1.5 hours.
        return (float) milliseconds / (float) (secondsInAMinute * minutesInAnHour * millisecondsInASecond);
    }

    public static long convertMinutesToMilliseconds(long minutes) {
        return minutes * secondsInAMinute * millisecondsInASecond;
    }

}
