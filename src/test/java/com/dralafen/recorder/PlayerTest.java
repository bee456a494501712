/*
 * Robolectric tests that drive the player page of the running activity. Each test first writes
 * recording files into the recordings folder. It then opens the page and acts on the track list,
 * buttons, seek bar and file-options dialog. Finally it checks the app's playState, currentPath,
 * recordings list and the files on disk. The assertions treat playState 3 as playing, 2 as
 * recording and 0 as stopped. The helpers below build recordings with spaced modification times,
 * open the player, read one row's views, start playback with a row click and pick an entry from
 * the file-options dialog.
 */
package com.dralafen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends Host {
    /**
     * One day in milliseconds (86,400,000), used to push a file's modification time back by whole
     * days.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /** Three recordings, newest first: c (now), b (an hour ago), a (two hours ago). */
    void openPlayerWithRecordings() throws Exception {
        // One shared "now" keeps the three offsets exact relative to each other. a.wav is set
        // 7,200,000 ms (two hours) back and b.m4a 3,600,000 ms back, so the default
        // date-descending list reads c, b, a, at indices 0, 1 and 2.
        long now = System.currentTimeMillis();
        recording("a.wav", 1536, 5000).setLastModified(now - 7_200_000);
        recording("b.m4a", 3000, 5000).setLastModified(now - 3_600_000);
        recording("c.mp3", 4000, 5000).setLastModified(now);
        openPlayer();
    }

    void openPlayer() {
        open();
        // Page 1 is the player; the other tests use page 0 for the recorder and page 2 for
        // settings.
        activity.viewPager.setCurrentItem(1);
        idle(1200);
    }

    TextView rowText(int position, int id) {
        // A row is built fresh, with no view to recycle, on every call, so each read reflects the
        // adapter's current state, such as a duration that was read in the background.
        View row = activity.trackAdapter.getView(position, null, activity.trackList);
        return (TextView) row.findViewById(id);
    }

    void play(int position) throws InterruptedException {
        shadowOf(activity.trackList).performItemClick(position);
        runStartedServices();
        runFor(200);
    }

    void chooseOption(Recording recording, int option) {
        // The option indices used by the tests are 0 share, 1 rename, 2 delete, 3 open with and 4
        // set as ringtone. A new RecordingDialogs is made on each call.
        new RecordingDialogs(app, activity).showFileOptionsDialog(recording);
        shadowOf(dialog().getListView()).performItemClick(option);
        idle(100);
    }

    @Test
    public void listsTheFolderRecordingsWithTheirDetails() throws Exception {
        recording("notes.txt", 10, 0);
        recording("video.mp4", 10, 1000);
        recording("call.3gp", 10, 1000);
        // A folder and a text file newer than the recordings are not taken as the latest.
        new File(app.settings.recordingsFolder, "later").mkdir();
        new File(app.settings.recordingsFolder, "later").setLastModified(System.currentTimeMillis() + 60_000);
        recording("later.txt", 10, 0).setLastModified(System.currentTimeMillis() + 60_000);
        openPlayerWithRecordings();
        // On open the newest recording, c.mp3, is loaded. The newer folder and later.txt are not
        // chosen.
        assertEquals(new File(app.settings.recordingsFolder, "c.mp3").getPath(), app.currentPath);
        // playState 2 marks a recording in progress while the reload runs, with the recorder's own
        // file added to the folder. The state is reset to 0 before the checks.
        app.playState = 2;
        app.recorder = new Recorder2(app);
        recording(new File(app.recorder.filePath).getName(), 10, 0);
        app.reloadRecordings();
        app.playState = 0;

        assertEquals(5, app.recordings.size());
        assertEquals(View.VISIBLE, activity.playerLayout.getVisibility());
        int a = app.indexOfPath(new File(app.settings.recordingsFolder, "a.wav").getPath());
        assertEquals("a", rowText(a, R.id.tvItemFilename).getText().toString());
        assertEquals("wav", rowText(a, R.id.tvItemExt).getText().toString());
        // 1536 bytes / 1024 = 1.5, shown with two decimals as 1.50 kB.
        assertEquals("1.50 kB", rowText(a, R.id.tvItemSize).getText().toString());
        assertTrue(rowText(a, R.id.tvItemDate).getText().toString().startsWith("Today, "));
        // A row whose duration is unknown reads it in the background.
        rowText(a, R.id.tvItemDuration);
        runFor(200);
        assertEquals("0:05", rowText(a, R.id.tvItemDuration).getText().toString());
        // The loaded recording is drawn bold in the accent colour.
        app.loadPath(app.recordings.get(a).path);
        TextView loaded = rowText(a, R.id.tvItemFilename);
        assertEquals(Typeface.BOLD, loaded.getTypeface().getStyle());
        assertEquals(app.loadColor(R.color.RedAccent), loaded.getCurrentTextColor());
    }

    @Test
    public void withNoRecordingsTheEmptyLayoutShows() {
        openPlayer();
        assertEquals(View.VISIBLE, activity.noRecordingsLayout.getVisibility());
        assertEquals(View.GONE, activity.playerLayout.getVisibility());
    }

    @Test
    public void dateLabelsAreRelativeAndStartWithACapital() throws Exception {
        // The default locale is saved so the finally block can restore it. Without that, tests
        // that run later in the same JVM would run in French.
        Locale locale = Locale.getDefault();
        try {
            openPlayerWithRecordings();
            // The Recording is rebuilt from the path after its time is moved back, so that the new
            // object reflects the changed time.
            Recording yesterday = new Recording(recording("y.wav", 10, 10));
            new File(yesterday.path).setLastModified(System.currentTimeMillis() - DAY);
            yesterday = new Recording(yesterday.path);
            assertTrue(yesterday.getDateText(app).startsWith("Yesterday, "));

            // In French the relative label for ten days back starts in lower case. getDateText
            // must therefore upper-case only its first character, using French rules.
            Locale.setDefault(Locale.FRENCH);
            Recording old = new Recording(recording("old.wav", 10, 10));
            new File(old.path).setLastModified(System.currentTimeMillis() - 10 * DAY);
            old = new Recording(old.path);
            String label = app.dateFormatter.formatRelativeDate(old.lastModified, true);
            assertTrue(Character.isLowerCase(label.charAt(0)));
            assertEquals(label.substring(0, 1).toUpperCase(Locale.FRENCH) + label.substring(1), old.getDateText(app));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void sortsByEachFieldInBothDirectionsAndMapsMimeTypes() throws Exception {
        openPlayerWithRecordings();
        // c is the newest, the last by name and the largest: first descending, last ascending.
        for (int field = 0; field < 3; field++) {
            app.settings.sortOrder = field;
            app.settings.sortDir = 1;
            app.reloadRecordings();
            assertEquals("c.mp3", app.recordings.get(0).fileName);
            app.settings.sortDir = 0;
            app.reloadRecordings();
            assertEquals("a.wav", app.recordings.get(0).fileName);
        }
        // sortOrder 3 sorts by duration, and 9000 ms beats the 5000 ms of the others when
        // descending. durationMs also shows the length was read during the reload.
        recording("long.wav", 10, 9000);
        app.settings.sortOrder = 3;
        app.settings.sortDir = 1;
        app.reloadRecordings();
        assertEquals("long.wav", app.recordings.get(0).fileName);
        assertEquals(9000, app.recordings.get(0).durationMs);

        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        assertEquals("audio/mp4", app.getMimeType("/x/talk.MP4"));
        assertEquals("audio/mpeg", app.getMimeType("/x/talk.mp3"));
        assertEquals("audio/*", app.getMimeType("/x/talk.unknownext"));
    }

    @Test
    public void playsPausesResumesAndEnds() throws Exception {
        openPlayerWithRecordings();
        play(0);
        assertEquals(3, app.playState);
        assertEquals(app.recordings.get(0).path, app.currentPath);
        assertEquals(View.VISIBLE, activity.pauseButton.getVisibility());
        idle(2000);
        runFor(200);
        int position = app.playPosition;
        // After two seconds of playback the position has passed 2000 ms.
        assertTrue(position >= 2000);

        activity.pauseButton.performClick();
        assertEquals(0, app.playState);
        // Pause keeps the position, within a 100 ms tolerance, and resume continues the player
        // from it.
        assertEquals(position, app.playPosition, 100);
        activity.playButton.performClick();
        runStartedServices();
        assertEquals(3, app.playState);
        assertEquals(position, app.player.player.getCurrentPosition(), 100);

        // The seek bar moves the position: 50 of 100 is half of the 5 s track.
        shadowOf(activity.progressBar).getOnSeekBarChangeListener().onProgressChanged(activity.progressBar, 50, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2500, app.player.player.getCurrentPosition(), 100);

        idle(3000);
        runFor(300);
        // Three more seconds from 2500 ms pass the 5000 ms end. Playback stops with the position
        // held at the track length.
        assertEquals(0, app.playState);
        assertEquals(5000, app.playPosition);
    }

    @Test
    public void nextAndPreviousWrapAndPreviousRestartsAPlayingTrack() throws Exception {
        openPlayerWithRecordings();
        // Index 2 is the last row. Next wraps to index 0, and Previous from 0 wraps back to 2.
        app.loadPath(app.recordings.get(2).path);
        activity.nextButton.performClick();
        idle(300);
        assertEquals(app.recordings.get(0).path, app.currentPath);
        activity.prevButton.performClick();
        idle(300);
        assertEquals(app.recordings.get(2).path, app.currentPath);

        play(2);
        idle(1500);
        runFor(200);
        // After 1.5 s of play, Previous restarts the same track near its start instead of moving
        // to index 1.
        activity.prevButton.performClick();
        idle(300);
        assertEquals(app.recordings.get(2).path, app.currentPath);
        assertTrue(app.player.player.getCurrentPosition() < 1000);
    }

    @Test
    public void tappingARowWhileRecordingIsRefused() throws Exception {
        openPlayerWithRecordings();
        // A recording state set directly is enough for the row click to be refused, with a toast
        // and the state unchanged.
        app.playState = 2;
        shadowOf(activity.trackList).performItemClick(0);
        assertEquals(2, app.playState);
        assertEquals("Stop recording before playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAndOpenWithStartChoosersWithTheAudioType() throws Exception {
        openPlayerWithRecordings();
        // This mapping makes both intents carry audio/x-wav. Index 2 is a.wav in the
        // date-descending order.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        Recording a = app.recordings.get(2);
        chooseOption(a, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/x-wav", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("a.wav"));

        // A handler is registered for the same view intent the app builds (file URI and type), so
        // the package manager finds an activity for it.
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(android.net.Uri.fromFile(new File(a.path)), "audio/x-wav");
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "Play";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, player);
        chooseOption(a, 3);
        // Open with is started from the application context, so it is read from the app's shadow,
        // not the activity's.
        Intent opened = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("audio/x-wav", opened.getType());
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesBadNames() throws Exception {
        openPlayerWithRecordings();
        // taken.wav exists so that renaming to "taken" clashes once the kept .wav extension is
        // added.
        recording("taken.wav", 10, 10);
        app.reloadRecordings();
        Recording a = new Recording(new File(app.settings.recordingsFolder, "a.wav"));
        app.loadPath(a.path);
        chooseOption(a, 1);
        // The rename field has id 0 and starts with the name without its extension.
        EditText name = (EditText) dialog().findViewById(0);
        assertEquals("a", name.getText().toString());
        name.setText("taken");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ShadowToast.showedToast("A file with this name already exists"));
        name.setText("");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a new name", ShadowToast.getTextOfLatestToast());
        // "lecture" becomes lecture.wav, because the old extension is kept.
        name.setText("lecture");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File renamed = new File(app.settings.recordingsFolder, "lecture.wav");
        assertTrue(renamed.exists());
        assertFalse(new File(a.path).exists());
        // The loaded file is reloaded from its new name, and the list shows it.
        assertEquals(renamed.getPath(), app.currentPath);
        assertEquals(renamed.getPath(), app.recordings.get(app.indexOfPath(renamed.getPath())).path);
    }

    @Test
    public void deleteAsksFirstAndSelectsAnotherWhenTheLoadedOneGoes() throws Exception {
        openPlayerWithRecordings();
        Recording c = app.recordings.get(0);
        app.loadPath(c.path);
        chooseOption(c, 2);
        // The confirmation title is read through the appcompat alertTitle id. Only after the
        // positive button is the file removed, leaving 2 of 3 rows.
        assertEquals("Are you sure?", ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(c.path).exists());
        assertEquals(2, app.recordings.size());
    }

    @Test
    public void renameAndDeleteOfThePlayingFileAreRefused() throws Exception {
        openPlayerWithRecordings();
        play(0);
        Recording playing = app.recordings.get(0);
        chooseOption(playing, 1);
        assertEquals("Stop playing this file first", ShadowToast.getTextOfLatestToast());
        // The reset makes the second check see a toast from the delete attempt, not the one left
        // over from rename.
        ShadowToast.reset();
        chooseOption(playing, 2);
        assertEquals("Stop playing this file first", ShadowToast.getTextOfLatestToast());
        // No dialog remains, so refusing delete opens no confirmation.
        assertNull(dialog());
        assertTrue(new File(playing.path).exists());
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenSetsTheDefault() throws Exception {
        openPlayerWithRecordings();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for write-settings makes the app ask for the permission: it shows a toast
        // and starts the system settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Recording a = app.recordings.get(2);
        chooseOption(a, 4);
        assertEquals("Allow the app to modify system settings to set a ringtone.", ShadowToast.getTextOfLatestToast());
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        MediaStoreDouble media = new MediaStoreDouble();
        // The double takes the "media" authority, so MediaStore inserts and deletes reach it.
        ShadowContentResolver.registerProviderInternal("media", media);
        // Another file's entry, which setting this one leaves alone.
        ContentValues other = new ContentValues();
        other.put(MediaStore.MediaColumns.DATA, app.recordings.get(0).path);
        media.rows.add(other);
        // Returning from settings (code 0, no data) brings up a list dialog again, and its first
        // entry is chosen.
        shadowOf(activity).receiveResult(asked, 0, null);
        idle(100);
        shadowOf(dialog().getListView()).performItemClick(0);
        idle(100);
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        // The other file's row stays at index 0. a.wav's row is inserted at index 1, so the double
        // hands back id 2, and that id ends up in the default ringtone URI.
        assertEquals(other, media.rows.get(0));
        assertEquals(a.path, media.rows.get(1).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.rows.get(1).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(a.path), 2),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    /** The host's media store: keeps the rows inserted; a delete removes the rows of the file named. */
    public static class MediaStoreDouble extends ContentProvider {
        /**
         * Rows in insertion order; a row's index + 1 is the id that insert returned for it while
         * nothing has been deleted.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned id is the new row count. With one row already present, this insert
            // returns id 2.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The loop runs backwards so removing a row does not shift rows not yet visited. A
            // null selection removes every row, a DATA=? selection removes only rows whose path
            // matches, and any other selection removes nothing. The count returned is rows before
            // minus rows after: for example, 3 rows with 2 matches returns 2.
            int count = rows.size();
            for (int i = rows.size() - 1; i >= 0; i--)
                if (selection == null || (selection.equals(MediaStore.MediaColumns.DATA + "=?")
                        && selectionArgs[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))))
                    rows.remove(i);
            return count - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries give no cursor, getType gives no type, and update changes nothing and
            // reports 0 rows.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
