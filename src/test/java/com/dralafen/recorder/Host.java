package com.dralafen.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for the tests: grants what a person grants, gives the recordings folder
 * its free space, starts MainActivity, and runs the services it starts, as the system would.
 */
public abstract class Host {
    VoxApp app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    List<Service> services = new ArrayList<>();
    List<MainActivity> opened = new ArrayList<>();

    VoxApp app() {
        // This is fetched lazily, so a test can change settings through app() before open() builds
        // the activity.
        if (app == null)
            app = (VoxApp) RuntimeEnvironment.getApplication();
        return app;
    }

    /** Grants the permissions, registers 100 MB free in the folder and opens the app. */
    MainActivity open() {
        // Permissions are granted before the activity is built, so it skips the rationale dialog
        // and shows the recorder.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeSpace(100_000_000L);
        // This reloads after mounting and registering space, so the app reads the folder as
        // usable.
        app.reloadStorage();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        opened.add(activity);
        idle(100);
        return activity;
    }

    void freeSpace(long bytes) {
        // Stats are in 4096-byte blocks: 100 MB gives 24414 free blocks. The total, from bytes /
        // 2048 plus 1000, always exceeds the free count.
        ShadowStatFs.registerStats(app().settings.recordingsFolder, (int) (bytes / 2048) + 1000, (int) (bytes / 4096), (int) (bytes / 4096));
        app.freeStorage = app.freeSpace(app.settings.recordingsFolder);
    }

    /** Every sample the microphone gives; a read gives 10 ms of them. */
    static final short SAMPLE = 1000;

    /** Opens the app with the format given and presses Record, as a person does. */
    void startRecording(int format) {
        open();
        app.settings.recordingFormat = format;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // At most 160 samples per read, alternating +1000 and -1000, so every read's peak
                // level is 1000.
                int count = Math.min(sizeInShorts, 160);
                for (int i = 0; i < count; i++)
                    audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? SAMPLE : -SAMPLE);
                try {
                    // The sleep paces reads in real time, so the writer thread does not spin.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // This keeps the interrupt visible to the thread that owns it.
                    Thread.currentThread().interrupt();
                }
                return count;
            }
        });
        activity.recordButton.performClick();
        idle(700);
        // The Record press starts a service, which exists only once it is run here.
        runStartedServices();
    }

    /** Waits until Record was pressed a real second ago, as the button requires. */
    void waitForClickGate() throws InterruptedException {
        // The wait ends 1.1 s after the press by the real clock; a press 300 ms ago sleeps 800 ms.
        // A gate already passed gives 0, never a negative sleep.
        runFor((int) Math.max(0, activity.lastClickTime + 1100 - System.currentTimeMillis()));
    }

    File stopRecording() throws InterruptedException {
        waitForClickGate();
        activity.stopButton.performClick();
        idle(1500);
        return new File(app.recorder.filePath);
    }

    /** Runs the main looper for ms, 100 ms at a time, as the clock moves on. */
    void idle(long ms) {
        // Time is rounded up to whole 100 ms steps, so 150 runs 200.
        for (long t = 0; t < ms; t += 100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Lets background threads run for ms of real time, then the main looper. */
    void runFor(int ms) throws InterruptedException {
        Thread.sleep(ms);
        idle(100);
    }

    /** Creates and starts each service that was started since the last call. */
    void runStartedServices() {
        Intent intent;
        // Each intent is taken off the list, so a later call runs only services started since.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                // A started service whose class cannot be found fails the test.
                throw new AssertionError(e);
            }
        }
    }

    File recording(String name, int bytes, int durationMs) throws Exception {
        File file = new File(app().settings.recordingsFolder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        // The shadow player reports durationMs for this path; the file itself is only zeros.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This is null when the latest dialog is no AlertDialog or has been dismissed, so tests
        // can assert no dialog.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Presses a button of the dialog in front and lets its handler run. */
    void press(int button) {
        // The caller must have a dialog showing, or this throws.
        dialog().getButton(button).performClick();
        idle(100);
    }

    @After
    public void stopThreads() {
        // Stops each refresh timer, as onPause would, so that none posts into the next test.
        for (MainActivity each : opened)
            each.stopRefreshTimer();
        ShadowAudioRecord.clearSource();
        // Ends the services' loops, which run while playState holds.
        if (app != null)
            app.playState = 0;
        for (Service service : services)
            service.onDestroy();
    }
}
