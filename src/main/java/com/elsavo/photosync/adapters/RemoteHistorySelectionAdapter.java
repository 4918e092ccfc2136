/*
 * Backs a popup list of remote folder names kept as plain strings, each drawn with the
 * remote_history_row layout. Rows are inflated once and then recycled through an AlbumHolder
 * stored as the view's tag. The first position always shows the checkmark and every other row
 * hides it.
 */
package com.elsavo.photosync.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Adapter for the remote folder history list
 */
public class RemoteHistorySelectionAdapter extends BaseAdapter {

	private static final String TAG = "RemoteHistorySelectionAdapter";
	
	protected Context context;
	protected Handler mHandler;
	
	protected LayoutInflater inflater;


	protected int activeFolder;
	protected String newFolder;
	
	protected ArrayList<String> directories;
	
	public RemoteHistorySelectionAdapter(Context context) {
		super();
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		activeFolder = -1;
		newFolder = null;
		
		directories = new ArrayList<>();
	}

	/**
	 * Keeps the given list by reference and does not notify observers; getCount and getView read
	 * it directly.
	 */
	public void setDirectories (ArrayList<String> newDirectories) {
		directories = newDirectories;
	}

	public int getCount() {
		return directories.size();
	}

	public Object getItem(int position) {
		return directories.get(position);
	}

	static class AlbumHolder {
		LinearLayout rowview;
		TextView title;
		ImageView checkmark;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			AlbumHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.remote_history_row, parent, false);
				holder = new AlbumHolder();
				holder.rowview = convertView.findViewById(R.id.rowview);
				holder.checkmark = convertView.findViewById(R.id.checkmark);
				holder.title = convertView.findViewById(R.id.title);

				// The title color is chosen only when a row is first inflated, using the theme
				// active at that moment.
				if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK)
					holder.title.setTextColor(PhotoSyncApp.INSTANCE.getResources().getColor(R.color.TBAlbumListTextNormalColorDark));
				else
					holder.title.setTextColor(PhotoSyncApp.INSTANCE.getResources().getColor(R.color.TBAlbumListTextNormalColorLight));

				convertView.setTag(holder);
			} else {
				holder = (AlbumHolder) convertView.getTag();
			}

			// The background is set again on every bind, so recycled rows follow the current
			// theme.
			if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK)
				holder.rowview.setBackgroundResource(R.drawable.list_selector_popup_background_dark);
			else
				holder.rowview.setBackgroundResource(R.drawable.list_selector_popup_background_light);

			// Both branches set visibility because a recycled row may come from position 0.
			if (position == 0) {
				holder.checkmark.setVisibility(View.VISIBLE);
			} else {
				holder.checkmark.setVisibility(View.INVISIBLE);
			}
			holder.title.setText((String)getItem(position));
			
		} catch (Exception e) {
			// Any failure is logged only when it carries a message, and the view is returned as it
			// stands.
			if (e.getMessage() != null)
				Logger.getLogger(TAG).error (PhotoSyncApp.INSTANCE.getLogInfo() + e.getMessage());
		}
        return convertView;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change when the list changes.
		return position;
	}

}
