/*
 * Turns millisecond timestamps into display strings: an ISO day key, a relative date and a clock
 * time. formatRelativeDate compares the day key of the timestamp with the keys for now and for 24
 * hours before and after. On a match it uses the yesterday, today or tomorrow label that the
 * Context constructor loads from resources; otherwise it builds a weekday and a medium-style date.
 * It can then append formatTime, which reads the device's 24-hour setting from the same context.
 * With the no-arg constructor the labels stay empty strings.
 */
package com.cyvania.format;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;

import com.cyvania.lib.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateFormatter {
    /**
     * Matches any text with digits, a colon and more digits, such as "at 9:30", where groups 2 and
     * 3 capture "9" and "30".
     */
    public static String timePattern = "([^0-9])*([0-9]+):([0-9]+)(.)*";
    /**
     * Like timePattern but needs lowercase am or pm after the minutes, with optional spaces: "9:30
     * pm" gives groups 2="9", 3="30", 5="pm".
     */
    public static String timeAmPmPattern = "([^0-9])*([0-9]+):([0-9]+)([ ]*)(am|pm)(.)*";

    String yesterdayLabel = "", todayLabel = "", tomorrowLabel = "";
    Context context = null;

    public DateFormatter() {}

    public DateFormatter(Context ctx) {
        context = ctx;
        yesterdayLabel =  context.getResources().getString(R.string.yesterday);
        todayLabel =  context.getResources().getString(R.string.today);
        tomorrowLabel =  context.getResources().getString(R.string.tomorrow);
    }

    /**
     * Day-level key in the default time zone; formatRelativeDate treats equal keys as the same
     * calendar day.
     */
    public String formatIsoDate(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(timestamp);
    }

    public String formatRelativeDate(long timestamp, boolean includeTime) {
        return formatRelativeDate(timestamp, includeTime, true);
    }

    public String formatRelativeDate(long timestamp, boolean includeTime, boolean showDayOfTheWeek) {
        String result = "", dateLabel = "";
        boolean labelAdded = false;

        long now = System.currentTimeMillis();
        // Shifting by 86,400,000 ms lands on the neighbouring day, so 10:00 on one day gives a key
        // for the day before.
        long yesterday = now - 24 * 60 * 60 * 1000;
        long tomorrow = now + 24 * 60 * 60 * 1000;

        String nowStr = formatIsoDate(now);
        String yesterdayStr = formatIsoDate(yesterday);
        String tomorrowStr = formatIsoDate(tomorrow);
        String selectedDateStr = formatIsoDate(timestamp);

        // The three day keys differ, so at most one of these checks sets a label.
        if(selectedDateStr.equalsIgnoreCase(yesterdayStr)) {
            dateLabel = yesterdayLabel;
            labelAdded = true;
        }

        if(selectedDateStr.equalsIgnoreCase(nowStr)) {
            dateLabel = todayLabel;
            labelAdded = true;
        }

        if(selectedDateStr.equalsIgnoreCase(tomorrowStr)) {
            dateLabel = tomorrowLabel;
            labelAdded = true;
        }

        if(!labelAdded) {
            // The fallback gives a weekday abbreviation and ", " followed by the locale's
            // medium-style date.
            if(showDayOfTheWeek) {
                SimpleDateFormat sdf = new SimpleDateFormat("E");
                dateLabel = sdf.format(timestamp);
                dateLabel += ", ";
            }
            java.text.DateFormat df = SimpleDateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
            dateLabel += df.format(timestamp);
        }

        result = dateLabel;
        if(includeTime) {
            // For example, "Today" becomes "Today, 9:30 PM".
            result += ", " + formatTime(timestamp);
        }

        return result;
    }

    public String formatTime(long timestamp) {
        String result = "";
        String formatStr = "h:mm a";
        // The 24-hour setting switches the output from "9:05 PM" to "21:05".
        if(DateFormat.is24HourFormat(context)) {
            formatStr = "H:mm";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        result = sdf.format(timestamp);

        return result;
    }

}
