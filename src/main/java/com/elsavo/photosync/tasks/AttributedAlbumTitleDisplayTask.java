/*
 * Builds an album-list title of the form "name (count)" off the UI thread, colors only the count
 * part, and sets the result on the row's title view. In the dark theme one count color is always
 * used. In the light theme a selected color is used when the task is forced or the bucket's
 * identifier matches the app's active album ID, and a plain color otherwise.
 */
package com.elsavo.photosync.tasks;

import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.adapters.AlbumSideBarAdapter;
import com.elsavo.photosync.media.MediaBucket;

/**
 * Apply text formatting to an entry in the album list.
 *
 */

public class AttributedAlbumTitleDisplayTask extends AsyncTask<Void, Void, Spannable> {
	private static final String TAG = AttributedAlbumTitleDisplayTask.class.getSimpleName();
	
    MediaBucket bucket;
    AlbumSideBarAdapter.ViewHolder holder;
    /**
     * When true, the light theme uses the selected count color even if this bucket is not the
     * active album; the dark theme ignores it.
     */
    boolean forceSelection;
    
    public AttributedAlbumTitleDisplayTask(MediaBucket bucket, AlbumSideBarAdapter.ViewHolder holder, boolean forceSelection) {
        this.bucket = bucket;
        this.holder = holder;
        this.forceSelection = forceSelection;
    }
    
    @Override
    protected Spannable doInBackground(Void... params) {
        // For example, a bucket named "Trips" with 12 items gives "Trips (12)", which is 10
        // characters long.
        String text = bucket.getDisplayName() + " (" + bucket.size() + ")";
        Spannable spannableTitle = new SpannableString(text);
        if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
	        // The span starts at the name length plus 1, skipping the name and the following
	        // space. For "Trips (12)" that is index 6, and with the end at 10 the color covers
	        // exactly "(12)".
	        spannableTitle.setSpan(
	         		new ForegroundColorSpan(PhotoSyncApp.INSTANCE.getAppContext().getResources().getColor(R.color.TBAlbumListTextCountColorDark)), 
	         		bucket.getDisplayName().length() + 1,
	                text.length(), 
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
	                );
        } else {
        	// The null check on the active album ID comes first, so equals is only reached when an
        	// active album exists. With no active album and no forcing, the plain light color is
        	// chosen.
        	if (forceSelection || ((PhotoSyncApp.INSTANCE.getActiveAlbumID() != null && bucket.getIdentifier().equals(PhotoSyncApp.INSTANCE.getActiveAlbumID())))) {
        		spannableTitle.setSpan(
   		         		new ForegroundColorSpan(PhotoSyncApp.INSTANCE.getAppContext().getResources().getColor(R.color.TBAlbumListTextCountSelectedColorLight)), 
   		         		bucket.getDisplayName().length() + 1,
   		                text.length(), 
   		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
   		                );
        	} else {
    	        spannableTitle.setSpan(
    	         		new ForegroundColorSpan(PhotoSyncApp.INSTANCE.getAppContext().getResources().getColor(R.color.TBAlbumListTextCountColorLight)), 
    	         		bucket.getDisplayName().length() + 1,
    	                text.length(), 
    	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    	                );
        	}
        }
        return spannableTitle;
    }

    @Override
    protected void onPostExecute(Spannable thumb) {
    	super.onPostExecute(thumb);
        // Runs on the UI thread, which is why the view is touched here rather than in
        // doInBackground.
        holder.title.setText(thumb);
    }
}
