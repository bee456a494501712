/*
 * Formats doubles to a fixed number of decimals and turns strings into int or long values,
 * returning a caller-chosen fallback instead of throwing on null or non-numeric input.
 */
package com.cyvania.format;

import java.util.Locale;
import java.util.Random;

public class NumberParser {
    private Random random = new Random(System.currentTimeMillis());

    public static String formatDouble(double value, int decimalPlaces) {
        String result = "";
        // Negative counts are clamped to 0, so the pattern becomes "%.0f".
        if(decimalPlaces < 1)
            decimalPlaces = 0;
        try {
            String formatStr = "%." + decimalPlaces + "f";
            // The default locale picks the decimal separator, so 3.14159 with 2 places gives
            // "3.14" or "3,14".
            result = String.format(Locale.getDefault(), formatStr, value);
        } catch (Exception e) {
            e.printStackTrace();
            result = value + "";
        }
        return result;
    }

    public int parseIntOrZero(String valueToParse) {
        int result = 0;
        try {
            result = parseIntOrDefault(valueToParse, 0);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Any parse failure, such as null, "12a" or a value past int range, keeps defaultValue: ("42",
     * 7) gives 42 and ("abc", 7) gives 7.
     */
    public int parseIntOrDefault(String valueToParse, int defaultValue) {
        int result = defaultValue;
        try {
            result = Integer.parseInt(valueToParse);
        } catch (Exception e) { }
        return result;
    }

    public long parseLongOrDefault(String valueToParse, long defaultValue) {
        long result = defaultValue;
        try {
            result = Long.parseLong(valueToParse);
        } catch (Exception e) { }
        return result;
    }

}
