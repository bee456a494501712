/*
 * Shows the settings screen backed by the private "SaAppSettings" preferences and copies each
 * change into app.settings, then saves. setupPreferences binds each known key: this fragment
 * becomes the change listener, the default comes from the current setting, and the summary is
 * written. The folder, sort and remove-ads entries also get click handlers that open dialogs or
 * start the purchase. onPreferenceChange converts the new value, refreshes the matching summary
 * and saves all settings; a language change also restarts the activity. onAttach and visibility
 * changes record page 3 as current.
 */
package com.dralafen.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener
{
    VoxApp app;
    MainActivity activity;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        activity = (MainActivity)getActivity();
        activity.settingsFragment = this;
        activity.previousPage = activity.currentPage;
        activity.currentPage = 3;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey)
    {
        activity = (MainActivity)getActivity();
        app = (VoxApp)activity.getApplication();

        // The name and mode are set before addPreferencesFromResource, so the inflated preferences
        // read and write this file.
        getPreferenceManager().setSharedPreferencesName("SaAppSettings");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.settings);
        setupPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        String key = preference.getKey();

        // List values are converted through their string form with a fallback that differs for
        // each key; the switch value is cast straight to Boolean.
        if (key.equals("AudioSource"))
        {
            app.settings.audioSource = app.parser.parseIntOrDefault(newValue.toString(), 1);
            updateAudioSourceSummary();
        }
        else if (key.equals("RecordingFormat"))
        {
            app.settings.recordingFormat = app.parser.parseIntOrDefault(newValue.toString(), 2);
            updateRecordingFormatSummary();
            // Any format other than 1 shows this notice. Format 1 is also the one that disables
            // the bitrate entry in updateBitrateSummary.
            if (app.settings.recordingFormat != 1)
                app.showLongToast(R.string.pause_disabled_info);
        }
        else if (key.equals("SampleRate"))
        {
            app.settings.sampleRate = app.parser.parseIntOrDefault(newValue.toString(), 2);
            updateSampleRateSummary();
        }
        else if (key.equals("EncoderBitate"))
        {
            app.settings.encoderBitrate = app.parser.parseIntOrDefault(newValue.toString(), 4);
            updateBitrateSummary();
        }
        else if (key.equals("StatusBarEnabled"))
        {
            app.settings.statusBarEnabled = (Boolean)newValue;
            app.updateStatusBar();
        }
        else if (key.equals("RecordingsFolder"))
        {
            // Only the summary is refreshed here; the folder itself is picked through the dialog
            // opened by the click listener.
            updateFolderSummary();
        }
        else if (key.equals("Language"))
        {
            app.settings.language = app.parser.parseIntOrZero(newValue.toString());
            updateLanguageSummary();
        }

        // Saved for every key, including keys with no branch above, and before any restart.
        app.settings.saveSettings();

        // Restart the activity so the new language takes effect
        if (key.equals("Language"))
        {
            // app.ready is set, then the activity is finished and started again with its own
            // launching intent, so the screens are rebuilt.
            app.ready = true;
            Intent intent = activity.getIntent();
            activity.finish();
            startActivity(intent);
        }

        // Returning true lets the preference store newValue.
        return true;
    }

    /**
     * Each findPreference result is used without a null check, so every key named here must exist
     * in R.xml.settings.
     */
    void setupPreferences()
    {
        bindPreference(findPreference("AudioSource"));
        bindPreference(findPreference("RecordingFormat"));
        bindPreference(findPreference("SampleRate"));
        bindPreference(findPreference("EncoderBitate"));
        bindPreference(findPreference("StatusBarEnabled"));
        bindPreference(findPreference("Language"));

        Preference folderPreference = findPreference("RecordingsFolder");
        bindPreference(folderPreference);
        folderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p)
            {
                if (app.storageAvailable)
                    new RecordingDialogs(app, activity).showFolderChooser();
                else
                    app.showShortToast(R.string.storage_not_available);

                // Returning false reports the click as not handled.
                return false;
            }
        });

        bindPreference(findPreference("VersionName"));

        Preference sortPreference = findPreference("SortRecordings");
        bindPreference(sortPreference);
        sortPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference p)
            {
                new RecordingDialogs(app, activity).showSortDialog();
                return false;
            }
        });

        Preference removeAdsPreference = findPreference("RemoveAds");
        // When launchCount is 1, the remove-ads entry is removed from GeneralCategory; otherwise a
        // click starts the purchase through the activity.
        if (app.settings.launchCount == 1)
        {
            PreferenceScreen generalCategory = (PreferenceScreen)findPreference("GeneralCategory");
            generalCategory.removePreference(removeAdsPreference);
        }
        else
        {
            removeAdsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference p)
                {
                    activity.purchaseRemoveAds();
                    return false;
                }
            });
        }
    }

    void updateLanguageSummary()
    {
        Preference languagePreference = findPreference("Language");

        // Only languages 0 and 1 get a summary; any other value leaves the previous summary in
        // place.
        if (app.settings.language == 0)
            languagePreference.setSummary(getResources().getString(R.string.default_));
        else if (app.settings.language == 1)
            languagePreference.setSummary(getResources().getString(R.string.english));
    }

    /**
     * Failures, such as a missing package entry, are printed and leave the summary unchanged.
     */
    void updateVersionSummary()
    {
        try
        {
            Preference versionPreference = findPreference("VersionName");
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionPreference.setSummary(getResources().getString(R.string.version) + " " + pInfo.versionName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void updateSortSummary()
    {
        try
        {
            Preference sortPreference = findPreference("SortRecordings");
            String prefix;

            // Order 0 is date, 2 is size and 3 is duration; 1 and any other value fall to name.
            switch (app.settings.sortOrder)
            {
                case 0:
                    prefix = app.loadString(R.string.date);
                    break;
                case 2:
                    prefix = app.loadString(R.string.size);
                    break;
                case 3:
                    prefix = app.loadString(R.string.duration);
                    break;
                default:
                    prefix = app.loadString(R.string.name);
                    break;
            }

            // Direction 0 means ascending and any other value descending, e.g. "Size descending".
            sortPreference.setSummary((app.settings.sortDir == 0) ? (prefix + " " + app.loadString(R.string.ascending).toLowerCase()) : (prefix + " " + app.loadString(R.string.descending).toLowerCase()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void updateFolderSummary()
    {
        findPreference("RecordingsFolder").setSummary(app.settings.recordingsFolder);
    }

    public void updateAudioSourceSummary()
    {
        findPreference("AudioSource").setSummary(app.loadString(app.settings.getAudioSourceLabelRes()));
    }

    public void updateRecordingFormatSummary()
    {
        findPreference("RecordingFormat").setSummary(app.loadString(app.settings.getRecordingFormatLabelRes()));
        // Refreshed together, because the bitrate entry's state depends on the format.
        updateBitrateSummary();
    }

    public void updateSampleRateSummary()
    {
        findPreference("SampleRate").setSummary(app.loadString(app.settings.getSampleRateLabelRes()));
    }

    public void updateBitrateSummary()
    {
        Preference encoderBitratePreference = findPreference("EncoderBitate");

        // Format 1 disables the bitrate entry and shows a not-available summary; other formats
        // enable it and show the current bitrate label.
        if (app.settings.recordingFormat != 1)
        {
            encoderBitratePreference.setSummary(app.loadString(app.settings.getEncoderBitrateLabelRes()));
            encoderBitratePreference.setEnabled(true);
        }
        else
        {
            encoderBitratePreference.setSummary(app.loadString(R.string.encoder_bitrate_not_available));
            encoderBitratePreference.setEnabled(false);
        }
    }

    void bindPreference(Preference preference)
    {
        // Keys are matched exactly, and the same strings appear in setupPreferences and
        // onPreferenceChange, so renaming a key means changing it in all three places.
        String key = preference.getKey();
        preference.setOnPreferenceChangeListener(this);

        if (key.equals("AudioSource"))
        {
            // The default comes from app.settings as it is at this moment, and the summary is
            // written right away.
            preference.setDefaultValue(app.settings.audioSource);
            updateAudioSourceSummary();
        }
        else if (key.equals("RecordingFormat"))
        {
            preference.setDefaultValue(app.settings.recordingFormat);
            updateRecordingFormatSummary();
        }
        else if (key.equals("Language"))
        {
            preference.setDefaultValue(app.settings.language);
            updateLanguageSummary();
        }
        else if (key.equals("SampleRate"))
        {
            preference.setDefaultValue(app.settings.sampleRate);
            updateSampleRateSummary();
        }
        else if (key.equals("EncoderBitate"))
        {
            preference.setDefaultValue(app.settings.encoderBitrate);
            updateBitrateSummary();
        }
        else if (key.equals("RecordingsFolder"))
        {
            preference.setDefaultValue(app.settings.recordingsFolder);
            updateFolderSummary();
        }
        else if (key.equals("StatusBarEnabled"))
        {
            // StatusBarEnabled gets a default but no summary.
            preference.setDefaultValue(app.settings.statusBarEnabled);
        }
        else if (key.equals("SortRecordings"))
        {
            updateSortSummary();
        }
        else if (key.equals("VersionName"))
        {
            updateVersionSummary();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // activity is null until onAttach, so earlier hints change nothing.
        if (isVisibleToUser && activity != null)
        {
            activity.previousPage = activity.currentPage;
            activity.currentPage = 3;
        }
    }
}
