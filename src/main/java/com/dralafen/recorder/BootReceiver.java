/*
 * Whenever this receiver gets a broadcast, the app object reloads its recordings and then
 * refreshes its stats, in that order.
 */
package com.dralafen.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        VoxApp app = (VoxApp) context.getApplicationContext();
        
        app.reloadRecordings();
        app.updateStats();
    }
}
