/*
 * Lists remote folder entries with a placeholder folder icon and file name per row. setEntries
 * replaces the backing list without redrawing, so callers refresh with notifyDataSetChanged
 * afterwards. That refresh also sends an app-wide broadcast announcing a remote folder change, so
 * every redraw of this list doubles as that signal.
 */
package com.elsavo.photosync.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.media.RemoteFile;

import java.util.ArrayList;

public class FolderBrowserAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<RemoteFile> entries;
	private LayoutInflater inflater;
	
	public FolderBrowserAdapter(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.entries = new ArrayList<RemoteFile>();
	}


	/**
	 * The given list is adopted as is; a null list would make getCount fail on the next redraw.
	 */
	public void setEntries(ArrayList<RemoteFile> entries) {
		this.entries = entries;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The list redraw happens first, then the remote-folder-change broadcast goes out through
		// the application context on every call.
		super.notifyDataSetChanged();

		Intent intent = new Intent("com.elsavo.photosync.remotefolderchange-broadcast");
		PhotoSyncApp.INSTANCE.getAppContext().sendBroadcast(intent);
	}


	@Override
	public int getCount() {
		return entries.size();
	}

	
	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id names a row slot, not a particular entry.
		return position;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	FolderHolder holder;
    	RemoteFile entry = entries.get(position);
    	
    	if (convertView == null) {
    		holder = new FolderHolder();
    		
            convertView = inflater.inflate(R.layout.folderbrowser_row, parent, false);
            
            holder.folderImage = (ImageView)convertView.findViewById(R.id.folderimage);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            convertView.setTag(holder);
            
        } else {
        	holder = (FolderHolder)convertView.getTag();
        }

		// The icon comes from the entry itself, so each entry decides which placeholder drawable
		// it shows.
		holder.folderImage.setImageResource(entry.getSettingsFolderPlaceholderDrawable());
        holder.title.setText(entry.getFilename());

    	return convertView;
	}

	static class FolderHolder {
		ImageView folderImage;
		TextView title;
	}

}
