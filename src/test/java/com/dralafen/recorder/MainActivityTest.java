/*
 * Builds MainActivity straight through Robolectric rather than through Host, so no permission is
 * granted. One test walks the rationale dialog, the permission request and its denied and granted
 * results; the other checks the app, the tabs and the recorder page after a start.
 */
package com.dralafen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutPermissionsTheRationaleComesFirstThenTheRequest() {
        // With nothing granted, starting shows the rationale dialog before anything else.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The app needs the microphone and storage to record and keep your recordings.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's handler run so the permission request is made.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // The result is delivered by hand; a denial only shows a toast and keeps the activity
        // open.
        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Without these permissions the app cannot record.", ShadowToast.getTextOfLatestToast());

        // The grant is made at the application first, so the permissions are really held when the
        // granted result arrives.
        shadowOf(activity.app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once granted, the activity finishes and starts MainActivity anew.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startsThroughVoxAppWithThreeTabsAndTheRecorderPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(RuntimeEnvironment.getApplication(), activity.app);
        assertNotNull(activity.app.settings);
        assertEquals(3, activity.tabLayout.getTabCount());
        String[] titles = {"Recorder", "Player", "Settings"};
        for (int i = 0; i < 3; i++) {
            // Each tab has a custom view, and its title is read from the tvCustomTab text.
            TextView title = (TextView) activity.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tvCustomTab);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals(View.VISIBLE, activity.recordButton.getVisibility());
        // Before recording only Record shows; Stop stays hidden.
        assertEquals(View.GONE, activity.stopButton.getVisibility());
        assertEquals("Press the button to record", activity.statusText.getText().toString());
        assertNotNull(activity.waveImage);
        assertNotNull(activity.pulseImage);
        assertEquals("0", activity.hoursText.getText().toString());
    }
}
