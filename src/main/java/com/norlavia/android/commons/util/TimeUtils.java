/*
 * Converts time units to milliseconds by chaining each step, and compares timestamps with the
 * current clock.
 */
package com.norlavia.android.commons.util;

public class TimeUtils {

    public static long secondsToMillis(long seconds) {
        return seconds * 1000;
    }

    public static long minutesToMillis(long minutes) {
        // Treats minutes as seconds and then multiplies by 60, e.g. 2 minutes gives 2000 and then
        // 120000 ms.
        return secondsToMillis(minutes) * 60L;
    }

    public static long hoursToMillis(long hours) {
        return minutesToMillis(hours) * 60L;
    }

    public static long daysToMillis(long days) {
        return hoursToMillis(days) * 24L;
    }

    /**
     * @return true, если timestamp отстоит от текущего времени менее чем на value
     */
    public static boolean isWithin(long timestamp, long value) {
        // The absolute difference means future timestamps count as well.
        return Math.abs(System.currentTimeMillis() - timestamp) < value;
    }

    public static int daysBetween(long fromDateMillis, long toDateMillis) {
        long diffMillis = toDateMillis - fromDateMillis;
        // Truncates toward zero, e.g. 36 hours gives 1 day, and the result is negative when to is
        // earlier than from.
        return (int) (diffMillis / (1000 * 86400));
    }
}
