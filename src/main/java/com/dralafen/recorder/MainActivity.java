/*
 * Hosts a three-page pager (recorder, player, settings) and drives recording, playback and input
 * monitoring through a shared application object whose integer playState the code treats as 0
 * inactive, 1 monitoring, 2 recording, 3 playing and 4 recording paused. Most button handlers do
 * their work when a click animation ends: they change playState and the timing fields on the app,
 * then start RecorderService, PlayerService or ListenerService. A RefreshTask on a 100 ms Timer
 * posts to the UI thread and redraws the waveform, pulse, clock and player controls from that
 * shared state; it is started in onResume and stopped in onPause. Intents from notifications or
 * widgets are routed by handleLaunchIntent, while permission, write-settings, ad, rating and
 * licence steps hang off the lifecycle and the Back key.
 */
package com.dralafen.recorder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cyvania.core.ExitDialogHelper;
import com.cyvania.core.PermissionCallback;
import com.cyvania.core.RateDialogHelper;
import com.cyvania.core.RemoveAdsHelper;
import com.cyvania.core.ui.LicensedActivity;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends LicensedActivity {
    /**
     * The three page fragments are created once with the activity, and TabsPagerAdapter hands out
     * these same instances by position.
     */
    RecorderFragment recorderFragment = new RecorderFragment();
    PlayerFragment playerFragment = new PlayerFragment();
    SettingsFragment settingsFragment = new SettingsFragment();

    /**
     * Receives the outcome of request code 10, which onRequestPermissionsResult forwards to it.
     */
    public PermissionResultHandler permissionListener = new PermissionResultHandler();

    ImageButton recordButton, stopButton, pauseResumeButton;
    ImageView waveImage, pulseImage;
    TextView statusText;
    TextView hoursText, minutesText, secondsText;
    RelativeLayout noRecordingsLayout;

    RelativeLayout playerLayout;
    ImageButton playButton, pauseButton, prevButton, nextButton;
    SeekBar progressBar;
    TextView elapsedText, remainingText;
    ListView trackList;
    RecordingListAdapter trackAdapter;

    /**
     * Timer and task are created and cleared together by startRefreshTimer and stopRefreshTimer; a
     * non-null pair means the refresh loop is running.
     */
    Timer timer;
    RefreshTask refreshTask;

    /**
     * Fill paints for the waveform bars: red for clipped samples and blue for the rest, both set
     * up in onCreate.
     */
    Paint redWavePaint;
    Paint blueWavePaint;

    AdView adView;
    public VoxApp app;
    InterstitialAd interstitialAd;

    TabLayout tabLayout;
    /**
     * Page indexes compared by maybeShowInterstitial to decide whether a page change may show an
     * ad.
     */
    public int currentPage = 1;
    public int previousPage = 0;
    public ViewPager viewPager;

    TabsPagerAdapter pagerAdapter;

    /**
     * Last scale applied to the pulse image; on even ticks, when both it and the new ratio are
     * below 0.4, the new ratio is raised to 0.4.
     */
    float pulseScale = 0;
    /**
     * Counts refresh ticks in the active states; even ticks add jitter to the pulse and refresh
     * the record buttons, so those buttons update every 200 ms.
     */
    public int pulseCount = 0;
    /**
     * Time of the last accepted record or stop; isClickAllowed rejects taps that come within one
     * second of it.
     */
    long lastClickTime = 0;
    boolean clickEnabled = true;
    /**
     * Track path seen on the previous playing tick; a change makes RefreshTask refresh the list
     * and scroll to the new track.
     */
    String lastTrackPath = "";
    /**
     * playState seen by the previous updatePlayerUi call, used to detect when playback leaves
     * state 3.
     */
    int lastState = 0;

    /**
     * Request code 10 must match the case in onRequestPermissionsResult, where only the first
     * result, audio recording, decides success.
     */
    public void requestRecordPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        app.requestPermissionsWithRationale(permissions,
                getString(R.string.vox_app_name),
                getString(R.string.perms_main_rationale_msg),
                permissionListener, this, 10);
    }

    /**
     * From API 23 the set-as dialog needs the system write-settings grant; without it the settings
     * screen opens under request code 108, and onActivityResult checks the grant again before
     * showing the dialog.
     */
    public void ensureWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                app.showLongToast(R.string.perm_write_setts_rationale_msg);
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 108);
                return;
            }
        }
        RecordingDialogs dialogs = new RecordingDialogs(app, this);
        dialogs.showSetAsDialog(app.lastRecording);
    }

    /**
     * Selects a track by list index, rewinding to 0 and refreshing the list and controls; if
     * playback is already on, the player switches to the new file, otherwise the file is only
     * loaded. Any failure, such as an index out of range, is printed and ignored.
     */
    void playTrack(int index) {
        try {
            app.playPosition = 0;
            Recording recording = app.recordings.get(index);
            app.loadPath(recording.path);
            trackAdapter.notifyDataSetChanged();
            updatePlayerUi();
            trackList.smoothScrollToPosition(index);
            if (app.playState == 3) {
                app.player.playFile(recording.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes launch extras; the first matching branch wins. Player extras or a widget path open
     * page 1, SHOW_RECORDER opens page 0, the status-bar tip opens settings, and START_RECORDING
     * begins a recording. Each page switch and its follow-up action are posted on the pager to run
     * 500 ms later.
     */
    void handleLaunchIntent(Intent intent) {
        String widgetPath = intent.getStringExtra("WIDGET_ITEM_PATH");
        if (widgetPath == null) {
            widgetPath = "";
        }
        boolean hasWidgetPath = widgetPath.length() > 0;
        boolean stopAction = intent.getBooleanExtra("STOP_ACTION", false);
        boolean pauseResumeAction = intent.getBooleanExtra("PAUSE_RESUME_ACTION", false);
        boolean showPlayer = intent.getBooleanExtra("SHOW_PLAYER", false);
        boolean widgetMoreClicked = intent.getBooleanExtra("WIDGET_LIST_ITEM_MORE_CLICKED", false);

        if (showPlayer || widgetMoreClicked || hasWidgetPath) {
            // A widget path loads that file at once and also requests playback after the delay;
            // the flag is copied into a final local so the runnable can capture it.
            if (hasWidgetPath) {
                app.loadPath(widgetPath);
            }
            final boolean playRequested = hasWidgetPath;
            viewPager.postDelayed(new Runnable() {
                public void run() {
                    viewPager.setCurrentItem(1);
                    // On the player page STOP_ACTION pauses playback; app.ready is set first, and
                    // notifications are refreshed afterwards.
                    if (stopAction) {
                        app.ready = true;
                        onClickPause(null);
                        app.updateNotifications();
                    } else if (playRequested) {
                        onClickPlay(null);
                    }
                }
            }, 500);
        } else if (intent.getBooleanExtra("SHOW_RECORDER", false)) {
            viewPager.postDelayed(new Runnable() {
                public void run() {
                    viewPager.setCurrentItem(0);
                    // On the recorder page stop ends the recording through onClickStop, and
                    // pause/resume toggles the pause, each refreshing notifications afterwards.
                    if (stopAction) {
                        app.ready = true;
                        onClickStop(null);
                        app.updateNotifications();
                    } else if (pauseResumeAction) {
                        app.ready = true;
                        onClickPauseResume(null);
                        app.updateNotifications();
                    }
                }
            }, 500);
        } else if (intent.getBooleanExtra("SHOW_CLOSE_STATUS_BAR_TIP", false)) {
            Toast.makeText(MainActivity.this, R.string.status_bar_close_settings_tip, Toast.LENGTH_LONG).show();
            viewPager.postDelayed(new Runnable() {
                public void run() {
                    viewPager.setCurrentItem(2);
                }
            }, 500);
        } else if (intent.getBooleanExtra("START_RECORDING", false)) {
            viewPager.postDelayed(new Runnable() {
                public void run() {
                    viewPager.setCurrentItem(0);
                    onClickRecord(null);
                }
            }, 500);
        }
    }

    /**
     * Only the release of Back is consumed: the rate dialog gets the first chance, then the exit
     * dialog, and the activity finishes only when neither is shown. Returning true keeps the
     * default Back handling from running on release, while other keys and the Back press go to
     * super.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (!(new RateDialogHelper()).forceShowRateDialog(this, this.app, this.app.settings, this.app.settings.rateConditionMet)) {
                if (!ExitDialogHelper.showExitDialog(this, this.app)) {
                    finish();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Hides the banner when the settings' launch count equals 1; any error here is printed and
     * ignored.
     */
    @Override
    public void updateAdVisibility() {
        try {
            if (settings.launchCount == 1) {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initLicenseKey() {
        this.app.licenseKey = "YOUR_LICENSE_PUBLIC_KEY";
        this.voxApp = this.app;
        this.settings = this.app.settings;
    }

    public void checkLicense() {
        try {
            boolean displayLicDialog = true;
            // With launchCount 1, a last action more than 900000 ms (15 minutes) in the past
            // returns before any verification.
            if (this.app.settings.launchCount == 1) {
                // A licensed app is checked again only within 15 minutes of the last check
                if (this.app.lastActionMillis < System.currentTimeMillis() - 900000) {
                    displayLicDialog = false;
                }
                if (!displayLicDialog) {
                    return;
                }
            }
            // The time is stored before verifying, so the next call with launchCount 1 measures
            // its 15 minutes from this check.
            this.app.lastActionMillis = System.currentTimeMillis();
            initLicenseKey();
            verifyLicense();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when more than 1000 ms have passed since lastClickTime; for example, a stop tapped
     * 800 ms after record is ignored.
     */
    boolean isClickAllowed() {
        return System.currentTimeMillis() - this.lastClickTime > 1000;
    }

    public void onClickStopMonitor(View view) {
        app.stopMonitor();
    }

    /**
     * Handles only request code 108 from ensureWriteSettings, deciding by checking the grant again
     * rather than by resultCode.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == 108) {
            if (Settings.System.canWrite(this)) {
                RecordingDialogs dialogs = new RecordingDialogs(app, this);
                dialogs.showSetAsDialog(app.lastRecording);
            } else {
                app.showLongToast(R.string.perm_write_setts_rejected_msg);
            }
        }
    }

    /**
     * Advances once the click animation ends, wrapping from the last index back to 0; with 5
     * recordings, index 4 goes to 0. With an empty list the index becomes 0, and playTrack catches
     * the failed lookup.
     */
    public void onClickNext(View view) {
        debounceClicks();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                int index = app.indexOfCurrent() + 1;
                if (index > app.recordings.size() - 1) {
                    index = 0;
                }
                playTrack(index);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        nextButton.startAnimation(animation);
    }

    /**
     * Pauses playback at once without animation, marks state 0 and swaps the pause button for
     * play; handleLaunchIntent calls it with a null view.
     */
    public void onClickPause(View view) {
        try {
            debounceClicks();
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            app.pausePlayer();
            app.playState = 0;
            trackAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pause works only for WAV recordings; for other formats it shows a toast and a snackbar whose
     * action opens the settings page.
     */
    public void onClickPauseResume(View view) {
        final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                try {
                    if(!app.settings.isWavFormat()){
                        app.showLongToast(R.string.pause_disabled_info_2);
                        Snackbar snackbar = Snackbar
                                .make(findViewById(R.id.layCoordinator), R.string.change_settings, Snackbar.LENGTH_LONG)
                                .setAction(R.string.settings, new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        viewPager.setCurrentItem(2);
                                    }
                                });
                        snackbar.show();
                     }else{
                        // Pausing records when the pause began and freezes the shown time in
                        // durationAtPause, which updateTimeDisplay displays while in state 4.
                        if(app.playState == 2){
                            app.playState = 4;
                            app.showShortToast(R.string.recording_paused);
                            app.pauseStart = System.currentTimeMillis();
                            app.durationAtPause = app.getCurrentDuration();
                        }else  if(app.playState == 4){
                                app.playState = 2;
                                app.showShortToast(R.string.recording_resumed);
                                app.pausedDuration += System.currentTimeMillis() - app.pauseStart;
                                app.pauseStart = 0;
                                app.durationAtPause = 0;
                            }
                     }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        pauseResumeButton.startAnimation(animation);
    }

    /**
     * Playback is refused with a toast and vibration while recording or paused in a recording;
     * otherwise it enters state 3 and starts PlayerService.
     */
    public void onClickPlay(View view) {
        debounceClicks();
        if (app.playState != 2 && app.playState != 4) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            app.playState = 3;
            // A finished track, whose position equals its duration, restarts from 0.
            if (app.playDuration == app.playPosition) {
                app.playPosition = 0;
            }
            startService(new Intent(this, PlayerService.class));
            trackAdapter.notifyDataSetChanged();
            return;
        }
        app.showShortToastAndVibrate(R.string.stop_rec_before_play);
    }

    /**
     * When playing and more than one second in, Prev rewinds the current track. Under one second
     * it steps back, wrapping index 0 to the last one: at 400 ms on track 0 of 5 it picks 4. In
     * the remaining cases the current track is reloaded from the start.
     */
    public void onClickPrev(View view) {
        debounceClicks();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (app.playState == 3 && app.playPosition > 1000) {
                    app.playPosition = 0;
                    app.player.seek(0);
                    progressBar.setProgress(0);
                    return;
                }
                int index = app.indexOfCurrent();
                if (app.playPosition < 1000) {
                    index = app.indexOfCurrent() - 1;
                    if (index < 0) {
                        index = app.recordings.size() - 1;
                    }
                }
                playTrack(index);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        prevButton.startAnimation(animation);
    }

    /**
     * Without permissions the request dialog is shown instead. After the animation, taps within a
     * second of the last record or stop are dropped, and free storage below minFreeSpace blocks
     * the start with a toast.
     */
    public void onClickRecord(View view) {
        try {
            if (!app.hasPermissions()) {
                requestRecordPermissions();
                return;
            }

            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
            final MainActivity activity = this;
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    if (!isClickAllowed()) return;
                    if (app.freeStorage < app.settings.minFreeSpace) {
                        app.showToastAndVibrate(app.loadString(R.string.not_enough_memory) + " (" + VoxApp.formatSize(app.freeStorage) + ")");
                        return;
                    }
                    // Monitoring is stopped or playback paused before recording takes over.
                    if (app.playState == 1) {
                        app.stopMonitor();
                    } else if (app.playState == 3) {
                        onClickPause(null);
                    }
                    // Timing fields are zeroed for the new recording; until startTime and
                    // lastSampleTime are set again, updateTimeDisplay returns without drawing.
                    app.startTime = 0;
                    app.lastSampleTime = 0;
                    app.pauseStart = 0;
                    app.pausedDuration = 0;
                    app.durationAtPause = 0;
                    app.playState = 2;
                    if (recordButton != null && stopButton != null && pauseResumeButton != null) {
                        recordButton.setVisibility(View.GONE);
                        stopButton.setVisibility(View.VISIBLE);
                        pauseResumeButton.setVisibility(View.VISIBLE);
                    }
                    lastClickTime = System.currentTimeMillis();
                    app.stopMonitor();
                    // RecorderService is started 500 ms after stopMonitor, with the captured
                    // activity as the intent's context.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startService(new Intent(activity, RecorderService.class));
                        }
                    }, 500);
                }
            });
            recordButton.startAnimation(animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop passes the same one-second gate and refreshes lastClickTime. It zeroes the timing
     * fields, goes back to monitoring (state 1) by stopping the recorder and starting
     * ListenerService, restores the record button, and opens the new-recording dialog 250 ms
     * later.
     */
    public void onClickStop(View view) {
        try {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
            final MainActivity activity = this;
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }
                public void onAnimationEnd(Animation animation) {
                    if (!isClickAllowed()) return;
                    lastClickTime = System.currentTimeMillis();
                    app.startTime = 0;
                    app.lastSampleTime = 0;
                    app.pauseStart = 0;
                    app.pausedDuration = 0;
                    app.durationAtPause = 0;
                    updateTimeDisplay();
                    app.playState = 1;
                    app.stopRecording();
                    startService(new Intent(activity, ListenerService.class));
                    stopButton.setVisibility(View.GONE);
                    pauseResumeButton.setVisibility(View.GONE);
                    recordButton.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            RecordingDialogs dialogs = new RecordingDialogs(app, activity);
                            dialogs.showNewRecordingDialog();
                        }
                    }, 250);
                }
            });
            stopButton.startAnimation(animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arrow taps jump straight to the recorder page (0) or the settings page (2).
     */
    public void onClickSwipeLeft(View view) {
        viewPager.setCurrentItem(0);
    }

    public void onClickSwipeRight(View view) {
        viewPager.setCurrentItem(2);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (VoxApp) getApplication();
        this.app.setEnglishLocale(this.app.settings.language == 1);
        this.app.showOverflowMenuButton(this);
        setContentView(R.layout.activity_main);
        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        this.pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabLayout = (TabLayout) findViewById(R.id.tabs);
        this.tabLayout.setupWithViewPager(this.viewPager);

        // Each tab gets a custom icon-and-label view; tab 0 starts with the active icon and the
        // others with inactive ones, and the listener below swaps icons as the selection changes.
        View tab = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ((ImageView) tab.findViewById(R.id.ivCustomTab)).setImageResource(pagerAdapter.getActiveTabIcon(0));
        ((TextView) tab.findViewById(R.id.tvCustomTab)).setText(R.string.recorder);
        View tab2 = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ((ImageView) tab2.findViewById(R.id.ivCustomTab)).setImageResource(pagerAdapter.getInactiveTabIcon(1));
        ((TextView) tab2.findViewById(R.id.tvCustomTab)).setText(R.string.player);
        View tab3 = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ((ImageView) tab3.findViewById(R.id.ivCustomTab)).setImageResource(pagerAdapter.getInactiveTabIcon(2));
        ((TextView) tab3.findViewById(R.id.tvCustomTab)).setText(R.string.settings);
        this.tabLayout.getTabAt(0).setCustomView(tab);
        this.tabLayout.getTabAt(1).setCustomView(tab2);
        this.tabLayout.getTabAt(2).setCustomView(tab3);

        this.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabUnselected(TabLayout.Tab tab) {
                ((ImageView) tab.getCustomView().findViewById(R.id.ivCustomTab)).setImageResource(pagerAdapter.getInactiveTabIcon(tab.getPosition()));
            }
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab also moves the pager and gives that tab its active icon.
                viewPager.setCurrentItem(tab.getPosition());
                ((ImageView) tab.getCustomView().findViewById(R.id.ivCustomTab)).setImageResource(pagerAdapter.getActiveTabIcon(tab.getPosition()));
            }
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // samplingFactor (pixels for 1 dp) and sampleWindow (screen width in pixels) set the scale
        // and width of the bitmap built in createWaveformBitmap.
        app.samplingFactor = app.dpToPx(1);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        app.sampleWindow = size.x;

        blueWavePaint = new Paint();
        blueWavePaint.setAntiAlias(true);
        blueWavePaint.setHinting(Paint.HINTING_ON);
        blueWavePaint.setDither(true);
        blueWavePaint.setStrokeWidth(1);
        blueWavePaint.setColor(app.loadColor(R.color.WaveFormBlue));
        blueWavePaint.setStyle(Paint.Style.FILL);
        blueWavePaint.setStrokeJoin(Paint.Join.BEVEL);
        // The red paint copies every setting of the blue one and changes only its colour.
        redWavePaint = new Paint(blueWavePaint);
        redWavePaint.setColor(app.loadColor(R.color.WaveFormRed));

        // Recordings are loaded and one selected before the launch intent is handled, since its
        // branches load paths and play tracks from that list.
        app.reloadRecordings();
        app.selectFirstIfEmpty();
        handleLaunchIntent(getIntent());
        // Keep the screen on, turn it on and show the activity over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        adView = (AdView) findViewById(R.id.avMain);
        app.loadBanner(adView);
        checkLicense();

        // The remove-ads prompt's action refreshes the ad state.
        RemoveAdsHelper.showRemoveAdsPrompt(this, app, app.settings, new RemoveAdsHelper.Callback() {
            @Override
            public void onAction() {
                refreshAdsState();
            }
        });

        // Missing permissions are requested on every creation; a grant recreates the activity
        // through PermissionResultHandler.
        if (!app.hasPermissions()) {
            requestRecordPermissions();
        }

        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getResources().getString(R.string.ad_id_interstitial));
        // loadInterstitialIfDue decides from the settings whether to load the ad now.
        app.loadInterstitialIfDue(this.interstitialAd, app.settings);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is already running, a new intent goes through the same routing as the
        // launch one.
        handleLaunchIntent(intent);
    }

    protected void onPause() {
        super.onPause();
        // Leaving the screen lets the status-bar notification show and stops the refresh loop;
        // monitoring (1) drops to 0, so onResume starts the listener again.
        app.notificationHidden = false;
        app.updateStatusBar();
        stopRefreshTimer();
        if(app.playState == 1)
            app.playState = 0;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 10 is handled here, with success judged by the first permission alone;
        // other codes go to super.
        switch (requestCode) {
            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.permissionListener.onPermissionsGranted();
                    return;
                } else {
                    this.permissionListener.onPermissionsDenied();
                    return;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    protected void onResume() {
        super.onResume();
        // Back on screen the notification is hidden. With permissions, state 0 starts monitoring
        // and the refresh loop; the recording, paused and playing states only restart the loop,
        // which then reads the current state.
        app.notificationHidden = true;
        app.updateStatusBar();
        if (app.hasPermissions()) {
            if (app.playState == 0) {
                app.playState = 1;
                startRefreshTimer();
                startService(new Intent(this, ListenerService.class));
            } else if (app.playState == 2 || app.playState == 4)
                startRefreshTimer();
             else if (app.playState == 3) {
                startRefreshTimer();
            }
        }
    }

    /**
     * Draws the level history as vertical bars, one per sample, on a bitmap as wide as the screen
     * and 128 * samplingFactor pixels tall, scaling each level against maxLevel() minus 15.
     */
    public Bitmap createWaveformBitmap() {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(app.sampleWindow, 128 * app.samplingFactor, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            int maxLevel = app.maxLevel() - 15;
            for (int si = app.levelSamples.size() - 1; si >= 0; si--) {
                int level = app.levelSamples.get(si);
                // Levels of 1000 and above mark clipped samples, drawn in red
                boolean clip = level >= 1000;
                // The level's value sits in its last three digits; 15 is subtracted, and anything
                // at or below it is drawn 1 unit high.
                int cutLevel = level % 1000 - 15;

                if (cutLevel <= 0) {
                    cutLevel = 1;
                }
                // Bar height is the level's share of maxLevel times 128, scaled by samplingFactor
                // and centred vertically. For example, factor 2, maxLevel 85 and level 1050 give a
                // clipped bar with cutLevel 35, lineHeight 52, top 128 - 52 = 76 and bottom 76 +
                // 104 = 180.
                int lineHeight = (int) ((((double) cutLevel) / ((double) maxLevel)) * 128.0d);
                int top = (128 * app.samplingFactor) / 2 - ((app.samplingFactor * lineHeight) / 2);
                int bottom = top + (lineHeight * app.samplingFactor);
                // Bars are samplingFactor * sampleInterval wide, and each index adds one pixel,
                // which leaves a one-pixel gap; with factor 2 and interval 4, sample 3 spans 27 to
                // 35 and sample 4 starts at 36.
                int left = (app.samplingFactor * si * app.sampleInterval) + si;
                int right = left + (app.samplingFactor * app.sampleInterval);
                if (clip) {
                    canvas.drawRect(left, top, right, bottom, redWavePaint);
                } else {
                    canvas.drawRect(left, top, right, bottom, blueWavePaint);
                }
            }
        } catch (Exception e) {
            // On failure the error is printed and the bitmap of an empty BitmapDrawable is
            // returned instead.
            e.printStackTrace();
            bitmap = new BitmapDrawable().getBitmap();
        }
        return bitmap;
    }

    public void updatePauseButton(){
        // In WAV format the normal icon shows while recording and states other than 2 and 4 leave
        // the icon unchanged; non-WAV formats always show the disabled icon.
        if(app.settings.isWavFormat()){
            if (app.playState == 2)
                pauseResumeButton.setImageResource(R.drawable.btn_pause_resume);
            else if (app.playState == 4) {
                // While paused the icon alternates with blinkPhase, which makes it blink.
                pauseResumeButton.setImageResource(!app.blinkPhase ? R.drawable.btn_pause_resume_odd : R.drawable.btn_pause_resume);
            }
        } else {
            pauseResumeButton.setImageResource(R.drawable.btn_pause_resume_off);
        }
    }

    public void updateTimeDisplay() {
        // Outside states 2 and 4 the clock shows 0, 00 and 00; while recording it waits until
        // startTime and lastSampleTime are set, and while paused it shows the frozen
        // durationAtPause.
        long timeDuration = app.getCurrentDuration();
        if(app.playState == 4)
            timeDuration = app.durationAtPause;
        if(app.playState == 2 || app.playState == 4){
            if(app.startTime == 0 || app.lastSampleTime == 0){
                return;
            }
        } else timeDuration = 0;

        // For example, 3,725,000 ms gives hours 1, minutes 02 and seconds 05; hours wrap after 24.
        long seconds = (timeDuration / 1000) % 60;
        long minutes = (timeDuration / 60000) % 60;
        long hours = (timeDuration / 3600000) % 24;
        hoursText.setText(hours + "");
        minutesText.setText((minutes < 10 ? "0" : "") + minutes);
        secondsText.setText((seconds < 10 ? "0" : "") + seconds);

        // app.updateStats runs before recordingSize and freeStorage are read; the recorded size is
        // shown only above 1000 and only in state 2.
        app.updateStats();

        if (app.playState == 2) {
            if (app.recordingSize > 1000) {
                statusText.setText(app.loadString(R.string.recorded) + ": " + VoxApp.formatSize(app.recordingSize) + " " + app.loadString(R.string.free) + ": " + VoxApp.formatSize(app.freeStorage));
            } else {
                statusText.setText(app.loadString(R.string.free) + ": " + VoxApp.formatSize(app.freeStorage));
            }
        }
        updatePauseButton();
    }

    /**
     * States 2 and 4 show stop and pause/resume with a live clock; all other states show the
     * record button and the press-to-record hint.
     */
    public void updateRecordButtons() {
        try {
            boolean isRecording = false;

            if (app.playState == 2 || app.playState == 4)
                isRecording = true;

            if (isRecording) {
                recordButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                pauseResumeButton.setVisibility(View.VISIBLE);
                updateTimeDisplay();
            } else {
                recordButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                pauseResumeButton.setVisibility(View.GONE);
                statusText.setText(R.string.press_btn_to_rec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Play and pause buttons follow state 3, and the times and 0 to 100 progress come from
     * playPosition and playDuration: 30,000 of 120,000 ms gives progress 25. A zero duration, or a
     * formatted position containing a minus sign, resets both labels to 0:00 and progress to 0.
     */
    public void updatePlayerUi() {
        try {
            if (this.app.playState == 3) {
                this.playButton.setVisibility(View.GONE);
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
                this.pauseButton.setVisibility(View.GONE);
            }

            if (this.app.playDuration > 0) {
                String elapsed = Recording.formatDuration(this.app.playPosition);
                if (elapsed.indexOf("-") < 0) {
                    this.elapsedText.setText(elapsed);
                    this.remainingText.setText("-" + Recording.formatDuration(this.app.playDuration - this.app.playPosition));
                    this.progressBar.setMax(100);
                    this.progressBar.setProgress((this.app.playPosition * 100) / this.app.playDuration);
                } else {
                    this.elapsedText.setText("0:00");
                    this.remainingText.setText("0:00");
                    this.progressBar.setMax(100);
                    this.progressBar.setProgress(0);
                }
            } else {
                this.elapsedText.setText("0:00");
                this.remainingText.setText("0:00");
                this.progressBar.setMax(100);
                this.progressBar.setProgress(0);
            }

            // Leaving state 3 since the previous call, for example through onClickPause, schedules
            // an interstitial check.
            if(lastState == 3){
                if(this.app.playState != 3) {
                    scheduleInterstitial();
                }
            }
            lastState = this.app.playState;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped while recording or playing. Only the page moves 3 to 2, 3 to 1 and 2 to 1 qualify;
     * the rate dialog is offered first, and the interstitial only when that dialog is not shown.
     */
    public void maybeShowInterstitial(){
        if(app.playState == 2 || app.playState == 3) return;
        if( ((previousPage == 3 && currentPage == 2) || (previousPage == 3 && currentPage == 1) || (previousPage == 2 && currentPage == 1)) ){
            if (!(new RateDialogHelper()).showRateDialog(this, this.app, this.app.settings, this.app.settings.rateConditionMet)) {
                app.showInterstitialIfDue(this.interstitialAd, app.settings);
            }
        }
    }

    /**
     * Skipped while recording or playing at call time; otherwise, after 500 ms,
     * showInterstitialIfDue decides from the settings.
     */
    public void scheduleInterstitial(){
        if(app.playState == 2 || app.playState == 3) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                app.showInterstitialIfDue(interstitialAd, app.settings);
            }
        }, 500);
    }

    /**
     * The null check stops a second call from starting another timer; ticks start at once and
     * repeat every 100 ms.
     */
    public void startRefreshTimer() {
        if (this.timer == null && this.refreshTask == null) {
            this.timer = new Timer();
            this.refreshTask = new RefreshTask();
            this.timer.schedule(this.refreshTask, 0, 100);
        }
    }

    /**
     * Both are cancelled and cleared, because a cancelled Timer cannot be scheduled again and
     * startRefreshTimer creates new ones only when both are null.
     */
    public void stopRefreshTimer() {
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
        }
        this.refreshTask = null;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }
        this.timer = null;
    }

    /**
     * Clears clickEnabled for one second and restores it from a handler on the calling thread's
     * looper.
     */
    public void debounceClicks(){
        clickEnabled = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 1000);
    }

    /**
     * Maps pages 0, 1 and 2 to the recorder, player and settings fragments; any other index falls
     * back to the recorder.
     */
    class TabsPagerAdapter extends FragmentPagerAdapter {
        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            switch (index) {
                case 1:
                    return playerFragment;
                case 2:
                    return settingsFragment;
                default:
                    return recorderFragment;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * No titles are returned, since each tab carries its own custom view with a label.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        /**
         * Icons for the selected tab; positions outside 0 to 2 return 0.
         */
        public int getActiveTabIcon(int position) {
            switch (position) {
                case 0:
                    return R.drawable.ic_tab_rec;
                case 1:
                    return R.drawable.ic_tab_pla;
                case 2:
                    return R.drawable.ic_tab_set;
                default:
                    return 0;
            }
        }

        /**
         * Icons for unselected tabs, with the same fallback of 0.
         */
        public int getInactiveTabIcon(int position) {
            switch (position) {
                case 0:
                    return R.drawable.ic_tab_rec_trans;
                case 1:
                    return R.drawable.ic_tab_pla_trans;
                case 2:
                    return R.drawable.ic_tab_set_trans;
                default:
                    return 0;
            }
        }
    }

    public class RefreshTask extends TimerTask {

        /**
         * Runs on the Timer thread and posts each tick to the UI thread, since views may only be
         * touched there.
         */
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // A low-storage flag raised elsewhere is consumed once here, when Stop's
                        // one-second gate lets it through, then the recording is stopped through
                        // the normal stop path on the recorder page, including its new-recording
                        // dialog.
                        if (app.lowStorageStop && isClickAllowed()) {
                            app.lowStorageStop = false;
                            app.showToastAndVibrate(app.loadString(R.string.not_enough_memory) + " (" + VoxApp.formatSize(app.freeStorage) + ")");
                            viewPager.setCurrentItem(0);
                            onClickStop(null);
                        }

                        // Monitoring, recording and paused states redraw the waveform and a pulse
                        // scaled to the input level.
                        if (app.playState == 1 || app.playState == 2 || app.playState == 4) {
                            if (waveImage != null)
                                waveImage.setImageBitmap(createWaveformBitmap());

                            if(pulseImage!=null)
                            {
                                // Level 90 or more gives full scale. On even ticks a low pulse is
                                // lifted: level 18 gives 0.2, which rises to 0.4 if the previous
                                // scale was below 0.4, and then gets up to 29 * 0.005 = 0.145 of
                                // random jitter while it stays under 0.5.
                                float ratio = app.currentLevel / 90f;
                                if (ratio > 1) ratio = 1;

                                if(pulseCount % 2 == 0){
                                    if(ratio < 0.4 && pulseScale < 0.4) ratio = 0.4f;

                                    if (ratio < 0.5) {
                                        Random rand = new Random(System.currentTimeMillis());
                                        int base = rand.nextInt(30);
                                        ratio += base * 0.005f;
                                    }
                                }

                                pulseScale = ratio;
                                // The pulse scales about its centre for 800 ms, becoming visible
                                // when the animation starts and hidden when it ends.
                                ScaleAnimation anim = new ScaleAnimation(ratio, ratio, ratio, ratio, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                anim.setAnimationListener(new Animation.AnimationListener() {
                                    public void onAnimationStart(Animation animation) {
                                        pulseImage.setVisibility(View.VISIBLE);
                                    }
                                    public void onAnimationEnd(Animation animation) {
                                        pulseImage.setVisibility(View.GONE);
                                    }
                                    public void onAnimationRepeat(Animation animation) {}
                                });
                                anim.setDuration(800);
                                pulseImage.startAnimation(anim);
                            }

                            if(pulseCount % 2 == 0)
                                updateRecordButtons();

                        }
                        else if (app.playState == 3) {
                            // While playing, the player controls refresh on every tick, and the
                            // list is refreshed and scrolled only when the current path changes.
                            updatePlayerUi();
                            if(!lastTrackPath.equals(app.currentPath)){
                                trackAdapter.notifyDataSetChanged();
                                trackList.smoothScrollToPosition(app.indexOfCurrent());
                            }
                            lastTrackPath = app.currentPath;
                        }
                        else {
                            // Other states refresh both pages' controls and return before
                            // pulseCount is incremented.
                            updatePlayerUi();
                            updateRecordButtons();
                            return;
                        }
                        pulseCount++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    class PermissionResultHandler implements PermissionCallback {
        @Override
        public void onPermissionsGranted() {
            app.reloadStorage();
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }

        @Override
        public void onPermissionsDenied() {
            app.showLongToast(R.string.perms_main_rejected_msg);
        }
    }

    void scrollToCurrentTrack(){
        // Scrolls to the current path's index, and is skipped when the list is empty.
        if(app.recordings.size() > 0){
            trackList.smoothScrollToPosition(app.indexOfPath(app.currentPath));
        }
    }
}
