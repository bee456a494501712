/*
 * Robolectric tests of recording: the live level meter, the byte layout of WAV and MP3 output,
 * stopping and refusing when free space is low, pause in WAV, and the naming or delete dialog
 * after a stop. They also cover recording numbers. startRecording takes a format number: 1 gives
 * .wav, 4 gives .mp3, and 2 is a format that cannot pause. The assertions read playState 1 as
 * monitoring, 2 as recording, 4 as paused and 0 as idle.
 */
package com.dralafen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest extends Host {
    /** A microphone whose metering level is 1000. */
    @Implements(MediaRecorder.class)
    public static class MeteredMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected int getMaxAmplitude() {
            return 1000;
        }
    }

    @Test
    @Config(shadows = MeteredMediaRecorder.class)
    public void levelMeterDrawsTheMonitoredLevel() throws Exception {
        open();
        // Opening the app starts the meter, state 1, before anything is recorded.
        assertEquals(1, app.playState);
        runStartedServices();
        runFor(600);
        idle(300);
        // 20 * log10(1000) dB, drawn into a waveform as wide as the screen.
        assertEquals(60, app.currentLevel);
        assertTrue(app.levelSamples.size() >= 3);
        BitmapDrawable wave = (BitmapDrawable) activity.waveImage.getDrawable();
        assertEquals(app.sampleWindow, wave.getBitmap().getWidth());
        // The pulse scales to the level: 60 of full scale 90.
        assertEquals(60 / 90f, activity.pulseScale, 0.001f);

        // Record stops the meter and lets its recorder go.
        MediaRecorder meter = app.monitor.recorder;
        activity.recordButton.performClick();
        idle(700);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(meter)).getState());
    }

    @Test
    public void recordsWavFileWithHeaderAndTheSamples() throws Exception {
        startRecording(1);
        assertEquals(2, app.playState);
        runFor(600);
        idle(1200);
        assertTrue(activity.statusText.getText().toString().matches("Recorded: .* Free: .*"));
        // The recorder reports its raw level, 1000, not the 60 dB the meter shows.
        assertEquals(1000, app.recorder.getLevel());

        File file = stopRecording();
        assertEquals("Recording_001.wav", file.getName());
        assertEquals(1, app.settings.getIntSetting("LastRecordingNumber", 0));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // WAV header fields are little-endian.
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4));
        // The RIFF size excludes its 8-byte preamble. The 44-byte header then gives format 1 (PCM)
        // at 20, 1 channel at 22, 16000 Hz at 24, 16 bits at 34 and the data size at 40.
        assertEquals(bytes.length - 8, wav.getInt(4));
        assertEquals("WAVE", new String(bytes, 8, 4));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(bytes.length - 44, wav.getInt(40));
        // 3200 bytes = 16000 samples/s × 2 bytes × 0.1 s, so more than a tenth of a second was
        // written.
        assertTrue(bytes.length - 44 > 3200);
        // The first two 16-bit samples, at offsets 44 and 46, keep the input's order and sign.
        assertEquals(SAMPLE, wav.getShort(44));
        assertEquals(-SAMPLE, wav.getShort(46));
        // The new-recording dialog names the newest file.
        assertEquals("Recording_001", ((EditText) dialog().findViewById(0)).getText().toString());
    }

    @Test
    public void recordsMp3FramesAtTheChosenBitrate() throws Exception {
        startRecording(4);
        runFor(800);
        File file = stopRecording();
        assertTrue(file.getName().endsWith(".mp3"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertTrue(bytes.length > 400);
        int frame = 0;
        // Bytes are skipped up to the first frame sync: a 0xFF byte followed by one whose top
        // three bits are set.
        while (!((bytes[frame] & 0xFF) == 0xFF && (bytes[frame + 1] & 0xE0) == 0xE0))
            frame++;
        // MPEG-2 layer III (16 kHz), bitrate index 12 = 128 kbps, sample-rate index 2 = 16 kHz.
        assertEquals(0xF3, bytes[frame + 1] & 0xFF);
        // 0xF3 also has protection bit 1, meaning no CRC. The 0xFC mask drops the padding and
        // private bits: 0xC8 is bitrate bits 1100 and sample-rate bits 10.
        assertEquals(0xC8, bytes[frame + 2] & 0xFC);
    }

    @Test
    public void recordingIsStoppedOrRefusedBelowTheFreeSpaceLimit() throws Exception {
        // Storage runs low within a second of Record, with the Settings page in front: the stop
        // waits for the second to pass, then shows on the recorder page.
        startRecording(1);
        // Page 2 is settings, reached without animation.
        activity.viewPager.setCurrentItem(2, false);
        idle(300);
        // Setting lastClickTime to now starts the one-second gate the stop has to wait out.
        activity.lastClickTime = System.currentTimeMillis();
        freeSpace(50_000);
        runFor(300);
        waitForClickGate();
        idle(1500);
        // The recorder is back to monitoring (state 1) on page 0, with the naming dialog open.
        assertEquals(1, app.playState);
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertTrue(ShadowToast.showedToast("Not enough free space (" + VoxApp.formatSize(app.freeStorage) + ")"));
        assertTrue(dialog().isShowing());

        // Record is refused while the space stays low.
        int toasts = ShadowToast.shownToastCount();
        waitForClickGate();
        activity.recordButton.performClick();
        idle(700);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not enough free space ("));
        assertEquals(1, app.playState);
    }

    @Test
    public void pauseLeavesThePausedPartOutOfTheWavFile() throws Exception {
        startRecording(1);
        runFor(500);
        activity.pauseResumeButton.performClick();
        idle(300);
        assertEquals(4, app.playState);
        assertEquals("Recording paused", ShadowToast.getTextOfLatestToast());
        // The WAV size is fixed while paused, and so is the duration shown.
        long atPause = app.recorder.getRecordingSize();
        runFor(500);
        assertEquals(atPause, app.recorder.getRecordingSize());
        long shownWhilePaused = app.durationAtPause;
        idle(1000);
        assertEquals(shownWhilePaused, app.durationAtPause);

        activity.pauseResumeButton.performClick();
        idle(300);
        assertEquals(2, app.playState);
        assertEquals("Recording resumed", ShadowToast.getTextOfLatestToast());
        // Resuming adds at least the 500 ms spent paused to pausedDuration, and the file grows
        // again.
        assertTrue(app.pausedDuration >= 500);
        runFor(300);
        assertTrue(app.recorder.getRecordingSize() > atPause);
    }

    @Test
    public void pauseIsRefusedWithTheNoticeForOtherFormats() {
        // Format 2 starts recording, but pause is refused with a toast and a snackbar, and
        // recording goes on (state 2).
        startRecording(2);
        assertTrue(app.recorder.isStarted());
        activity.pauseResumeButton.performClick();
        idle(300);
        assertEquals(2, app.playState);
        assertEquals("Pause is only available for WAV recordings", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(android.support.design.R.id.snackbar_text));
    }

    @Test
    public void stopThenNameRenamesTheNewFileAndRefusesBadNames() throws Exception {
        // Taken.wav is dated a minute back so it is older than the new recording, and "Taken"
        // clashes with it.
        File other = recording("Taken.wav", 100, 1000);
        other.setLastModified(System.currentTimeMillis() - 60_000);
        startRecording(1);
        runFor(300);
        File file = stopRecording();
        EditText name = (EditText) dialog().findViewById(0);

        name.setText("Taken");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast());
        name.setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a new name", ShadowToast.getTextOfLatestToast());
        assertTrue(file.exists());

        name.setText("Meeting");
        press(DialogInterface.BUTTON_POSITIVE);
        idle(500);
        assertFalse(file.exists());
        assertTrue(new File(file.getParent(), "Meeting.wav").exists());
        assertEquals(new File(file.getParent(), "Meeting.wav").getPath(), app.currentPath);
        // After naming, the app shows page 1, the player, with Meeting.wav loaded.
        assertEquals(1, activity.viewPager.getCurrentItem());
    }

    @Test
    public void cancellingTheNameOffersDeleteWhichHandsTheNumberBack() throws Exception {
        startRecording(1);
        runFor(300);
        File file = stopRecording();
        // Cancelling the name asks whether to delete. The negative button returns to naming, shown
        // by the field with id 0.
        dialog().cancel();
        idle(100);
        assertEquals("Delete this recording?", ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Cancel goes back to naming.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(dialog().findViewById(0));

        dialog().cancel();
        idle(100);
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting gives the number back: 1 drops to 0 both in memory and in storage.
        assertFalse(file.exists());
        assertEquals(0, app.settings.lastRecordingNumber);
        assertEquals(0, app.settings.getIntSetting("LastRecordingNumber", -1));
    }

    @Test
    public void recorderThatDoesNotStartKeepsNoFileAndHandsTheNumberBack() throws Exception {
        open();
        app.settings.recordingFormat = 1;
        // A folder that does not exist makes the start fail. The state returns to 0, no file
        // remains and the stored number is back at 0.
        app.settings.recordingsFolder = new File(app.settings.recordingsFolder, "missing").getPath();
        app.playState = 2;
        app.startRecording();
        assertEquals(0, app.playState);
        assertFalse(new File(app.recorder.filePath).exists());
        assertEquals(0, app.settings.getIntSetting("LastRecordingNumber", -1));
        assertEquals("Another app is recording", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newRecordingTakesTheNextFreeNumber() throws Exception {
        open();
        // Recording_001.wav already exists, so building a Recorder2 alone takes 002 and stores 2.
        recording("Recording_001.wav", 10, 10);
        app.settings.recordingFormat = 1;
        Recorder2 recorder = new Recorder2(app);
        assertEquals("Recording_002.wav", new File(recorder.filePath).getName());
        assertEquals(2, app.settings.getIntSetting("LastRecordingNumber", 0));
    }
}
