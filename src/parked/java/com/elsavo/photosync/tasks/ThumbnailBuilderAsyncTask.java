/*
 * Builds thumbnails for all albums through VisualMediaStore on a background thread at the lowest
 * priority, then clears the store's builder-running flag.
 */
package com.elsavo.photosync.tasks;

import android.os.AsyncTask;

import com.elsavo.photosync.VisualMediaStore;

/**
 * Asynchronous task to create all thumbnails in all albums.
 *
 */

public class ThumbnailBuilderAsyncTask extends AsyncTask<Void, Void, Void> {
	public static final String TAG = "ThumbnailBuilderAsyncTask";
	
	@Override
	protected Void doInBackground(Void... params) {
		// The lowest priority lets this bulk work yield to foreground threads.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

		VisualMediaStore.INSTANCE.createThumbnails();
		
		// Reached only when createThumbnails returns normally.
		VisualMediaStore.INSTANCE.setThumbnailBuilderRunning(false);
		
		return null;
	}
}
