/*
 * Holds one audio file's path, name, size and modification time, plus a duration that stays -1
 * until it is read. Static helpers format durations, take file extensions and read durations
 * through MediaPlayer. loadFromFile fills the file fields, and the duration is filled in later by
 * setDurationText or by the player page's background task.
 */
package com.dralafen.recorder;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.io.File;

public class Recording
{
	public String path = "";
	public String fileName = "";
	public int sourceType = 0;
	public long sizeBytes = 0;
	public long lastModified = 0;
	public int durationMs = -1;

	public Recording()
	{
	}

	public Recording(File soundFile)
	{
		loadFromFile(soundFile);
	}

    public Recording(String filePath)
    {
        loadFromFile(new File(filePath));
    }

	/**
	 * Gives m:ss, or h:mm:ss when the hour part is nonzero: 65000 gives 1:05, 3725000 gives
	 * 1:02:05, and -1 gives 0:00. Hours wrap at 24.
	 */
	public static String formatDuration(int durationMs)
	{
		String text;
		
		try
		{
			int sec = durationMs / 1000;
			int secPart = sec % 60;
			int min = durationMs / 60000;
			int minPart = min % 60;
			int hourPart = durationMs / 3600000 % 24;

			String secStr = (secPart < 10 ? "0" : "") + secPart;
			String hrStr = (hourPart > 0 ? (hourPart + ":") : "");
			String minStr = hrStr + ((hourPart > 0 && minPart < 10) ? "0" : "") + ((minPart > 0) ? minPart : "0");

			text = minStr + ":" + secStr;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			text = "";
		}
		
		return text;
	}

    /**
     * Returns the lowercase text after the last dot, or "" when there is no dot; "a.MP3" gives
     * "mp3".
     */
    public static String getExtension(String filePath)
    {
        String result;

        try
        {
            String[] parts = filePath.split("\\.");
            result = parts.length > 1 ? parts[parts.length - 1].toLowerCase() : "";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = "";
        }

        return result;
    }
	
    // Reads the duration on a background thread, stores it and shows it in the view
    public static void setDurationText(final TextView view, final String path, final Recording recording)
    {
        try
        {
            final Handler handler = new Handler() 
            {
                @Override
                public void handleMessage(Message msg) 
                {
                    int duration = (Integer)msg.obj;
                    view.setText(formatDuration(duration));
                }
            };
            
            Thread thread = new Thread() 
            {
            	@Override
            	public void run()
            	{
            		int dur = readDuration(path);
                    final Message msg = handler.obtainMessage(1, dur);
                    recording.durationMs = dur;
                    handler.sendMessage(msg);
            	}
            };
            
            thread.start();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Returns the duration in ms from a prepared MediaPlayer, or 0 on any failure; the player is
     * released on both paths.
     */
    public static int readDuration(String path)
    {
    	int duration;
    	MediaPlayer player = null;
    	
    	try
    	{
    		player = new MediaPlayer();
    		player.setDataSource(path);
    		player.prepare();
    		duration = player.getDuration();
    		player.reset();
    		player.release();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		duration = 0;
    		if (player != null)
    			player.release();
    	}
    	
    	return duration;
    }

	public String getNameWithoutExtension()
	{
		// Strips only the last extension, so "a.b.wav" becomes "a.b"; a name with no dot stays as
		// it is.
		return fileName.replaceAll("\\.[^.]*$", "");
	}

	public String getDateText(VoxApp app)
	{
		return app.state.localize(app.dateFormatter.formatRelativeDate(lastModified, true));
	}

	public void loadFromFile(File soundFile)
	{
        path = soundFile.getPath();
        fileName = soundFile.getName();
        lastModified = soundFile.lastModified();
        sizeBytes = soundFile.length();
	}

	public String getFileExtension()
	{
		return getExtension(fileName);
	}

	public String getSizeText()
	{
		return VoxApp.formatSize(sizeBytes);
	}

	public String getDurationText()
	{
		return formatDuration(durationMs);
	}
}
