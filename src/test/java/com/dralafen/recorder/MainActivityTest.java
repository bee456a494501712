package com.dralafen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsThroughVoxAppWithThreeTabsAndTheRecorderPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(RuntimeEnvironment.getApplication(), activity.app);
        assertNotNull(activity.app.settings);
        assertEquals(3, activity.tabLayout.getTabCount());
        String[] titles = {"Recorder", "Player", "Settings"};
        for (int i = 0; i < 3; i++) {
            TextView title = (TextView) activity.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tvCustomTab);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals(View.VISIBLE, activity.recordButton.getVisibility());
        assertEquals(View.GONE, activity.stopButton.getVisibility());
        assertEquals("Press the button to record", activity.statusText.getText().toString());
        assertNotNull(activity.waveImage);
        assertNotNull(activity.pulseImage);
        assertEquals("0", activity.hoursText.getText().toString());
    }
}
