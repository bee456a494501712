/*
 * Supplies recording rows from app.recordings, which it reads live on every call. Each row shows
 * the name without its extension, the extension, a relative date, the size and the duration. The
 * row whose path equals app.currentPath gets a bold accent color. Unknown durations are read on a
 * background thread that writes the result back into the Recording. Building a row can also set
 * the stored rating flag, attaches a menu click that opens the file options dialog, and plays a
 * show animation under the conditions below.
 */
package com.dralafen.recorder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordingListAdapter extends BaseAdapter
{
	private MainActivity activity;
	private LayoutInflater inflater;
	
	public RecordingListAdapter(MainActivity activity)
	{
		super();
		
		this.activity = activity;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	static class RecordingViewHolder
	{
		LinearLayout itemBackground;
		LinearLayout menuLayout;
		TextView filenameView;
		TextView extensionView;
		TextView dateView;
		TextView durationView;
		TextView sizeView;
	}
	
	/**
	 * An out-of-range position yields an empty Recording instead of an exception, so callers such
	 * as the long-press handler always get an object.
	 */
	public Recording getRecording(int position) 
	{
		Recording recording;
		
		try
		{
			recording = activity.app.recordings.get(position);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			recording = new Recording();
		}
		
		return recording;
	}
		
	@Override
	public int getCount() 
	{
		return activity.app.recordings.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return getRecording(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public int getItemViewType(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RecordingViewHolder holder;
		View view;
		
		try
		{
			final Recording selected = getRecording(position);
			
			if (convertView == null)
			{
				holder = new RecordingViewHolder();
			    view = inflater.inflate(R.layout.list_item, null);
				
				holder.itemBackground = (LinearLayout)view.findViewById(R.id.layListItemBG);
				holder.menuLayout = (LinearLayout)view.findViewById(R.id.layItemMenu);
				holder.filenameView = (TextView)view.findViewById(R.id.tvItemFilename);
				holder.extensionView = (TextView)view.findViewById(R.id.tvItemExt);
				holder.dateView = (TextView)view.findViewById(R.id.tvItemDate);
				holder.durationView = (TextView)view.findViewById(R.id.tvItemDuration);
				holder.sizeView = (TextView)view.findViewById(R.id.tvItemSize);
				
				view.setTag(holder);
			}
			else
			{
				view = convertView;
				holder = (RecordingViewHolder)view.getTag();
			}
			
			holder.filenameView.setText(selected.getNameWithoutExtension());
			
			// The highlight depends on currentPath, so the list must be redrawn after currentPath
			// changes, as PlayerFragment does after loadPath.
			if (selected.path.equals(activity.app.currentPath))
			{
				holder.filenameView.setTextColor(activity.app.loadColor(R.color.RedAccent));
				holder.filenameView.setTypeface(null, Typeface.BOLD);
			}
			else
			{
				holder.filenameView.setTextColor(activity.app.loadColor(R.color.black_txt));
				holder.filenameView.setTypeface(null, Typeface.NORMAL);
			}
			
			holder.extensionView.setText(selected.getFileExtension());
			holder.dateView.setText(selected.getDateText(activity.app));
			holder.sizeView.setText(selected.getSizeText());
			
			// The first recording larger than 10000 bytes sets the flag and stores it; later rows
			// skip the write because the flag is already true.
			if (activity.app.settings.rateConditionMet == false && selected.sizeBytes > 10000)
			{
				activity.app.settings.rateConditionMet = true;
				activity.app.settings.putBooleanSetting("RatingConditionAppSpecific", activity.app.settings.rateConditionMet);
			}
			
			// Keeping the menu non-focusable leaves the list's own item click and long-click
			// working, while the menu area handles its own taps.
			holder.menuLayout.setFocusable(false);
			holder.menuLayout.setFocusableInTouchMode(false);
			holder.menuLayout.setClickable(true);
			holder.menuLayout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					new RecordingDialogs(activity.app, activity).showFileOptionsDialog(selected);
				}
			});
			
			// Unknown duration is read in the background
			if (selected.durationMs < 0)
				Recording.setDurationText(holder.durationView, selected.path, selected);
			else holder.durationView.setText(selected.getDurationText());
			
			// The animation is skipped while clicks are disabled after the page appears, and while
			// the state is 3.
			if (activity.clickEnabled && activity.app.playState != 3)
			{
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.list_item_show);
				view.startAnimation(myFadeInAnimation);
			}
		}
		catch (Exception e)
		{
			// A row that fails to build becomes an empty placeholder.
			e.printStackTrace();
			view = new View(activity);
		}
		
		return view;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}
}
