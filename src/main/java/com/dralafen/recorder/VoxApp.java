/*
 * Holds the app-wide state of an audio recorder and player: the scanned recording list, a folder
 * browser, the current file, the play or record state, storage figures and a window of live level
 * samples. Methods here rescan the recordings folder, sort it by the saved settings, and share,
 * open, delete or register files with the media store. playState drives most of the behaviour:
 * level sampling, rescanning and the three notifications (id 1 recording, id 2 playing, id 3 idle
 * status bar) all branch on it. settings is created in onCreate and must exist before almost any
 * other method runs.
 */
package com.dralafen.recorder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.cyvania.core.BaseApplication;
import com.cyvania.format.NumberParser;
import com.dralafen.pth.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class VoxApp extends BaseApplication {
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    public Recorder2 recorder;
    public Player player;
    public Recorder monitor; 
    public AppSettings settings;    
    public Recording lastRecording = null;
    public ArrayList<Recording> recordings = new ArrayList<Recording>();
	public ArrayList<String> folderEntries = new ArrayList<String>();
	public Recording currentFile;
	/**
	 * When true, none of the three notifications is shown, and each builder cancels its own
	 * notification instead.
	 */
	public boolean notificationHidden = false;
	boolean ready = false;
	/**
	 * Absolute path shown by the folder browser; "/" is the root, and navigateUp never leaves it
	 * empty.
	 */
	String currentDirectory = "";
    boolean storageAvailable = true;    
    boolean initialized = false;
    /**
     * Together with samplingFactor and sampleInterval this caps levelSamples; with the defaults,
     * 200 / (1 * 5 + 1) = 33 samples are kept.
     */
    public int sampleWindow = 200;
    int samplingFactor = 1;
    int sampleInterval = 5;
    /**
     * Chosen by the caller on each refresh; when true, both notification builders swap in the
     * placeholder icon so the icon blinks.
     */
    public boolean blinkPhase = false;
    // 0 = idle, 2 = recording, 3 = playing, 4 = recording paused
    public int playState = 0;
    public long totalStorage = 0;
    public long freeStorage = 0;
    public int recordingCount = 0;
    public int totalDuration = 0;
    public long totalSize = 0;
    public int currentLevel = 0;
    public String currentPath = "";
    public int playPosition = 0;
    public int playDuration = 0;
    /**
     * Levels in dB from addLevelSample; a value of 1000 or more marks a sample taken while
     * actively recording, and the real level is the value modulo 1000.
     */
    public ArrayList<Integer> levelSamples = new ArrayList<Integer>();
    /**
     * Set by addLevelSample when free space falls below the minimum and it forces playState back
     * to idle.
     */
    public boolean lowStorageStop = false;
    public long recordingSize = 0;
    /**
     * startTime, lastSampleTime, pauseStart and pausedDuration are wall-clock milliseconds
     * combined by getCurrentDuration; pauseStart is 0 when not paused.
     */
    public long startTime = 0;
    public long lastSampleTime = 0;
    public long pauseStart = 0;
    public long pausedDuration = 0;
    public long durationAtPause = 0;
    Random random = new Random();	

    
    /**
     * Steps up by 1024 and shows fewer decimals as the number grows, passing 2, 1 or 0 to
     * formatDouble below 10, below 100 and from 100 on. For example, 1536 bytes gives sizeKilo
     * 1.5, which takes the 2-decimal kB branch, and 0 or a negative size gives "-".
     */
    static String formatSize(long sizeBytes){
    	double sizeKilo = (double) sizeBytes / 1024.0;
    	double sizeMega = (double) sizeBytes / 1024.0 / 1024.0;
    	double sizeGiga = (double) sizeBytes / 1024.0 / 1024.0 / 1024.0;
    	
    	if (sizeBytes <= 0)
    		return "-";
    	if (sizeBytes < 1024)
    		return sizeBytes + " B";
    	// Reached only from 1024 bytes upward, so the kB value here is at least 1.0.
    	if (sizeKilo < 1024) {
    		if (sizeKilo < 10.0)
    			return NumberParser.formatDouble(sizeKilo, 2) + " kB";
       		if (sizeKilo < 100.0)
       			return NumberParser.formatDouble(sizeKilo, 1) + " kB";
    		return NumberParser.formatDouble(sizeKilo, 0) + " kB";
    	}
    	if (sizeMega < 1024) {
    		if (sizeMega < 10.0)
    			return NumberParser.formatDouble(sizeMega, 2) + " MB";
       		if (sizeMega < 100.0)
       			return NumberParser.formatDouble(sizeMega, 1) + " MB";
    		return NumberParser.formatDouble(sizeMega, 0) + " MB";
    	} else {
    		if (sizeGiga < 10.0)
    			return NumberParser.formatDouble(sizeGiga, 2) + " GB";
       		if (sizeGiga < 100.0)
       			return NumberParser.formatDouble(sizeGiga, 1) + " GB";
    		return NumberParser.formatDouble(sizeGiga, 0) + " GB";
    	}
    }
     
	/**
	 * Rebuilds folderEntries from scratch: ".." first unless at the root, then the subfolder names
	 * sorted. An unreadable folder, where listFiles returns null, leaves only "..".
	 */
	public void listDirectories() {
		File directory;
		
		folderEntries.clear();
		// The ".." entry is added before sorting, and sortFolderEntries sorts the whole list, so
		// its final place depends on the string order.
		if (!currentDirectory.equals("/"))
			folderEntries.add("..");
		directory = new File(currentDirectory);
		File[] files = directory.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory())
					folderEntries.add(file.getName());
			}
			sortFolderEntries();
		}
	}
	
    public void sortFolderEntries() {
    	// Plain String.compareTo, which is case-sensitive, so every upper-case name sorts before
    	// every lower-case one.
    	Collections.sort(folderEntries, new Comparator<String>() {
    	    private int compareNames(String s1, String s2) {
    	        return s1.compareTo(s2);
   	    	}

    	    @Override
    	    public int compare(String s1, String s2) {
    	        return compareNames(s1, s2);
    	    }
    	});
	}
	
	public void navigateUp() {
		try {
			// The greedy (.*) keeps everything before the last "/segment". For example,
			// "/sdcard/Music" becomes "/sdcard" and "/sdcard" becomes "", which the next check
			// turns into "/".
			currentDirectory = currentDirectory.replaceAll("(.*)(/.+)$", "$1");
			if (currentDirectory.length() <= 0)
				currentDirectory = "/";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One path is sent with ACTION_SEND and that file's own MIME type. Several paths go out as one
	 * ACTION_SEND_MULTIPLE typed "text/plain". An empty list starts nothing but still returns
	 * true; only a thrown exception gives false.
	 */
	public boolean shareFiles(ArrayList<String> paths, Activity parentActivity) {
		boolean result = false;
		try {
			if (paths.size() == 1) {
				String path = paths.get(0);
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType(getMimeType(path));				
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				parentActivity.startActivity(Intent.createChooser(share, loadString(R.string.share_send)));				
			}
			else if (paths.size() > 1) {
				Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for (int i=0; i<paths.size(); i++)
					uris.add(Uri.fromFile(new File(paths.get(i))));
				share.setType("text/plain");
				share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				parentActivity.startActivity(Intent.createChooser(share, loadString(R.string.share_send)));
  			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns false only while playing (state 3) and only when path is exactly the loaded
	 * currentPath; any other state gives true.
	 */
	public boolean isNotCurrentlyPlaying(String path) {
		boolean result = true;
		try {
			if (playState == 3)
				if(currentPath.equals(path))
					result = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
		
	@Override
	public void initAds() {
		// Configures fields of BaseApplication that its ad and rating code reads.
		ratePromptMode = 11;
		storeUrl = "market://details?id=com.dralafen.pth";		
		removeAdsProductId = "iap_vox_remove_ads";
		adAppId = "ca-app-pub-0000000000000000~0000000000";
	}
    	
	public void notifyMediaScanner(String path) {
		addToMediaStore(path);
	}
	
	/**
	 * Reads size and duration from the file itself through Recording, stores DATE_ADDED in
	 * seconds, inserts the row into the external audio table, then broadcasts a scan request for
	 * the returned content URI. Null or empty paths are ignored.
	 */
	public void addToMediaStore(String path) {
		try {
			if (path != null && path.length() > 0) {
				Recording item = new Recording(path);
				ContentValues values = new ContentValues();		    
			    values.put(MediaStore.MediaColumns.DATA, item.path);
			    values.put(MediaStore.MediaColumns.TITLE, item.getNameWithoutExtension());
		    	values.put(MediaStore.MediaColumns.SIZE, item.sizeBytes);
			    values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
			    values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(item.path));
			    values.put(MediaStore.Audio.AudioColumns.ARTIST, loadString(R.string.vox_app_name));
			    values.put(MediaStore.Audio.AudioColumns.DURATION, Recording.readDuration(item.path));
			    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
			    Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	@Override
	public boolean areAdsEnabled() {
		// Ads are off only on the launch counted as 1.
		return settings.launchCount != 1;
	}
	
	public void addLevelSample(int amplitude) {
		try {
			// Converts the raw amplitude to decibels: amplitude 1000 gives 60. Amplitude 0 gives
			// negative infinity, which the next check clamps to 0, and a clamped 0 is never
			// stored.
			double level = 20.0 * Math.log10(Math.abs((double) amplitude));		
			if (level < 0)
				level = 0;
			else if (level >= 85)
				level += random.nextInt(13);  // 85 + 12
			if ((playState == 2) || (playState == 4)) {
				lastSampleTime = System.currentTimeMillis();
				if (playState == 2)
					level += 1000; // Shift level
				// Recording stops once free space drops below the minimum free space, so a
				// recording cannot fill the remaining storage.
				if (freeStorage < settings.minFreeSpace) {
					playState = 0;
					lowStorageStop = true;
				}
			}
			if (level > 0) {
				// The cast applies before the modulo: 1060.7 becomes 1060, then 60.
				currentLevel = (int) level % 1000;
				levelSamples.add((int) level);
				int size = levelSamples.size();
				int maxCount = sampleWindow / ((samplingFactor * sampleInterval) + 1);
				int delta = size - maxCount;
	    		// Keeps at most maxCount samples. One extra sample drops the oldest; a larger
	    		// excess, for example after sampleWindow shrinks, keeps only the newest maxCount.
	    		// At exactly maxCount the sublist copy keeps everything.
	    		if (size >= maxCount)
	    			if (delta == 1)
	    				levelSamples.remove(0);
	    			else
	    				levelSamples = new ArrayList<Integer>(levelSamples.subList(size - maxCount, size));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null path falls back to the newest file in the recordings folder. An empty result leaves
	 * currentFile and the play fields untouched; otherwise playback restarts at position 0 with
	 * the duration read from the file.
	 */
	public void loadPath(String path) {
		if (path != null)
    		currentPath = path;
		else
    		currentPath = findLatestFile();
    	if (currentPath.length() > 0) {
    		currentFile = new Recording(currentPath);    			
    		playPosition = 0;
    		playDuration = Recording.readDuration(currentPath);		
    	}
	}
	
	public boolean hasPermissions() { 
        return hasAllPermissions(new String[] { "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE" });
	}
	
	/**
	 * Linear search by exact path; with no match, or on an exception, it returns 0.
	 */
	public int indexOfPath(String path) {
		try {
			for (int i=0; i<recordings.size(); i++) 
				if(recordings.get(i).path.equals(path))
					return i;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public long getCurrentDuration() {
    	// Elapsed time up to the last level sample, minus finished pauses, minus the running pause
    	// if one is open. For example, start 0, last sample 10000, paused 2000 and a pause open
    	// for 1000 ms gives 7000 ms.
    	long duration = lastSampleTime - startTime - pausedDuration;
    	if (pauseStart > 0)
    		duration -= (System.currentTimeMillis() - pauseStart);
    	return duration;
	}
	
	/**
	 * Ignores the +1000 recording tag, so it returns the loudest real dB level in the current
	 * window, or 0 when empty.
	 */
	public int maxLevel() {
		int result = 0;
    	if (levelSamples != null) {
    		int level = 0;
    		for (int i=0; i<levelSamples.size(); i++) {
        		level = levelSamples.get(i) % 1000;
       			if (level > result)
       				result = level;
        	}
    	}
    	return result;
	}
		
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public long freeSpace(String path) {
		try {
			StatFs stat = new StatFs(path);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				return stat.getBlockSizeLong() * stat.getFreeBlocksLong();
			else
				return (long) stat.getBlockSize() * (long) stat.getFreeBlocks();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public long totalSpace(String path) {
		try {
			StatFs stat = new StatFs(path);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				return stat.getBlockSizeLong() * stat.getBlockCountLong();
			else
				return (long) stat.getBlockSize() * (long) stat.getBlockCount();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Acts only when no path is loaded and the list is not empty, and then it loads the most
	 * recently modified recording.
	 */
	public void selectFirstIfEmpty() {
    	if ((currentPath == null) || (currentPath.length() <= 0))
    		if (recordings.size() > 0)			
    			loadPath(findLatestFile());
	}
	
	public int indexOfCurrent() {
		try {
			for (int i=0; i<recordings.size(); i++) 
				if(recordings.get(i).path.equals(currentPath))
					return i;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public String getMimeType(String path) {
		String result = "audio/*";
		try {
			result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Recording.getExtension(path));
			if ((result == null) || (result.length() <= 0))
				result = "audio/*";
	        // Video containers are reported as audio
			result = result.replaceAll("video/", "audio/");			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return result;
	}
	
	/**
	 * Picks the recording file with the largest lastModified. Because the comparison is strict,
	 * the first of several equal times wins. It also re-sorts the recordings list as a side
	 * effect.
	 */
	public String findLatestFile() {
   		long latestDate = 0;
   		String latestPath = "";
		try {
			File directory = new File(settings.recordingsFolder);
			File[] files = directory.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					Recording item = new Recording(file);
			        // Only the newest recording, by the list's rule, is kept; an empty or
			        // unreadable folder yields an empty path.
			        if (isRecordingFile(file, item) && item.lastModified > latestDate) {
			        	latestDate = item.lastModified;
			        	latestPath = item.path;
			        }
				}
            	sortRecordings();        	
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return latestPath;
	}
		
	/**
	 * Started from the application context rather than an Activity, so the chooser needs
	 * FLAG_ACTIVITY_NEW_TASK. When no app can handle the file, nothing is launched but true is
	 * still returned.
	 */
	public boolean openFile(String path) {
		boolean result = false;
		try {
			Intent openIntent = new Intent(Intent.ACTION_VIEW);
			openIntent.setDataAndType(Uri.fromFile(new File(path)), getMimeType(path));
			Intent chooser = Intent.createChooser(openIntent, loadString(R.string.open_with));
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (openIntent.resolveActivity(getPackageManager()) != null)
				this.startActivity(chooser);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
		
	void updateNotifications() {
		// The locale is set before building, so loadString returns text in the chosen language.
		setEnglishLocale(settings.language == 1);
		showRecordingNotification();			
        showPlayingNotification();
	}
	
	/**
	 * Returns true whenever no exception is thrown, even when the path is not a regular file or
	 * delete fails.
	 */
	public boolean deleteRecordingFile(String path) {
		boolean result = false;
		try {
	    	File file = new File(path);
    		if (file.isFile())
    			file.delete();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)    
    public void updateStatusBar() {
    	Intent intentStartRecording;
    	Intent intentShowCloseTip;
    	
    	try {
        	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    		if (settings.statusBarEnabled && !notificationHidden && (playState != 2) && (playState != 4) && (playState != 3)) {
    			setEnglishLocale(settings.language == 1);
    			
        		RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.status_bar);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContent(notificationView);                
                if (recordingCount <= 0)
                	notificationView.setTextViewText(R.id.txtStatusBarSubtitle, loadString(R.string.no_recordings));
                else
                	notificationView.setTextViewText(R.id.txtStatusBarSubtitle, loadString(R.string.recordings) + ": " + recordingCount);
                
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request codes 0, 1 and 2 keep the three PendingIntents apart. Their intents
                // differ only in extras, so with one shared code FLAG_UPDATE_CURRENT would merge
                // them into one.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);        

                notificationView.setOnClickPendingIntent(R.id.imgStatusBarIcon, pendingIntent);
                notificationView.setOnClickPendingIntent(R.id.layStatusBarTxt, pendingIntent);

                intentStartRecording = new Intent(this, MainActivity.class);
                intentStartRecording.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentStartRecording.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentStartRecording.putExtra("START_RECORDING", true);
                PendingIntent pendingIntentStartRecording = PendingIntent.getActivity(this, 1, intentStartRecording, PendingIntent.FLAG_UPDATE_CURRENT);        
                notificationView.setOnClickPendingIntent(R.id.imgStatusBarAddRecording, pendingIntentStartRecording);
                
                intentShowCloseTip = new Intent(this, MainActivity.class);
                intentShowCloseTip.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentShowCloseTip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentShowCloseTip.putExtra("SHOW_CLOSE_STATUS_BAR_TIP", true);
                PendingIntent pendingIntentShowCloseTip = PendingIntent.getActivity(this, 2, intentShowCloseTip, PendingIntent.FLAG_UPDATE_CURRENT);        
                notificationView.setOnClickPendingIntent(R.id.imgStatusBarClose, pendingIntentShowCloseTip);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                	mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
                
                Notification note = mBuilder.build();
                // No-clear plus ongoing keeps the swipe and clear-all gestures from removing it;
                // the close icon opens the app with a tip instead.
                note.flags |= Notification.FLAG_NO_CLEAR;
                note.flags |= Notification.FLAG_ONGOING_EVENT;

                notificationManager.notify(3, note);
	    	}
        	else 
                notificationManager.cancel(3);    		
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Shown as id 1 while recording or paused. The text shows elapsed time and, once known, the
     * file size. Stop is always offered, but pause and resume only when recordingFormat is 1. It
     * always ends by refreshing the status bar, which hides itself during recording.
     */
    public void showRecordingNotification() {
    	Intent intentOpenApp = null;
    	Intent intentStopRecording = null;
    	Intent intentPauseResumeRecording = null;
    	long duration = 0;
    	long recordingSize = 0;
    	int icon = 0;
    	int txtId = 0;
    	
    	try {
        	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	            

            if (((playState == 2) || (playState == 4)) && !notificationHidden) {
                
    			if (playState == 4) {
    				icon = R.drawable.ic_notf_rec_paused;
    				txtId = R.string.recording_paused;
    			} else {
    				icon = R.drawable.ic_notf_rec; 
    				txtId = R.string.recording_ell;
    			}
    			if (blinkPhase)
    				icon = R.drawable.ic_notf_ph;            	
    			
    			Bitmap icon_large = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon).setLargeIcon(icon_large)
						.setContentTitle(loadString(txtId)).setTicker(loadString(txtId));
				mBuilder.setLights(Color.RED, 1000, 1000);
				
				intentOpenApp = new Intent(this, MainActivity.class);
				intentStopRecording = new Intent(this, MainActivity.class);
				intentPauseResumeRecording = new Intent(this, MainActivity.class);
				
				intentOpenApp.putExtra("SHOW_RECORDER", true);
				intentStopRecording.putExtra("SHOW_RECORDER", true);
				intentPauseResumeRecording.putExtra("SHOW_RECORDER", true);
				
            	duration = getCurrentDuration();
				recordingSize = (recorder != null ? recorder.getRecordingSize() : 0);
				// The long duration is cast to int milliseconds before formatting.
				mBuilder.setContentText(Recording.formatDuration((int) duration) + (recordingSize > 0 ? " (" + formatSize(recordingSize) + ")" : ""));
				
				// Only the open-app intent is one-shot; stop and pause are marked update-current
				// only.
				PendingIntent pIntentOpenApp = PendingIntent.getActivity(this, 1, intentOpenApp, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		        
	            intentStopRecording.putExtra("STOP_ACTION", true);
				PendingIntent pIntentStopRecording = PendingIntent.getActivity(this, 2, intentStopRecording, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.addAction(R.drawable.ic_action_stop, loadString(R.string.stop), pIntentStopRecording);

	            if (settings.recordingFormat == 1) {
	            	intentPauseResumeRecording.putExtra("PAUSE_RESUME_ACTION", true);
					PendingIntent pIntentPauseResumeRecording = PendingIntent.getActivity(this, 3, intentPauseResumeRecording, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.addAction(R.drawable.ic_action_pause, loadString((playState == 2) ? R.string.pause : R.string.resume), pIntentPauseResumeRecording);
	            }

				mBuilder.setContentIntent(pIntentOpenApp);
            	
				Notification note = mBuilder.build();
	            note.flags |= Notification.FLAG_NO_CLEAR;
	            note.flags |= Notification.FLAG_ONGOING_EVENT;
	            // The red light is requested only while actively recording, not while paused.
	            if (playState == 2)
	            	note.flags |= Notification.FLAG_SHOW_LIGHTS;
	            notificationManager.notify(1, note);
	            
            } else {            		
                notificationManager.cancel(1);
            }
    		updateStatusBar();
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onCreate() {
		// Settings are created first because reloadStorage and everything else read them. Storage
		// is scanned only if all three permissions are already granted.
		super.onCreate();
		settings = new AppSettings(this);
        if (hasPermissions())
        	reloadStorage();
        analytics = GoogleAnalytics.getInstance(this);	    
        // Hits are dispatched locally every 1800 seconds.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(loadString(R.string.GATrackingID));
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }
    
    /**
     * Shown as id 2 while playing, with the current file name and play position. currentFile must
     * already be set by loadPath; if it is null, the exception is caught, nothing is posted and
     * the status bar is not refreshed.
     */
    public void showPlayingNotification() {
    	Intent intentOpenApp = null ;
    	Intent intentStopPlaying;
    	int icon = 0;
    	
    	try {
        	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	
            if ((playState == 3) && !notificationHidden) {

            	icon = R.drawable.ic_notf_play;

            	if (blinkPhase)
            		icon = R.drawable.ic_notf_ph;            	
            	
            	Bitmap icon_large = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon).setLargeIcon(icon_large)
						.setContentTitle(loadString(R.string.playing_ell)).setTicker(loadString(R.string.playing_ell));
				mBuilder.setLights(Color.GREEN, 1000, 1000);
				
				intentOpenApp = new Intent(this, MainActivity.class);
				intentStopPlaying = new Intent(this, MainActivity.class);
				
				intentOpenApp.putExtra("SHOW_PLAYER", true);
				intentStopPlaying.putExtra("SHOW_PLAYER", true);
				
				String txt;
				txt = currentFile.fileName + " " + Recording.formatDuration(playPosition);
				mBuilder.setContentText(txt);
				
				PendingIntent pIntentOpenApp = PendingIntent.getActivity(this, 1, intentOpenApp, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				
	            intentStopPlaying.putExtra("STOP_ACTION", true);
				PendingIntent pIntentPlaying = PendingIntent.getActivity(this, 2, intentStopPlaying, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.addAction(R.drawable.ic_action_stop, loadString(R.string.stop), pIntentPlaying);

				mBuilder.setContentIntent(pIntentOpenApp);
            	
				Notification note = mBuilder.build();
	            note.flags |= Notification.FLAG_NO_CLEAR;
	            note.flags |= Notification.FLAG_ONGOING_EVENT;
	            note.flags |= Notification.FLAG_SHOW_LIGHTS;
	            notificationManager.notify(2, note);
	            
            } else {
                notificationManager.cancel(2);
            }
    		updateStatusBar();
    	} catch (Exception e) {
			e.printStackTrace();
		}    	
    }

	public void startRecording() {
		try {
			// A new Recorder2 is created for every recording, replacing any earlier one.
			recorder = new Recorder2(this);			
			recorder.prepare();
			recorder.start();
			// On failure the half-made file is deleted and the stored recording number is stepped
			// back and saved, so the next recording reuses that number.
			if (!recorder.isStarted()) {
				Toast.makeText(this, R.string.err_another_app_is_recording, Toast.LENGTH_SHORT).show();
				playState = 0;
				new File(recorder.filePath).delete();
				settings.lastRecordingNumber--;
				settings.putIntSetting("LastRecordingNumber", settings.lastRecordingNumber);					
			}
			updateNotifications();
		} catch (Exception e) {
		}
	}

	public void stopRecording() {
		try { 
			recorder.stop();
 			recorder.release();
 			// The list size is compared before and after the rescan, so the first-file selection
 			// runs only when the set of files changed.
 			int size = recordings.size();
 			reloadRecordings();
 			if (size != recordings.size())
 				selectFirstIfEmpty();
 			updateNotifications();
		} catch (Exception e) {
		}
	}
	
	public void startMonitor() {
		try {
			monitor = new Recorder(this);
			if (!monitor.startRecording())
				Toast.makeText(this, R.string.err_another_app_is_recording, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}
	
	public void stopMonitor() {
		try {
			monitor.stopRecording();
		} catch (Exception e) {
		}
	}
	
	public void startPlayback() {
		try {
			// Resumes from playPosition; loadPath resets that position to 0 for a newly chosen
			// file.
			player = new Player(currentPath, playPosition);
		} catch (Exception e) {
		}
	}
	
	public void pausePlayer() {
		try {
			player.release();
		} catch (Exception e) {
		}
	}
	
	public void updateStats() {
	   	try {
	   		// Both storage figures can be -1 when the folder cannot be queried.
	   		totalStorage = totalSpace(settings.recordingsFolder);
	   		freeStorage = freeSpace(settings.recordingsFolder);
	   		recordingSize = (recorder != null ? recorder.getRecordingSize() : 0); 
    		recordingCount = recordings.size();
    		totalDuration = 0;
    		totalSize = 0;
    		// Sums over the in-memory list, so figures are only as fresh as the last
    		// reloadRecordings call.
    		for (int i=0; i<recordingCount; i++) {
    			Recording rec = recordings.get(i);
    			// A duration not read yet (negative) adds nothing.
    			if (rec.durationMs > 0)
    				totalDuration += rec.durationMs;
    			totalSize += rec.sizeBytes;
    		}
    		// Refreshes the idle notification, whose text shows recordingCount.
    		updateStatusBar();
	   	} catch (Exception e) {
	   		e.printStackTrace();
		}
	}
	
	public void reloadStorage() {
		if (settings != null)
			settings.saveSettings();
		// Free space is refreshed here, so the low-storage check in addLevelSample uses this value
		// until updateStats runs again.
		storageAvailable = AppSettings.isExternalStorageMounted();
		setEnglishLocale(settings.language == 1);
		freeStorage = freeSpace(settings.recordingsFolder);
		listDirectories();		
	}
	
	/** Only files with these audio extensions are recordings, in the list and as the latest. */
	static boolean isRecordingFile(File file, Recording item) {
		// matches needs the whole extension to equal one of the names, case-sensitively, so "WAV"
		// or "mp34" is not a recording.
		return file.isFile() && item.getFileExtension().matches("wav|m4a|mp4|3gp|mp3");
	}

	public void reloadRecordings() {
		// If listFiles returns null, the list stays empty and is not sorted.
		recordings.clear();
		File directory = new File(settings.recordingsFolder);
		File[] files = directory.listFiles();		
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				Recording item = new Recording(file);
				if (isRecordingFile(file, item)) {
					recordings.add(item);			
				}
			}
			// The file that is still being recorded is not listed
			if ((playState == 2) || (playState == 4)) {
				try {
					int pos = indexOfPath(recorder.filePath);
					recordings.remove(pos);
				} catch (Exception e) {
				}
			}
			// Durations are read from disk only when sorting by duration needs them; a negative
			// value means not read yet.
			if (settings.sortOrder == 3)
				for (int i=0; i<recordings.size(); i++) {
					Recording rec = recordings.get(i);
					if (rec.durationMs < 0)
						rec.durationMs = Recording.readDuration(rec.path);					
				}
        	sortRecordings();
		}
	}
	
	public void sortRecordings() {
    	Collections.sort(recordings, new Comparator<Recording>() {
    	    private int compareRecordings(Recording r1, Recording r2) {
    	        int result = 0;
    	        long diff;  	        
    	        
				// Order 0 compares modification time, 2 size, 3 duration, and any other value, 1
				// included, compares file name.
				switch (settings.sortOrder) {
				default: {
					result = r1.fileName.compareTo(r2.fileName);
					break;
				}
				case 0: {
					diff = r1.lastModified - r2.lastModified;
					// Dividing by the absolute value reduces the long difference to -1, 0 or 1
					// before the int cast. For example, a 5,000,000,000 gap becomes 1 instead of
					// wrapping around in int.
					result = (int) (diff != 0 ? diff / Math.abs(diff) : 0);
					break;
				}
				case 2: {
					diff = r1.sizeBytes - r2.sizeBytes;
					result = (int) (diff != 0 ? diff / Math.abs(diff) : 0);
					break;
				}
				case 3: {
					diff = r1.durationMs - r2.durationMs;
					result = (int) (diff != 0 ? diff / Math.abs(diff) : 0);
					break;
				}
				}
    	        
				// Direction 1 reverses whichever key was chosen.
				if (settings.sortDir == 1)
					result = -result;
				return result;
   	    	}

    	    @Override
    	    public int compare(Recording r1, Recording r2) {
    	        return compareRecordings(r1, r2);
    	    }
    	});
	}

}
