package com.cyvania.format;

import java.util.Locale;

/**
 * Puts a label in the form the default locale shows it in.
 */
public class AppState {

    /**
     * Upper-cases the first letter by the default locale's rules, so a day name that the locale
     * writes in lower case can start a row; the rest of the text is left as it is.
     */
    public String localize(String text) {
        if (text == null || text.length() == 0)
            return text;
        // Offsets are counted in code points, not chars, so a first letter stored as a surrogate
        // pair stays whole.
        int first = text.offsetByCodePoints(0, 1);
        return text.substring(0, first).toUpperCase(Locale.getDefault()) + text.substring(first);
    }
}
