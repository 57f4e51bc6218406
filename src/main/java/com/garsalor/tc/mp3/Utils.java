package com.garsalor.tc.mp3;

import android.content.Context;

/**
 * Turns a count of seconds into readable time text, e.g. 3725 gives "1h 2m 5s".
 */
public class Utils {

    private static final long[] UNIT_SECONDS = {365 * 86400, 30 * 86400, 7 * 86400, 86400, 3600, 60, 1};

    /**
     * Each unit above zero with its label, largest first; zero gives "0" with the seconds label.
     */
    public static String secondToTime(long seconds, String years, String months, String weeks, String days, String hours, String minutes, String secs) {
        String[] labels = {years, months, weeks, days, hours, minutes, secs};
        StringBuilder time = new StringBuilder();
        for (int i = 0; i < UNIT_SECONDS.length; i++) {
            long count = seconds / UNIT_SECONDS[i];
            seconds %= UNIT_SECONDS[i];
            if (count > 0) {
                time.append(time.length() > 0 ? " " : "").append(count).append(labels[i]);
            }
        }
        return time.length() > 0 ? time.toString() : "0" + secs;
    }

    /**
     * secondToTime with the app's unit labels.
     */
    public static String secondToTime2(long seconds, Context context) {
        return secondToTime(seconds, context.getString(R.string.years), context.getString(R.string.months), context.getString(R.string.weeks), context.getString(R.string.days), context.getString(R.string.hours), context.getString(R.string.minutes), context.getString(R.string.seconds));
    }
}
