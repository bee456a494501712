/*
 * Builds the player page and hands its buttons, time labels, seek bar and track list to fields of
 * the hosting MainActivity; the app and activity hold the playback state, and this fragment only
 * connects views to that state. Tapping a track loads its path through the app and starts
 * PlayerService, and a long press opens the file options dialog. refreshPlayer shows either the
 * empty layout or the player layout, redraws the list and starts a background task that fills in
 * unknown durations before the stats are updated. onAttach and a visibility change both record
 * page 2 as the current page.
 */
package com.dralafen.recorder;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PlayerFragment extends Fragment
{
    MainActivity activity;
    /**
     * Width cap, in dp, for the player layout on wide screens.
     */
    public static int maxContentWidthDp = 400;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = (MainActivity)getActivity();

        View view = inflater.inflate(R.layout.fragment_player, container, false);
        activity.noRecordingsLayout = (RelativeLayout)view.findViewById(R.id.layNoRecordings);
        activity.playerLayout = (RelativeLayout)view.findViewById(R.id.layPlayer);

        // Limit player size on large screens
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The screen width is converted to dp: for example, 1440 px at density 3.0 gives 480 dp,
        // which is above 400, so the player layout width is set to dpToPx(400) pixels.
        float pixelsPerDp = getResources().getDisplayMetrics().density;
        float screenWidthDp = metrics.widthPixels / pixelsPerDp;

        if (screenWidthDp > maxContentWidthDp)
        {
            ViewGroup.LayoutParams layoutParams = activity.playerLayout.getLayoutParams();
            layoutParams.width = activity.app.dpToPx(maxContentWidthDp);
            activity.playerLayout.setLayoutParams(layoutParams);
        }

        activity.playButton = (ImageButton)view.findViewById(R.id.btnPlay);
        activity.pauseButton = (ImageButton)view.findViewById(R.id.btnPause);
        activity.prevButton = (ImageButton)view.findViewById(R.id.btnPrev);
        activity.nextButton = (ImageButton)view.findViewById(R.id.btnNext);
        activity.elapsedText = (TextView)view.findViewById(R.id.tvTimeFromStart);
        activity.remainingText = (TextView)view.findViewById(R.id.tvTimeToEnd);
        activity.progressBar = (SeekBar)view.findViewById(R.id.sbSeek);

        // Progress is a percentage of playDuration, from 0 to 100.
        activity.progressBar.setMax(100);
        activity.progressBar.setProgress(0);
        activity.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek, because the setProgress(0) call above also reaches this
                // listener.
                if (fromUser)
                {
                    // Converts percent to milliseconds: progress 25 with a duration of 200000 ms
                    // gives 50000 ms, and the remaining label then shows the 150000 ms still to
                    // play.
                    int newPos = (int)(((double)progress / 100) * activity.app.playDuration);
                    activity.app.playPosition = newPos;

                    // The new position is stored even when no player exists; seek is called only
                    // on a live player.
                    if (activity.app.player != null)
                        activity.app.player.seek(newPos);

                    activity.elapsedText.setText(Recording.formatDuration(newPos));
                    activity.remainingText.setText("-" + Recording.formatDuration(activity.app.playDuration - newPos));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        activity.trackList = (ListView)view.findViewById(R.id.lvMainList);
        activity.trackAdapter = new RecordingListAdapter(activity);
        activity.trackList.setAdapter(activity.trackAdapter);
        activity.trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) 
            {
                Recording selected = activity.app.recordings.get(position);
                
                if (selected != null)
                {
                    // States 2 and 4 are the ones in which the recorder page shows its stop and
                    // pause buttons, so here the tap only gives a toast and a vibration.
                    if (activity.app.playState == 2 || activity.app.playState == 4)
                    {
                    	activity.app.showShortToastAndVibrate(R.string.stop_rec_before_play);
                    }
                    else
                    {       
                    	activity.playButton.setVisibility(View.GONE);
                    	activity.pauseButton.setVisibility(View.VISIBLE);
                    	activity.app.loadPath(selected.path);
                    	// Redraws the list so RecordingListAdapter highlights the row whose path
                    	// now matches currentPath.
                    	activity.trackAdapter.notifyDataSetChanged();
                    
                    	// If the state is already 3, the service is stopped and started again with
                    	// the position reset to 0. From any other state, the state is set to 3
                    	// before the service is started.
                    	if (activity.app.playState == 3)
                    	{
                            activity.app.player.seek(0);
                    		activity.stopService(new Intent(activity, PlayerService.class));
                            activity.app.playPosition = 0;
                    		activity.startService(new Intent(activity, PlayerService.class));
                    	}
                    	else
                    	{
                    		activity.app.playState = 3;
                    		activity.startService(new Intent(activity, PlayerService.class));
                    	}
                    }
                }
            }
        });

        activity.trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) 
            {
                boolean handled;

                try
                {
                    // getRecording returns an empty Recording for a bad position instead of
                    // throwing. handled becomes false only if building or showing the dialog
                    // throws.
                    Recording selected = activity.trackAdapter.getRecording(position);
                    new RecordingDialogs(activity.app, activity).showFileOptionsDialog(selected);
                    handled = true;
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                	handled = false;
                }

                return handled;
            }
        });

        return view;
    }

    /**
     * Any exception is printed and ignored, for example when this runs before onCreateView has
     * stored the views.
     */
    public void refreshPlayer()
    {
        try
        {
            if (activity.app.recordings.size() > 0)
            {
                activity.noRecordingsLayout.setVisibility(View.GONE);
                activity.playerLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                activity.noRecordingsLayout.setVisibility(View.VISIBLE);
                activity.playerLayout.setVisibility(View.GONE);
            }

            activity.trackAdapter.notifyDataSetChanged();
            activity.scrollToCurrentTrack();
            // A new task is started on every refresh; it reads only durations that are still
            // unknown.
            new DurationLoadTask().execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        activity = (MainActivity)getActivity();
        activity.playerFragment = this;
        // Attaching counts as showing page 2, and the page that was current before is kept in
        // previousPage.
        activity.previousPage = activity.currentPage;
        activity.currentPage = 2;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) 
    {
        super.setUserVisibleHint(isVisibleToUser);
        
        // The null check skips visibility hints that arrive before onAttach has set activity.
        if (isVisibleToUser && activity != null)
        {
            activity.previousPage = activity.currentPage;
        	activity.currentPage = 2;
            
        	// Clicks are disabled for one second after the page appears, and RecordingListAdapter
        	// skips its row animation while clickEnabled is false.
        	activity.clickEnabled = false;

        	new Handler().postDelayed(new Runnable() 
        	{
        		public void run() {	
        			activity.clickEnabled = true; 
        		}
        	}, 1000);

            refreshPlayer();
            activity.updatePlayerUi();
            activity.maybeShowInterstitial();
        }
    }
    
    // Reads missing durations of all recordings in the background
    private class DurationLoadTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // One exception ends the whole loop, so later recordings keep durationMs -1 until
                // the next refresh starts another task.
                for (int i = 0; i < activity.app.recordings.size(); ++i)
                {
                    Recording recording = activity.app.recordings.get(i);

                    // -1, the Recording default, marks an unknown duration; recordings with a
                    // known duration are skipped.
                    if (recording.durationMs < 0)
                    {
                        MediaPlayer player = new MediaPlayer();
                        player.setDataSource(recording.path);
                        player.prepare();
                        recording.durationMs = player.getDuration();
                        player.reset();
                        player.release();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // Runs on the UI thread once the loop ends, even if the loop stopped early on an
            // exception.
            activity.app.updateStats();
        }
    }
}
