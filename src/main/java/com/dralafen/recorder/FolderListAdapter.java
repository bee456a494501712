/*
 * Supplies rows for a folder list from the activity's app.folderEntries. The list is read on every
 * call rather than copied, so whoever changes the entries must call notifyDataSetChanged. Each row
 * shows the entry name, a back icon for ".." and a folder icon for anything else, and rows
 * alternate between two background colors.
 */
package com.dralafen.recorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FolderListAdapter extends BaseAdapter
{
	private MainActivity activity;
	private LayoutInflater inflater;
	
	public FolderListAdapter(MainActivity activity)
	{
		super();
		
		this.activity = activity;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
	}
	
	/**
	 * Holds the row's icon and label in the row's tag, so recycled rows skip findViewById.
	 */
	static class FolderViewHolder
	{
		ImageView icon;
		TextView label;
	}
	
	public String getFolderName(int position) 
	{
		return activity.app.folderEntries.get(position);
	}
		
	@Override
	public int getCount() 
	{
		return activity.app.folderEntries.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getFolderName(position);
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
		FolderViewHolder holder;
		View view;
		
		try
		{
			// A row is inflated only when no recycled view is offered; a recycled row already
			// carries its holder in its tag.
			if (convertView == null)
			{
				holder = new FolderViewHolder();
				view = inflater.inflate(R.layout.set_folder_dialog_item, null);
				holder.label = (TextView)view.findViewById(R.id.txt_SFDI);
				holder.icon = (ImageView)view.findViewById(R.id.img_SFDI);
				view.setTag(holder);
			}
			else
			{
				view = convertView;
				holder = (FolderViewHolder)view.getTag();
			}
			
			String name = activity.app.folderEntries.get(position);
			
			if (name.equals(".."))
				holder.icon.setImageResource(R.drawable.ic_back);
			else holder.icon.setImageResource(R.drawable.ic_folder);
			holder.label.setText(name);
			
			// Even positions use sfd_0 and odd positions use sfd_1, so rows 0, 1 and 2 get sfd_0,
			// sfd_1 and sfd_0.
			if (position % 2 == 0)
				view.setBackgroundColor(activity.app.loadColor(R.color.sfd_0));
			else view.setBackgroundColor(activity.app.loadColor(R.color.sfd_1));
		}
		catch (Exception e)
		{
			// Any failure yields an empty placeholder view, so the list never sees the exception.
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
