/*
 * Converts a count of days, hours, minutes or seconds to milliseconds, and reads the current epoch
 * time in whole seconds.
 */
package nz.co.zenteto.util;

public class TimeUtil {

    public enum TimeUnit {
        DAYS,
        HOURS,
        MINUTES,
        SECONDS
    }

    public static final long milliseconds(float number, TimeUnit from) {
        float multi = number * 1.0f;
        // Cases fall through on purpose so each larger unit applies all smaller factors
        switch (from) {
            case DAYS:
                multi *= 24;
            case HOURS:
                multi *= 60;
            case MINUTES:
                multi *= 60;
            case SECONDS:
                multi *= 1000;
        }
        // The cast drops any fraction, so 1.5 HOURS gives 5400000 and 0.0015 SECONDS gives 1.
        return (long) multi;
    }

    public static long getCurrentTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static long getCurrentTimeInSecondsUTC() {
        // currentTimeMillis counts from the epoch regardless of time zone, so this returns the
        // same value as the method above.
        return System.currentTimeMillis() / 1000;
    }
}
