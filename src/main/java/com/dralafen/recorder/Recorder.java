/*
 * Drives a MediaRecorder that writes to /dev/null, so no audio is kept and only its peak amplitude
 * is read. The constructor clears any microphone mute and configures the recorder; startRecording
 * prepares and starts it, getAmplitude polls it, and stopRecording releases it.
 */
package com.dralafen.recorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

public class Recorder {

    VoxApp app;
    MediaRecorder recorder = null;

    public Recorder(VoxApp app) {
        try {
            this.app = app;
            AudioManager audioManager = (AudioManager) this.app.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isMicrophoneMute())
                audioManager.setMicrophoneMute(false);

            setupRecorder();

        } catch (Exception e) {

        }
    }

    void setupRecorder() {
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(app.settings.getAudioSourceId());
            // Mono AAC at 8000 Hz and 32 kbps in an MPEG-4 container; the audio source must be set
            // before the output format, and the encoder after it.
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(32000);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setOutputFile("/dev/null");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getAmplitude() {
        int res = 0;
        try {
            // getMaxAmplitude gives the peak since the previous call; a recorder in a state that
            // rejects the call throws IllegalStateException, which yields 0.
            res = recorder.getMaxAmplitude();
        } catch (IllegalStateException e) {
        }
        return res;
    }

    public boolean startRecording() {
        try {
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void stopRecording() {
        try {
            recorder.stop();
            // The recorder cannot be restarted after stop, so it is released and dropped;
            // setupRecorder is needed before recording again.
            recorder.release();
            recorder = null;
        } catch (Exception e) {
            e.printStackTrace();
            recorder = null;
        }
    }
}
