package com.dralafen.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

/**
 * Settings page: keeps the preference widgets, app.settings and the summary texts in step with
 * each other.
 */
public class SettingsFragment extends android.support.v7.preference.e implements Preference.c
{
    VoxApp app;
    MainActivity activity;

    @Override
    public void a(Context context)
    {
        super.a(context);

        activity = (MainActivity)i();
        activity.settingsFragment = this;
        activity.previousPage = activity.currentPage;
        activity.currentPage = 3;
    }

    @Override
    public void a(Bundle bundle, String s)
    {
        activity = (MainActivity)i();
        app = (VoxApp)activity.getApplication();

        // Preferences are read from the private "SaAppSettings" file; this must be set before the
        // XML is loaded.
        a().a("SaAppSettings");
        a().a(Context.MODE_PRIVATE);

        d(R.xml.settings);
        setupPreferences();
    }

    @Override
    public boolean a(Preference preference, Object newValue)
    {
        boolean handled = true;
        // The key "EncoderBitate" is used as spelled in this class and must match the preference
        // XML.
        String key = preference.B();

        if (key.equals("AudioSource"))
        {
            // The fallback values 1, 2, 2 and 4 apply when the new value does not parse; the
            // language parse takes no fallback.
            app.settings.audioSource = app.parser.parseInt(newValue.toString(), 1);
            updateAudioSourceSummary();
        }
        else if (key.equals("RecordingFormat"))
        {
            app.settings.recordingFormat = app.parser.parseInt(newValue.toString(), 2);
            updateRecordingFormatSummary();
            // Any format other than 1 shows the pause-disabled notice.
            if (app.settings.recordingFormat != 1)
                app.showMessage(R.string.pause_disabled_info);
        }
        else if (key.equals("SampleRate"))
        {
            app.settings.sampleRate = app.parser.parseInt(newValue.toString(), 2);
            updateSampleRateSummary();
        }
        else if (key.equals("EncoderBitate"))
        {
            app.settings.encoderBitrate = app.parser.parseInt(newValue.toString(), 4);
            updateBitrateSummary();
        }
        else if (key.equals("StatusBarEnabled"))
        {
            app.settings.statusBarEnabled = (Boolean)newValue;
            app.updateStatusBar();
        }
        else if (key.equals("RecordingsFolder"))
        {
            updateFolderSummary();
        }
        else if (key.equals("Language"))
        {
            app.settings.language = app.parser.parseInt(newValue.toString());
            updateLanguageSummary();
        }

        // Settings are saved after every change, including keys that are not handled above.
        app.settings.save();

        // Restart the activity so the new language takes effect
        if (key.equals("Language"))
        {
            app.ready = true;
            Intent intent = activity.getIntent();
            activity.finish();
            a(intent);
        }

        // Always returns true, so every change is accepted and stored.
        return handled;
    }

    void setupPreferences()
    {
        bindPreference(a("AudioSource"));
        bindPreference(a("RecordingFormat"));
        bindPreference(a("SampleRate"));
        bindPreference(a("EncoderBitate"));
        bindPreference(a("StatusBarEnabled"));
        bindPreference(a("Language"));

        Preference folderPreference = a("RecordingsFolder");
        bindPreference(folderPreference);
        folderPreference.a(new Preference.d()
        {
            @Override
            public boolean a(Preference p)
            {
                if (app.storageAvailable)
                    new RecordingDialogs(app, activity).showFolderChooser();
                else
                    app.showShortToast(R.string.storage_not_available);

                // Returning false leaves the click to the dialog; the summary is updated when the
                // folder change event fires.
                return false;
            }
        });

        bindPreference(a("VersionName"));

        Preference sortPreference = a("SortRecordings");
        bindPreference(sortPreference);
        sortPreference.a(new Preference.d()
        {
            @Override
            public boolean a(Preference p)
            {
                new RecordingDialogs(app, activity).showSortDialog();
                return false;
            }
        });

        Preference removeAdsPreference = a("RemoveAds");
        // Once ads are removed, the entry is taken out of the screen instead of being bound to a
        // purchase action.
        if (app.settings.adsRemoved == 1)
        {
            PreferenceScreen generalCategory = (PreferenceScreen)a("GeneralCategory");
            generalCategory.e(removeAdsPreference);
        }
        else
        {
            removeAdsPreference.a(new Preference.d()
            {
                @Override
                public boolean a(Preference p)
                {
                    activity.purchaseRemoveAds();
                    return false;
                }
            });
        }
    }

    void updateLanguageSummary()
    {
        Preference languagePreference = a("Language");

        if (app.settings.language == 0)
            languagePreference.a(j().getString(R.string.default_));
        else if (app.settings.language == 1)
            languagePreference.a(j().getString(R.string.english));
    }

    void updateVersionSummary()
    {
        try
        {
            Preference versionPreference = a("VersionName");
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionPreference.a(j().getString(R.string.version) + " " + pInfo.versionName);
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
            Preference sortPreference = a("SortRecordings");
            String prefix;

            // Field 1 and any unknown value fall through to the default, sorting by name.
            switch (app.settings.sortField)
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

            // Order 0 means ascending and any other value descending, e.g. "Size descending".
            sortPreference.a((app.settings.sortOrder == 0) ? (prefix + " " + app.loadString(R.string.ascending).toLowerCase()) : (prefix + " " + app.loadString(R.string.descending).toLowerCase()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void updateFolderSummary()
    {
        a("RecordingsFolder").a(app.settings.recordingsFolder);
    }

    public void updateAudioSourceSummary()
    {
        a("AudioSource").a(app.loadString(app.settings.audioSourceNameRes()));
    }

    public void updateRecordingFormatSummary()
    {
        a("RecordingFormat").a(app.loadString(app.settings.formatNameRes()));
        updateBitrateSummary();
    }

    public void updateSampleRateSummary()
    {
        a("SampleRate").a(app.loadString(app.settings.sampleRateNameRes()));
    }

    public void updateBitrateSummary()
    {
        Preference encoderBitratePreference = a("EncoderBitate");

        // Format 1 has no encoder bitrate, so the entry is disabled and explains why.
        if (app.settings.recordingFormat != 1)
        {
            encoderBitratePreference.a(app.loadString(app.settings.bitrateNameRes()));
            encoderBitratePreference.a(true);
        }
        else
        {
            encoderBitratePreference.a(app.loadString(R.string.encoder_bitrate_not_available));
            encoderBitratePreference.a(false);
        }
    }

    void bindPreference(Preference preference)
    {
        String key = preference.B();
        // Registers this fragment for change events, then shows the stored value and its summary.
        preference.a(this);

        if (key.equals("AudioSource"))
        {
            preference.b(app.settings.audioSource);
            updateAudioSourceSummary();
        }
        else if (key.equals("RecordingFormat"))
        {
            preference.b(app.settings.recordingFormat);
            updateRecordingFormatSummary();
        }
        else if (key.equals("Language"))
        {
            preference.b(app.settings.language);
            updateLanguageSummary();
        }
        else if (key.equals("SampleRate"))
        {
            preference.b(app.settings.sampleRate);
            updateSampleRateSummary();
        }
        else if (key.equals("EncoderBitate"))
        {
            preference.b(app.settings.encoderBitrate);
            updateBitrateSummary();
        }
        else if (key.equals("RecordingsFolder"))
        {
            preference.b(app.settings.recordingsFolder);
            updateFolderSummary();
        }
        else if (key.equals("StatusBarEnabled"))
        {
            preference.b(app.settings.statusBarEnabled);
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
    public void e(boolean isVisibleToUser)
    {
        super.e(isVisibleToUser);

        if (isVisibleToUser && activity != null)
        {
            activity.previousPage = activity.currentPage;
            activity.currentPage = 3;
        }
    }
}
