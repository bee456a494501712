/*
 * Holds a partial wake lock and runs a background thread that, while app.playState stays 1, reads
 * app.monitor's amplitude every 100 ms and passes it to app.addLevelSample. onStartCommand takes
 * the lock, starts the monitor and replaces any earlier thread. Once playState changes, the thread
 * stops the service itself. onDestroy then interrupts the thread, stops the monitor and releases
 * the lock. If playState is not 1 when a start arrives, the service stops at once.
 */
package com.dralafen.recorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class ListenerService extends Service {
    PowerManager.WakeLock wakeLock;

    /**
     * Releasing first means repeated start commands do not pile up acquisitions on separate lock
     * objects. Any failure is only printed, and the service carries on without a lock.
     */
    public void acquireWakeLock() {
        try {
            this.releaseWakeLock();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceRecorderServiceWakeLock_LISTENER");
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A lock kept in the field is released and cleared, and the method returns.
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

        // With no lock in the field, a new lock with the same tag is built, released only if
        // isHeld reports true, and the field is cleared. Errors here are ignored.
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceRecorderServiceWakeLock_LISTENER");
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Exception e) {
        }
    }

    /**
     * This is the sampling thread from the most recent start command.
     */
    Thread listenerThread;
    /**
     * Set only in onStartCommand, so it is null until the first start command.
     */
    VoxApp app;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Every step shares one try, so an exception from an earlier step skips the later ones.
        // Interrupting makes the thread's sleep throw, which ends its loop through its catch.
        try {
            super.onDestroy();
            if (listenerThread != null)
                listenerThread.interrupt();
            app.stopMonitor();
            releaseWakeLock();
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            // The lock is taken before the monitor starts, so sampling runs with the CPU held
            // awake. The outer catch releases it again on failure.
            acquireWakeLock();
            app = (VoxApp) getApplication();

            if (app.playState == 1) {
                app.startMonitor();

                // The old thread is interrupted so only one thread samples at a time. It exits
                // through its catch without calling stopSelf.
                if (listenerThread != null)
                    listenerThread.interrupt();

                listenerThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // playState is read again on each pass, so a change made elsewhere
                            // ends the loop within about 100 ms.
                            while (app.playState == 1) {
                                int monitorLevel = 0;

                                // When there is no monitor, a level of 0 is still added, so one
                                // sample is recorded every tick.
                                if (app.monitor != null)
                                    monitorLevel = app.monitor.getAmplitude();

                                app.addLevelSample(monitorLevel);

                                sleep(100);
                            }

                            interrupt();
                            // Stopping the service leads to onDestroy, which stops the monitor and
                            // releases the lock.
                            stopSelf();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                listenerThread.start();
            } else {
                // Any state other than 1 ends the service right away; onDestroy then releases the
                // lock taken above.
                stopSelf();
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
        // The system will not recreate this service on its own after killing it.
        return START_NOT_STICKY;
    }
}
