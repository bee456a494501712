/*
 * Drives recording under a partial wake lock. When app.playState is 2 or 4 at start,
 * onStartCommand starts recording, stamps app.startTime and launches a thread. Every 100 ms the
 * thread passes app.recorder's level to app.addLevelSample. Once playState is anything else, the
 * thread stops the service. onDestroy then interrupts the thread, stops recording, refreshes
 * notifications and releases the lock. A start in any other state only takes the wake lock.
 */
package com.dralafen.recorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Random;

public class RecorderService extends Service {
    PowerManager.WakeLock wakeLock;

    /**
     * Releasing first keeps repeated starts from stacking acquisitions. A failure is printed, and
     * recording goes on without a lock.
     */
    public void acquireWakeLock() {
        try {
            this.releaseWakeLock();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceRecorderServiceWakeLock_RECORDER");
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field's lock is released if set. Otherwise a same-tag lock is released only when isHeld
     * is true, with errors ignored.
     */
    public void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceRecorderServiceWakeLock_RECORDER");
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Exception e) {
        }
    }

    /**
     * This is the sampling thread of the latest start; a new start interrupts and replaces it.
     */
    Thread recorderThread;
    VoxApp app;
    /**
     * Counts 100 ms passes since the current start and sets when notifications refresh.
     */
    int tickCount = 0;
    Random random = new Random();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (recorderThread != null)
                recorderThread.interrupt();
            // Recording is stopped before the refresh, so the notification update sees the stopped
            // recorder.
            app.stopRecording();
            app.updateNotifications();
            releaseWakeLock();
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            acquireWakeLock();
            app = (VoxApp) getApplication();

            // Both 2 and 4 start recording, and the loop condition below accepts the same two
            // values.
            if (app.playState == 2 || app.playState == 4) {
                app.blinkPhase = false;
                app.startRecording();
                // The time is taken after startRecording returns, so it is not set if
                // startRecording throws.
                app.startTime = System.currentTimeMillis();

                if (recorderThread != null)
                    recorderThread.interrupt();

                // With blinkPhase set to false above, tick 0 refreshes notifications and sets
                // blinkPhase to true. Ticks 5 and 10 follow at about 500 ms and 1000 ms.
                tickCount = 0;

                recorderThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (app.playState == 2 || app.playState == 4) {
                                int recorderLevel = 0;

                                // When there is no recorder, 0 is still sampled, so one level is
                                // added every tick.
                                if (app.recorder != null)
                                    recorderLevel = app.recorder.getLevel();

                                app.addLevelSample(recorderLevel);

                                // Every 5th tick, about twice a second, refreshes notifications
                                // and flips blinkPhase, twice as often as in playback.
                                if (tickCount % 5 == 0) {
                                    app.updateNotifications();
                                    app.blinkPhase = !app.blinkPhase;
                                }

                                tickCount++;
                                sleep(100);
                            }

                            interrupt();
                            // This leads to onDestroy, which stops recording and releases the
                            // lock.
                            stopSelf();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                recorderThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseWakeLock();
            try {
                stopSelf();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY;
    }
}
