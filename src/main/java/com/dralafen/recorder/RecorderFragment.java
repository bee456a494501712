/*
 * Builds the recorder page and hands its status text, waveform, record, stop, pause-resume and
 * time views to fields of the hosting MainActivity. It then shows either the record button or the
 * stop and pause-resume pair, depending on app.playState. When the page becomes visible it marks
 * page 1 as current. If the app is in state 0 and initialized is set, it moves to state 1 and
 * starts the refresh timer and ListenerService. viewReady keeps updateButtons from running before
 * onCreateView has stored the views it uses.
 */
package com.dralafen.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class RecorderFragment extends Fragment
{
    MainActivity activity;
    /**
     * Becomes true once onCreateView has stored the views; until then updateButtons would
     * dereference nulls.
     */
    boolean viewReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = (MainActivity)getActivity();

        View view = inflater.inflate(R.layout.fragment_recorder, container, false);

        activity.statusText = (TextView)view.findViewById(R.id.tvRemaining);
        activity.waveImage = (ImageView)view.findViewById(R.id.ivWaveForm);
        activity.recordButton = (ImageButton)view.findViewById(R.id.btnRecord);
        activity.stopButton = (ImageButton)view.findViewById(R.id.btnStop);
        activity.pauseResumeButton = (ImageButton)view.findViewById(R.id.btnPauseResume);
        activity.pulseImage = (ImageView)view.findViewById(R.id.ivShockWave);
        activity.hoursText = (TextView)view.findViewById(R.id.tvHours);
        activity.minutesText = (TextView)view.findViewById(R.id.tvMinutes);
        activity.secondsText = (TextView)view.findViewById(R.id.tvSeconds);

        viewReady = true;
        updateButtons();

        return view;
    }

    /**
     * The status text is reset first. States 2 and 4 show stop and pause-resume and let the
     * activity pick the pause icon; every other state shows only record. The time display is
     * refreshed in both cases.
     */
    public void updateButtons()
    {
        activity.statusText.setText(R.string.press_btn_to_rec);

        if (activity.app.playState == 2 || activity.app.playState == 4)
        {
            activity.recordButton.setVisibility(View.GONE);
            activity.stopButton.setVisibility(View.VISIBLE);
            activity.pauseResumeButton.setVisibility(View.VISIBLE);
            activity.updatePauseButton();
        }
        else
        {
            activity.stopButton.setVisibility(View.GONE);
            activity.pauseResumeButton.setVisibility(View.GONE);
            activity.recordButton.setVisibility(View.VISIBLE);
        }

        activity.updateTimeDisplay();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        activity = (MainActivity)getActivity();
        activity.recorderFragment = this;
        activity.previousPage = activity.currentPage;
        activity.currentPage = 1;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) 
    {
        super.setUserVisibleHint(isVisibleToUser);
        
        if (isVisibleToUser && activity != null)
        {
            activity.previousPage = activity.currentPage;
            activity.currentPage = 1;

            // Clearing initialized and leaving state 0 each keep this block from running again on
            // the next visibility change.
            if (activity.app.playState == 0 && activity.app.initialized == true)
            {
                activity.app.initialized = false;
                activity.app.playState = 1;
                activity.startRefreshTimer();
                activity.startService(new Intent(activity, ListenerService.class));
            }

            if (viewReady)
            {
                updateButtons();
            }
            else
            {
                // If the view is not built yet, the update is retried once after 500 ms, if the
                // view exists by then.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (viewReady)
                            updateButtons();
                    }
                }, 500);
            }

            // Runs on every visible hint, whether or not the views were ready.
            activity.maybeShowInterstitial();
        }
    }
}
