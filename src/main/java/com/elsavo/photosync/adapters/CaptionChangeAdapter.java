/*
 * Lets the user edit one caption per selected media file, with each row showing a thumbnail and a
 * text field. The constructor takes a snapshot of the current selections into two parallel lists,
 * the files and their captions, and starts each caption as the file's display name. Text typed
 * into a row is written back into the captions list at the position stored in the field's tag.
 * getCaptions hands out that same live list, and every notifyDataSetChanged also sends the
 * remote-folder-change broadcast.
 */
package com.elsavo.photosync.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.Selections;
import com.elsavo.photosync.glide.GlideApp;
import com.elsavo.photosync.media.MediaFile;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

public class CaptionChangeAdapter extends BaseAdapter {

	private static final String TAG = "CaptionChangeAdapter";

	
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<MediaFile> items;
	private ArrayList<String> captions = null;
	
	public CaptionChangeAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService("layout_inflater");
		
		captions = new ArrayList<String>();
		items = new ArrayList<MediaFile>();
		// items and captions are filled in the same loop, so index i in each refers to the same
		// file.
		for (String identifier : Selections.INSTANCE.getSelections()) {
			MediaFile file = MediaFile.mediaFileWithIdOrUri(identifier);
			items.add(file);
			captions.add(file.getDisplayName());
		}
	}

	public void notifyDataSetChanged() {
		// Besides refreshing the list, each call sends the remote-folder-change broadcast intent.
		super.notifyDataSetChanged();
		
		Intent intent = new Intent("com.elsavo.photosync.remotefolderchange-broadcast");
		PhotoSyncApp.INSTANCE.getAppContext().sendBroadcast(intent);	
	}
	
	/**
	 * Overwrites every caption in place; rows show the change only after the list is redrawn, for
	 * example by notifyDataSetChanged.
	 */
	public void fillAllCaptions(String caption) {
		for (int i = 0; i<captions.size(); i++) {
			captions.set(i, caption);
		}
	}
	
	public void emptyAllCaptions() {
		for (int i = 0; i<captions.size(); i++) {
			captions.set(i, "");
		}
	}
	
	/**
	 * Returns the adapter's own list, so edits made later in the rows are visible to the caller.
	 */
	public ArrayList<String> getCaptions() {
		return captions;
	}
	
	public int getCount() {
		return captions.size();
	}

	public Object getItem(int index) {
		// An out-of-range position gives null instead of throwing, and getView checks for that.
		try {
			return items.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(int index, View convertView, ViewGroup parent) {
		GalleryHolder galleryHolder = null;
		MediaFile file = null;
		Object data = getItem(index);
		if (data != null) {
			file = (MediaFile)data;
		}
		if (convertView == null && file != null) {

			galleryHolder = new GalleryHolder();
			convertView = inflater.inflate(R.layout.caption_change_row, parent, false);
			galleryHolder.thumbnail = (ImageView)convertView.findViewById(R.id.list_image);	
			galleryHolder.thumbnail.setImageResource(file.getPlaceholderDrawable(true));
			galleryHolder.caption = (EditText) convertView.findViewById(R.id.caption);
			
			// The watcher belongs to the row view, not to a position, so each time it fires it
			// reads the current position from the field's tag.
			final GalleryHolder capturedHolder = galleryHolder;
			galleryHolder.caption.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if (s != null) {
						// A null tag marks the setText that getView performs itself, which must
						// not be stored as an edit.
						if (capturedHolder.caption.getTag() != null) {
							captions.set((Integer)capturedHolder.caption.getTag(), s.toString());
						}
					}
				}
			});
			convertView.setTag(galleryHolder);

		} else {
			galleryHolder = (GalleryHolder)convertView.getTag();
		}
		
		try {
			if (file != null) {
				// The square thumbnail comes from the app's Glide loader, with the album icon until
				// it is loaded (theme value 0 is dark); a new load into the view replaces an earlier
				// one.
				GlideApp.with(context).asBitmap().load(file)
						.placeholder(PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK ? R.drawable.album_list_dark : R.drawable.album_list_light)
						.centerCrop()
						.into(galleryHolder.thumbnail);
		    } else {
		    	if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
					galleryHolder.thumbnail.setImageResource(R.drawable.album_list_dark);
				} else {
					galleryHolder.thumbnail.setImageResource(R.drawable.album_list_light);
				}
		    }
		} catch (Exception e) {
			// A thumbnail failure is printed, and the row still gets its caption below.
			e.printStackTrace();
		}
		
		try {
			// The tag is cleared before setText so the watcher ignores this programmatic change,
			// then set to the new position so later typing goes to the right caption. For example,
			// a row recycled from position 2 to position 9 writes typing into captions[9].
			galleryHolder.caption.setTag(null);
			galleryHolder.caption.setText(captions.get(index));
			galleryHolder.caption.setTag(new Integer(index));
		} catch (IndexOutOfBoundsException e) {
			
		}
		return convertView;
	}

	/**
	 * The views of one row.
	 */
	static class GalleryHolder
    {
        ImageView thumbnail;
        EditText caption;
    }	
}
