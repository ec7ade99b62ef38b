/*
 * Formats millisecond timestamps as clock text or as short elapsed or remaining durations such as
 * "45s", "1h5m" or "3d". The four SimpleDateFormat fields are shared static instances built with
 * the default locale.
 */
package com.jv.pokemapgo.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtilities {

    public static final SimpleDateFormat longDate = new SimpleDateFormat("MMM dd' -' hh:mma", Locale.getDefault());
    public static final SimpleDateFormat longDate24 = new SimpleDateFormat("dd MMM' -' HH:mm", Locale.getDefault());

    public static final SimpleDateFormat shortDate = new SimpleDateFormat("hh:mma", Locale.getDefault());
    public static final SimpleDateFormat shortDate24 = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public static String absoluteTime(Context context, long time) {
        // Fixed to false, so only the 12-hour formats are used.
        final boolean use24Format = false;
        final long timeElapsed = new Date().getTime() - time;
        final Date d = new Date(time);
        int mins = (int) (timeElapsed / 60000);
        int hours = 0;
        if(mins > 59) {
            hours = mins / 60;
        }
        final String dateStr;
        // Times more than 12 whole hours ago add month and day; newer ones show only the clock
        // time.
        if (hours > 12) {
            dateStr = use24Format ? longDate24.format(d) : longDate.format(d);
        } else {
            dateStr =  use24Format ? shortDate24.format(d) : shortDate.format(d);
        }
        return dateStr;
    }

    public static String timeElapsedText(long date) {
        final long timeElapsed = new Date().getTime() - date;
        return timeElapsed(timeElapsed);
    }

    public static String timeRemainingText(long expirationDate) {
        // Negative once the expiration has passed, which timeElapsed renders as "-" after a full
        // second.
        final long timeElapsed = expirationDate - new Date().getTime();
        return timeElapsed(timeElapsed);
    }

    /**
     * Picks one unit: seconds under a minute, minutes under an hour, hours under a day, otherwise
     * days; e.g. 3,900,000 ms is 65 minutes, so hours 1 and finalMins 5 give "1h5m".
     */
    private static String timeElapsed(long timeElapsed) {
        final int seconds = (int) (timeElapsed / 1000);
        final int mins = (int) (timeElapsed / 60000);
        int hours = 0;
        int days = 0;
        final String text;
        // Integer division truncates toward zero, so anything between -999 and 0 ms prints "0s"
        // rather than "-".
        if (seconds < 0) {
            text = "-";
        } else if (seconds < 60) {
            text = seconds + "s";
        } else if (mins > 59) {
            hours = mins / 60;
            final int finalMins = mins - hours * 60;
            if (hours > 23) {
                days = hours / 24;
                hours -= days * 24;
            }
            if (days > 0) {
                if (days < 1000) {
                    text = days + "d";
                } else {
                    text = "No date";
                }
            } else {
                if(hours > 0) {
                    // Only exactly one hour keeps the minutes; 2 to 23 hours show whole hours,
                    // e.g. 150 minutes gives "2h".
                    if (hours == 1) {
                        text = hours + "h" + finalMins + "m";
                    } else {
                        text = hours + "h";
                    }
                }else{
                    text = finalMins + "m";
                }
            }
        } else {
            text = mins  + "m";
        }
        return text;
    }
}
