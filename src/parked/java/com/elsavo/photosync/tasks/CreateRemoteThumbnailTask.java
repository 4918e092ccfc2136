/*
 * Generates the thumbnails for a remote file in the background, then shows the square or aspect
 * thumbnail in a list row along with video or RAW badges. Each task adds itself to the app's list
 * of remote thumbnail tasks when it is constructed, and removes itself in onPostExecute or
 * onCancelled. A counter shared through PhotoSyncApp limits how many tasks do thumbnail work at
 * once. A task polls every half second until it takes a slot or is cancelled, and each path after
 * taking a slot gives the slot back.
 */
package com.elsavo.photosync.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter;
import com.elsavo.photosync.media.RemoteFile;

/**
 * Creates thumbnails for a remote file.
 *
 */
public class CreateRemoteThumbnailTask extends AsyncTask<Object, Void, Boolean> {
    private static final String TAG = "CreateRemoteThumbnailTask";
    
    RemoteFile file;
    RemoteFileRecyclerViewAdapter.ViewHolder holder;
    boolean isSquare;
    Bitmap bitmap;
    int photoindex = -1;
    
    public CreateRemoteThumbnailTask(RemoteFile file, RemoteFileRecyclerViewAdapter.ViewHolder holder, boolean isSquare, int photoindex) {
        this.file = file;
        this.holder = holder;
        this.isSquare = isSquare;
        this.photoindex = photoindex;
        // Registration happens at construction, so the task is listed before it starts executing;
        // the two completion callbacks undo it.
        PhotoSyncApp.INSTANCE.getRemoteThumbnailTasks().add(this);
    }
    
    @Override
	public String toString() {
    	return "CreateRemoteThumbnailTask: " + (file != null ? file.getFilename() : "");
	}

	public RemoteFile getFile() {
        return file;
    }

    /**
     * Increments first and keeps the slot only if the new count is at most 4; otherwise it undoes
     * its own increment, so a failed attempt leaves the counter unchanged. Example: with 4 tasks
     * holding slots, the count goes to 5, is decremented back to 4, and the method returns false.
     */
    private static boolean tryAcquireSlot() {
    	if (PhotoSyncApp.concurrentTasks.incrementAndGet() <= 4) {
    		return true;
    	}
    	PhotoSyncApp.concurrentTasks.decrementAndGet();
    	return false;
    }
    
    @Override
    protected Boolean doInBackground(Object... parameters) {
    	boolean acquired = false;
    	// The assignment inside the condition records whether a slot was taken. If cancellation
    	// ends the loop first, acquired stays false and there is no slot to release.
    	while (!isCancelled() && !(acquired = tryAcquireSlot())) { // if we have more than 3 other thumbnail tasks running, sleep the thread
    		SystemClock.sleep(500);
    	}
    	
        if (acquired) {
        	try {
        	
            // If a custom aspect thumbnail already exists and getCacheThumbnail returns true,
            // nothing is generated. The task returns false, so onPostExecute sets no image.
            if (file.hasCustomAspectThumbnail() && file.getCacheThumbnail()) {
            	PhotoSyncApp.concurrentTasks.decrementAndGet();
            	return false;
            } else {
            	if (!isCancelled()) {
            		file.createAllThumbnails(this);
            	}
            	// A bitmap is decoded only if the row has a thumbnail view; isSquare selects the
            	// square or the aspect path.
            	if (!isCancelled() && holder.getThumbnail() != null) {
            		bitmap = BitmapFactory.decodeFile(isSquare ? file.getCustomSquareThumbnailPath().getAbsolutePath() : file.getCustomAspectThumbnailPath().getAbsolutePath());
            	}

    			// The slot is released before returning true. The catch below releases it when a
    			// RuntimeException or Error escapes, then rethrows.
    			PhotoSyncApp.concurrentTasks.decrementAndGet();
            	
                return true;
            }
        	} catch (RuntimeException | Error e) {
        		PhotoSyncApp.concurrentTasks.decrementAndGet();
        		throw e;
        	}
        } else {
        	return false;
        }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    	PhotoSyncApp.INSTANCE.getRemoteThumbnailTasks().remove(this);
        // bitmap stays null after the cached early return or after cancellation, so in those cases
        // nothing is drawn and no badge changes.
        if (result && bitmap != null) {
           	holder.getThumbnail().setImageBitmap(bitmap);
        	// A video with a square thumbnail shows the badge background and the video symbol. A
        	// RAW file shows the background plus either the RAW+JPG or the RAW symbol, and hides
        	// the matching placeholder. Each view is null-checked, so holders without some badge
        	// views still work.
        	if (file.isVideo() && file.hasCustomSquareThumbnail()) {
        		if (holder.getSymbolBackground() != null) {
        			holder.getSymbolBackground().setVisibility(View.VISIBLE);
        		}
        		if (holder.getSymbolVideo() != null) {
        			holder.getSymbolVideo().setVisibility(View.VISIBLE);
        		}
        	} else if (file.isRAW() && file.hasCustomSquareThumbnail()) {
        		if (holder.getSymbolBackground() != null) {
        			holder.getSymbolBackground().setVisibility(View.VISIBLE);
        		}
        		if (file.isRAWJPG()) {
            		if (holder.getSymbolRAWJPG() != null) {
            			holder.getSymbolRAWJPG().setVisibility(View.VISIBLE);
            		}
            		if (holder.getSymbolRAWJPGPlaceholder() != null) {
            			holder.getSymbolRAWJPGPlaceholder().setVisibility(View.INVISIBLE);
            		}
        		} else {
            		if (holder.getSymbolRAW() != null) {
            			holder.getSymbolRAW().setVisibility(View.VISIBLE);
            		}
            		if (holder.getSymbolRAWPlaceholder() != null) {
            			holder.getSymbolRAWPlaceholder().setVisibility(View.INVISIBLE);
            		}
        		}
        	}
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
    	// Only deregisters the task. Because doInBackground still runs to its end on cancellation,
    	// any slot it took has already been released there.
    	PhotoSyncApp.INSTANCE.getRemoteThumbnailTasks().remove(this);
    }
}
