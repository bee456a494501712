/*
 * Drives the app's three notifications, read by id from the NotificationManager shadow: 1 while
 * recording, 2 while playing, and 3 for the status-bar entry. A notification action is tapped by
 * taking the intent saved in its PendingIntent and handing it to the running activity. The
 * status-bar entry is inflated from its RemoteViews so its buttons can be clicked.
 */
package com.dralafen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends Host {

    Notification notification(int id) {
        // Returns null once the notification with that id is cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String title(Notification notification) {
        // Title and text are read from the extras the notification carries.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Taps a notification action: its PendingIntent reaches the running activity. */
    void tap(Notification.Action action) {
        // The saved intent is what the PendingIntent would deliver; it must target MainActivity,
        // and newIntent hands it to the activity as onNewIntent.
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller.newIntent(intent);
        idle(1000);
    }

    /** The status-bar entry's view, as the notification shade shows it. */
    View statusBarEntry() {
        // Applies the RemoteViews to a new parent so the test can find its views and click them.
        return notification(3).contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void recordingNotificationShowsStateTimeAndActions() throws Exception {
        // Format 1 records through AudioRecord, fed by the sample source that Host installs.
        startRecording(1);
        // The notifications show while the app is not in front.
        controller.pause();
        // Real time lets the writer thread write and the service refresh the notification.
        runFor(600);
        Notification recording = notification(1);
        assertEquals("Recording…", title(recording));
        // Elapsed time under ten seconds, then the size in kB.
        assertTrue(text(recording).matches("0:0\\d \\(.* kB\\)"));
        assertEquals("Stop", recording.actions[0].title.toString());
        assertEquals("Pause", recording.actions[1].title.toString());

        tap(recording.actions[1]);
        // In playState 4 the writer thread keeps reading but Recorder2 writes nothing.
        assertEquals(4, app.playState);
        runFor(600);
        assertEquals("Recording paused", title(notification(1)));
        assertEquals("Resume", notification(1).actions[1].title.toString());
        tap(notification(1).actions[1]);
        assertEquals(2, app.playState);

        // Stop is refused within a second of pressing Record, so the test waits that out.
        waitForClickGate();
        tap(notification(1).actions[0]);
        assertEquals(1, app.playState);
        // Stop leaves playState 1 and cancels the recording notification.
        assertNull(notification(1));
    }

    @Test
    public void otherFormatsOfferNoPause() throws Exception {
        // Format 2 records MPEG-4 through MediaRecorder, for which Recorder2 has no pause, so only
        // Stop is offered.
        startRecording(2);
        controller.pause();
        runFor(600);
        assertEquals(1, notification(1).actions.length);
    }

    @Test
    public void playingNotificationShowsTheFileAndStops() throws Exception {
        // Only 100 bytes on disk, given a 60-second duration for the media player shadow.
        File talk = recording("talk.wav", 100, 60_000);
        // A recording notification shows first.
        startRecording(1);
        controller.pause();
        runFor(600);
        assertEquals("Recording…", title(notification(1)));
        controller.resume();
        stopRecording();
        activity.viewPager.setCurrentItem(1);
        idle(1200);
        // Clicks the file's row in the list, which starts the player service.
        shadowOf(activity.trackList).performItemClick(app.indexOfPath(talk.getPath()));
        runStartedServices();
        controller.pause();
        // Two seconds of looper time then a real second let the playing notification show two
        // seconds played.
        idle(2000);
        runFor(1100);
        Notification playing = notification(2);
        assertEquals("Playing…", title(playing));
        assertEquals("talk.wav 0:02", text(playing));
        // Tapping the notification body asks the activity to show the player.
        assertTrue(shadowOf(playing.contentIntent).getSavedIntent().getBooleanExtra("SHOW_PLAYER", false));

        tap(playing.actions[0]);
        // Stop sets playState 0, which ends the service's loop.
        assertEquals(0, app.playState);
        runFor(300);
        // The service stops itself once playback ends; the host then destroys it.
        android.app.Service player = services.get(services.size() - 1);
        assertTrue(shadowOf(player).isStoppedBySelf());
        player.onDestroy();
        assertNull(notification(2));
    }

    @Test
    public void statusBarEntryRecordsAndShowsTheCloseTip() throws Exception {
        open();
        app.settings.statusBarEnabled = true;
        controller.pause();
        assertEquals("No recordings", ((TextView) statusBarEntry().findViewById(R.id.txtStatusBarSubtitle)).getText().toString());
        recording("talk.wav", 100, 1000);
        // Both calls are needed: the list is read again, then the stats the subtitle shows are
        // updated.
        app.reloadRecordings();
        app.updateStats();
        assertEquals("Recordings: 1", ((TextView) statusBarEntry().findViewById(R.id.txtStatusBarSubtitle)).getText().toString());

        statusBarEntry().findViewById(R.id.imgStatusBarClose).performClick();
        // The click starts MainActivity; its intent is passed to the activity as a new intent.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle(1000);
        assertEquals("Turn the status bar entry off in Settings", ShadowToast.getTextOfLatestToast());
        // Page 2 is Settings, where the entry can be turned off.
        assertEquals(2, activity.viewPager.getCurrentItem());

        statusBarEntry().findViewById(R.id.imgStatusBarAddRecording).performClick();
        // With the activity in front, the add-recording intent switches to the Recorder page and
        // starts recording.
        controller.resume();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle(1500);
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(2, app.playState);
        // Recording runs in a service, which must be started before the recorder reports started.
        runStartedServices();
        assertTrue(app.recorder.isStarted());
    }

    @Test
    public void turningTheStatusBarSettingOffCancelsTheEntry() {
        open();
        activity.viewPager.setCurrentItem(2);
        idle(200);
        // callChangeListener runs only the preference's listener, without storing the value.
        activity.settingsFragment.findPreference("StatusBarEnabled").callChangeListener(true);
        // The hidden flag is cleared so updateStatusBar posts the entry.
        app.notificationHidden = false;
        app.updateStatusBar();
        assertTrue(notification(3) != null);
        activity.settingsFragment.findPreference("StatusBarEnabled").callChangeListener(false);
        assertNull(notification(3));
    }

    @Test
    public void bootReloadsTheRecordingsAndStats() throws Exception {
        open();
        assertEquals(0, app.recordingCount);
        recording("talk.wav", 100, 1000);
        // The broadcast is limited to this package, so the app's own receiver gets it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(100);
        assertEquals(1, app.recordings.size());
        assertEquals(1, app.recordingCount);
        // Its duration is not read yet, so it adds nothing to the total.
        assertEquals(0, app.totalDuration);
    }
}
