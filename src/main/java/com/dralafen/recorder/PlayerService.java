/*
 * Drives playback under a partial wake lock. When app.playState is 3 at start, onStartCommand
 * starts playback and launches a thread. Every 100 ms the thread copies the player's position into
 * app.playPosition, and about once a second it refreshes notifications. The loop ends when
 * playState leaves 3, whether it is changed elsewhere or set by the thread itself near the end of
 * the track. The thread then stops the service, and onDestroy interrupts it, pauses the player and
 * releases the lock. A start in any other state only takes the wake lock.
 */
package com.dralafen.recorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Random;

public class PlayerService extends Service {
    PowerManager.WakeLock wakeLock;

    /**
     * Releasing first keeps one acquisition per lock object across repeated starts. Failures are
     * printed and ignored.
     */
    public void acquireWakeLock() {
        try {
            this.releaseWakeLock();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceRecorderServiceWakeLock_PLAYER");
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A lock kept in the field is released and cleared. Otherwise a new lock with the same tag is
     * released if it reports being held, and errors there are dropped.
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
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceRecorderServiceWakeLock_PLAYER");
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Exception e) {
        }
    }

    /**
     * This is the polling thread from the latest start; a new start interrupts and replaces it.
     */
    Thread playerThread;
    VoxApp app;
    /**
     * Counts 100 ms passes since the current start and sets the pace of notification refreshes.
     */
    int tickCount = 0;
    Random random = new Random();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * After interrupting the thread, calls app.pausePlayer() and refreshes notifications before
     * dropping the wake lock.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (playerThread != null)
                playerThread.interrupt();
            // This also runs when the thread ended on its own at the end of the track.
            app.pausePlayer();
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

            if (app.playState == 3) {
                // Starting from false, the refresh on tick 0 flips blinkPhase to true, so it reads
                // true during ticks 0–9 and false during ticks 10–19.
                app.blinkPhase = false;
                app.startPlayback();
                // This is set only after startPlayback returns. If startPlayback throws, the catch
                // releases the lock and stops the service instead.
                app.initialized = true;

                if (playerThread != null)
                    playerThread.interrupt();

                // Resetting to 0 makes the first pass refresh notifications immediately.
                tickCount = 0;
                playerThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (app.playState == 3) {
                                // While the inner player is null, the position is left as it is
                                // and polling goes on.
                                if (app.player.player != null) {
                                    // Example: with playDuration 60000 and a last read position of
                                    // 59950, a stopped player leaves 50 < 200, so the position is
                                    // set to 60000 and state 0 ends the loop. A player stopped at
                                    // 30000 leaves 30000 ≥ 200, so the state stays 3 and the
                                    // position keeps being read.
                                    if (app.player.player.isPlaying() == false && app.playDuration - app.playPosition < 200) {
                                        app.playPosition = app.playDuration;
                                        app.playState = 0;
                                    } else {
                                        app.playPosition = app.player.player.getCurrentPosition();
                                    }
                                }

                                // Every 10th tick, about once a second at 100 ms per tick,
                                // refreshes notifications and flips blinkPhase.
                                if (tickCount % 10 == 0) {
                                    app.updateNotifications();
                                    app.blinkPhase = !app.blinkPhase;
                                }

                                tickCount++;
                                sleep(100);
                            }

                            interrupt();
                            // This leads to onDestroy, which pauses the player, refreshes
                            // notifications and releases the lock.
                            stopSelf();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                playerThread.start();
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
