/*
 * Robolectric tests of the settings page and the AppSettings it writes. List preferences are
 * stored as text, with their labels as summaries. Unparsable values fall back to defaults, and
 * changing the language restarts the activity. Values survive into a new AppSettings, the sort
 * dialog stores order and direction and sorts again, and the folder chooser browses, creates and
 * stores folders. Stored values are read straight from the "SaAppSettings" preferences.
 */
package com.dralafen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralafen.pth.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Host {

    /**
     * Page 2 of the pager is settings.
     */
    SettingsFragment openSettings() {
        open();
        activity.viewPager.setCurrentItem(2);
        idle(200);
        return activity.settingsFragment;
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE);
    }

    static String summary(Preference preference) {
        return preference.getSummary().toString();
    }

    @Test
    public void changesAreStoredAsTextWithTheirLabels() {
        SettingsFragment settings = openSettings();
        Preference source = settings.findPreference("AudioSource");
        Preference format = settings.findPreference("RecordingFormat");
        Preference rate = settings.findPreference("SampleRate");
        Preference bitrate = settings.findPreference("EncoderBitate");

        // true means the change was accepted. The value is stored as the text "3" and the summary
        // shows its label.
        assertTrue(source.callChangeListener("3"));
        assertEquals("3", prefs().getString("AudioSource", null));
        assertEquals("Camera microphone", summary(source));

        rate.callChangeListener("1");
        assertEquals("1", prefs().getString("SampleRate", null));
        assertEquals("44.1 kHz", summary(rate));

        bitrate.callChangeListener("6");
        assertEquals("6", prefs().getString("EncoderBitate", null));
        assertEquals("64 kbps", summary(bitrate));

        // Format 4 (MP3) warns that pause needs WAV and enables the bitrate. Format 1 (WAV) gives
        // no toast and disables the bitrate, with a "Not used for WAV" summary.
        format.callChangeListener("4");
        assertEquals("MP3", summary(format));
        assertEquals("Pause is only available for WAV recordings", ShadowToast.getTextOfLatestToast());
        assertTrue(bitrate.isEnabled());

        // The reset makes the zero toast count cover only the WAV change.
        ShadowToast.reset();
        format.callChangeListener("1");
        assertEquals("1", prefs().getString("RecordingFormat", null));
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(bitrate.isEnabled());
        assertEquals("Not used for WAV", summary(bitrate));

        settings.findPreference("StatusBarEnabled").callChangeListener(true);
        assertTrue(prefs().getBoolean("StatusBarEnabled", false));

        assertEquals("Version 1.0", summary(settings.findPreference("VersionName")));
    }

    @Test
    public void unparsableValuesFallBackToTheirDefaults() {
        SettingsFragment settings = openSettings();
        // "x", "" and "9x" fall back to audioSource 1, recordingFormat 2 and encoderBitrate 4.
        // Loading a new AppSettings with "fast" stored likewise falls back to sampleRate 4.
        settings.findPreference("AudioSource").callChangeListener("x");
        settings.findPreference("RecordingFormat").callChangeListener("");
        settings.findPreference("EncoderBitate").callChangeListener("9x");
        assertEquals(1, app.settings.audioSource);
        assertEquals(2, app.settings.recordingFormat);
        assertEquals(4, app.settings.encoderBitrate);

        prefs().edit().putString("SampleRate", "fast").commit();
        assertEquals(4, new AppSettings(app).sampleRate);
    }

    @Test
    public void englishRestartsTheActivity() {
        SettingsFragment settings = openSettings();
        // Choosing "1" (English) stores it, finishes this activity and starts MainActivity again.
        settings.findPreference("Language").callChangeListener("1");
        assertEquals("1", prefs().getString("Language", null));
        assertEquals("English", summary(settings.findPreference("Language")));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedValuesComeBackOnTheNextStart() {
        open();
        app.settings.sampleRate = 2;
        app.settings.sortOrder = 3;
        app.settings.sortDir = 0;
        app.settings.recordingsFolder = "/music";
        // saveSettings writes the fields, while the recording number is written on its own through
        // putIntSetting. A new AppSettings reads all of them back.
        app.settings.saveSettings();
        app.settings.putIntSetting("LastRecordingNumber", 7);

        AppSettings next = new AppSettings(app);
        assertEquals(2, next.sampleRate);
        assertEquals(3, next.sortOrder);
        assertEquals(0, next.sortDir);
        assertEquals("/music", next.recordingsFolder);
        assertEquals(7, next.lastRecordingNumber);
    }

    @Test
    public void sortDialogStoresOrderAndDirectionAndResorts() throws Exception {
        // small.wav is the older file, so the default date-descending order lists large.wav first.
        recording("small.wav", 100, 1000).setLastModified(1_000_000_000_000L);
        recording("large.wav", 5000, 1000).setLastModified(1_100_000_000_000L);
        SettingsFragment settings = openSettings();
        assertEquals("Date descending", summary(settings.findPreference("SortRecordings")));

        settings.findPreference("SortRecordings").performClick();
        ListView rows = dialog().getListView();
        // The checked row starts at the current order, 0 (date).
        assertEquals(0, rows.getCheckedItemPosition());
        rows.setItemChecked(2, true);
        // Positive stores ascending (sortDir 0), so size ascending puts the 100-byte small.wav
        // first.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, app.settings.sortOrder);
        assertEquals(0, app.settings.sortDir);
        assertEquals("small.wav", app.recordings.get(0).fileName);
        assertEquals("Size ascending", summary(settings.findPreference("SortRecordings")));

        settings.findPreference("SortRecordings").performClick();
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
        dialog().getListView().setItemChecked(1, true);
        // Negative stores descending. Both values are saved as text "1". By name descending,
        // "small" sorts after "large" and comes first.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", prefs().getString("SortOrder", null));
        assertEquals("1", prefs().getString("SortDir", null));
        assertEquals("small.wav", app.recordings.get(0).fileName);
        assertEquals("Name descending", summary(settings.findPreference("SortRecordings")));
    }

    @Test
    public void folderChooserNavigatesCreatesResetsAndStoresAReadableFolder() {
        SettingsFragment settings = openSettings();
        String home = app.settings.recordingsFolder;
        new File(home, "music").mkdirs();
        settings.findPreference("RecordingsFolder").performClick();
        // getRootView reaches the dialog's whole custom view, holding the list, path text and
        // buttons.
        View view = dialog().findViewById(R.id.listFolders).getRootView();
        ListView folders = (ListView) view.findViewById(R.id.listFolders);
        TextView path = (TextView) view.findViewById(R.id.txtFolder);
        assertEquals(home, path.getText().toString());
        // ".." comes first, followed by the subfolders.
        assertEquals("..", folders.getAdapter().getItem(0));
        assertEquals("music", folders.getAdapter().getItem(1));

        // Clicking music opens it, and ".." goes back up.
        shadowOf(folders).performItemClick(1);
        assertEquals(home + "/music", path.getText().toString());
        shadowOf(folders).performItemClick(0);
        assertEquals(home, path.getText().toString());

        view.findViewById(R.id.btnNewFolder).performClick();
        ((EditText) view.findViewById(R.id.txtNewFolderName)).setText("talks");
        // Creating the folder moves into it and hides the create button.
        view.findViewById(R.id.btnCreateFolder).performClick();
        assertTrue(new File(home, "talks").isDirectory());
        assertEquals(home + "/talks", path.getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.btnCreateFolder).getVisibility());

        // Positive stores the path in settings, preferences and summary, then closes the dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(home + "/talks", app.settings.recordingsFolder);
        assertEquals(home + "/talks", prefs().getString("RecordingsFolder", null));
        assertEquals(home + "/talks", summary(settings.findPreference("RecordingsFolder")));
        assertNull(dialog());

        settings.findPreference("RecordingsFolder").performClick();
        // Neutral resets the shown path to the default folder and leaves the dialog open.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(app.settings.getDefaultRecordingsFolder(), ((TextView) dialog().findViewById(R.id.txtFolder)).getText().toString());
    }

    @Test
    public void folderWithoutAccessIsRefused() {
        SettingsFragment settings = openSettings();
        // Tests run as root, who may write anywhere: a folder removed behind the chooser has no
        // access either.
        File gone = new File(app.settings.recordingsFolder, "gone");
        gone.mkdirs();
        settings.findPreference("RecordingsFolder").performClick();
        shadowOf((ListView) dialog().findViewById(R.id.listFolders)).performItemClick(1);
        // The folder is removed after it was selected, so pressing positive is refused with a
        // toast. The setting is unchanged and the dialog stays open.
        gone.delete();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No access to this folder, choose another one", ShadowToast.getTextOfLatestToast());
        assertFalse(app.settings.recordingsFolder.endsWith("gone"));
        assertTrue(dialog().isShowing());
    }
}
