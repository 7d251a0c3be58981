package com.pelrano.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server dates come as "yyyy-MM-dd HH:mm:ss" (or ISO 8601 with a 'T') in UTC; dates are shown in
 * the device time zone and the current locale.
 */
public class DateUtils {

    /**
     * Tried in order, the first that parses wins; parseServerDate reads both as UTC.
     */
    private static final String[] SERVER_DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"};
    private static final String INCIDENT_DATE_PATTERN = "MMMM dd, yyyy";
    private static final String DATE_TIME_PATTERN = "MMM dd, yyyy hh:mm a";
    private static final String MEDIA_FILE_PREFIX_PATTERN = "yyyyMMdd_HHmmss";

    public static String getMediaFilePrefixFormatted(long millis) {
        // Locale.US keeps file names in ASCII digits whatever the device locale.
        return new SimpleDateFormat(MEDIA_FILE_PREFIX_PATTERN, Locale.US).format(new Date(millis));
    }

    /**
     * A date the server sent in another form is shown as it came.
     */
    public static String getIncidentDateFormatted(String serverDate) {
        Date date = parseServerDate(serverDate);
        if (date == null) {
            // Null gives an empty string; text that matches neither pattern is returned unchanged.
            return serverDate == null ? "" : serverDate;
        }
        return new SimpleDateFormat(INCIDENT_DATE_PATTERN, Locale.getDefault()).format(date);
    }

    /**
     * Zero means no date and gives an empty string.
     */
    public static String getDateFormatted(long millis) {
        if (millis == 0) {
            return "";
        }
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Returns 0 when the date can't be read.
     */
    public static long getBroadcastsDateMillis(String serverDate) {
        Date date = parseServerDate(serverDate);
        // 0 is also the value getDateFormatted shows as an empty string.
        return date == null ? 0 : date.getTime();
    }

    public static long getChatMessageDateMillis(String serverDate) {
        Date date = parseServerDate(serverDate);
        return date == null ? 0 : date.getTime();
    }

    private static Date parseServerDate(String serverDate) {
        if (TextUtils.isEmpty(serverDate)) {
            return null;
        }
        for (String pattern : SERVER_DATE_PATTERNS) {
            // A new format per call since SimpleDateFormat isn't thread-safe; Locale.US keeps
            // parsing independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // Trimmed to allow surrounding spaces. parse reads from the start and ignores what
                // follows the pattern, e.g. a fraction of a second.
                return format.parse(serverDate.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
