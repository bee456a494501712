/*
 * A list preference with exactly two choices, default and English, stored as "0" and "1". Its
 * default value is the language held in the running MainActivity's settings, or "0" when that
 * cannot be read.
 */
package com.dralafen.recorder;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceLanguage extends ListPreference {
    public ListPreferenceLanguage(Context context, AttributeSet attrs) {
        super(context, attrs);

        VoxApp app = (VoxApp) context.getApplicationContext();

        CharSequence[] entries = { app.getString(R.string.default_),app.getString(R.string.english) };
        // Values match entries by index, so picking English stores "1".
        CharSequence[] entryValues = { "0", "1" };

        this.setEntries(entries);
        this.setEntryValues(entryValues);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String result = "0";
        try {
            // If the context is not a MainActivity, or any link in the chain is null, the
            // exception is swallowed and "0" is returned. Concatenating an empty string turns the
            // setting into text, so a language of 1 yields "1".
            result = ((MainActivity) getContext()).app.settings.language + "";
        } catch (Exception e) {
        }
        return result;
    }
}
