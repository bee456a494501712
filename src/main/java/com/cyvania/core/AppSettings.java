/*
 * Wraps one private SharedPreferences file with typed read and write helpers. Ints and longs are
 * saved as decimal strings and parsed back through a NumberParser, while strings and booleans use
 * the native preference types. Every reader starts from the caller's default and keeps it when
 * reading throws, and every writer commits before returning. The public timing and counter fields
 * are plain memory for callers, and BaseApplication updates lastInterstitialShownMillis.
 */
package com.cyvania.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyvania.format.NumberParser;

abstract public class AppSettings {
    public SharedPreferences prefs;
    NumberParser parser = new NumberParser();

    /**
     * These values are not loaded from prefs in this class; they start at zero until a caller
     * assigns them.
     */
    public long lastAskForRateMillis = 0;
    public long firstLaunchMillis = 0;
    public boolean rateConditionMet = false;
    public long lastInterstitialShownMillis = 0;

    public int launchCount = 0;
    public long removeAdsLastCheckMillis = 0;
    public long removeAdsLastRequestMillis = 0;
    public int removeAdsRequestStage = 0;

    public AppSettings(Application application) {
        // All readers and writers go through this single file, so keys from every subclass share
        // one namespace.
        prefs = application.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE);
    }

    // Reading
    public int getIntSetting(String key, int defVal)
    {
        int value = defVal;
        try
        {
            // Numbers are stored as strings (see putIntSetting), so they are read with getString;
            // a missing key passes null to the parser along with defVal, and a ClassCastException
            // from a key saved as another type is caught, leaving defVal.
            value = parser.parseIntOrDefault(prefs.getString(key, null), defVal);
        }
        catch (Exception e)
        {}

        return value;
    }

    public long getLongSetting(String key, long defVal)
    {
        long value = defVal;
        try
        {
            // Same string-backed scheme as getIntSetting, so a value written by putIntSetting can
            // also be read here.
            value = parser.parseLongOrDefault(prefs.getString(key, null), defVal);
        }
        catch (Exception e)
        {}

        return value;
    }

    public String getStringSetting(String key, String defVal)
    {
        String value = defVal;
        try
        {
            value = prefs.getString(key, defVal);
        }
        catch (Exception e)
        {}

        return value;
    }

    public boolean isRatingDone()
    {
        // The key is shared with setRatingDone, so the two must stay spelled alike.
        return getBooleanSetting("RatingDone", false);
    }

    public boolean getBooleanSetting(String key, boolean defVal)
    {
        boolean value = defVal;
        try
        {
            value = prefs.getBoolean(key, defVal);
        }
        catch (Exception e)
        {}

        return value;
    }

    // Writing
    public void setRatingDone()
    {
        putBooleanSetting("RatingDone", true);
    }

    public void putIntSetting(String key, int value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as text, so 42 becomes "42"; it must be read back through getIntSetting or
        // getLongSetting, because prefs.getInt on this key would throw.
        editor.putString(key, "" + value);
        // commit writes synchronously on the calling thread, so the value is on disk when this
        // returns.
        editor.commit();
    }

    public void putLongSetting(String key, long value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, "" + value);
        editor.commit();
    }

    public void putStringSetting(String key, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putBooleanSetting(String key, boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
