/*
 * Generates the thumbnails for a local media file and decodes the square or aspect one. When the
 * file has a system thumbnail path, the bitmap is rotated by the file's orientation, then shown in
 * an album row with video or RAW badges. Unlike the remote task, this one uses no concurrency
 * counter and no task list. It returns true exactly when a bitmap is ready.
 */
package com.elsavo.photosync.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.elsavo.photosync.BitmapUtil;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.adapters.AlbumContentAdapter;
import com.elsavo.photosync.media.MediaFile;

import org.apache.log4j.Logger;

/**
 * Creates thumbnails for a media file.
 *
 */

public class CreateThumbnailTask extends AsyncTask<Object, Void, Boolean> {
	private static final String TAG = "CreateThumbnailTask";
	
    MediaFile file;
    AlbumContentAdapter.ViewHolder holder;
    boolean isSquare;
    Bitmap bitmap;
    
    int photoindex = -1;
    
    public CreateThumbnailTask(MediaFile file, AlbumContentAdapter.ViewHolder holder, boolean isSquare, int photoindex) {
        this.file = file;
        this.holder = holder;
        this.isSquare = isSquare;
        this.photoindex = photoindex;
    }
    
    public MediaFile getFile() {
        return file;
    }
    
    @Override
    protected Boolean doInBackground(Object... parameters) {
        if (isCancelled()) {
        	return false;
        } else {
        	if (!isCancelled()) {
        		file.createAllThumbnails(this);
        	}
        	try {
            	// The bitmap is decoded only if the row has a thumbnail view; isSquare selects the
            	// square or the aspect path.
            	if (!isCancelled() && holder.getThumbnail() != null) {
            		bitmap = BitmapFactory.decodeFile(isSquare ? file.getCustomSquareThumbnailPath().getAbsolutePath() : file.getCustomAspectThumbnailPath().getAbsolutePath());
            	}
        	} catch (OutOfMemoryError e) {
    		    // An OutOfMemoryError during decoding is logged with the file's title and leaves
    		    // bitmap null, so the task returns false instead of failing.
    		    Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.getLogInfo() + PhotoSyncApp.INSTANCE.getErrorMessage(e, "Error creating thumbnail for " + file.getTitle() + ": "));  
        	}
        	
        	// Rotation happens only when a system thumbnail path is set and the orientation is
        	// nonzero. For example, an orientation of 90 passes 90 to BitmapUtil.rotate, which
        	// replaces the decoded bitmap.
        	if (this.bitmap != null && file.getSystemThumbnailPath() != null) {
        		if (file.getOrientation() != 0) {
        			this.bitmap = BitmapUtil.rotate(this.bitmap, file.getOrientation());
        		}
        	}
        	if (bitmap != null) {
        		return true;
        	}
        }

        return false;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        if (result && bitmap != null) {
        	if (this.bitmap != null) {
        		holder.getThumbnail().setImageBitmap(this.bitmap);
        	}
        	// Unlike the remote task, these badge views are not null-checked. The holder must
        	// provide all of them whenever the file is a video or RAW with a square thumbnail.
        	if (file.isVideo() && file.hasCustomSquareThumbnail()) {
        		holder.getSymbolBackground().setVisibility(View.VISIBLE);
        		holder.getSymbolVideo().setVisibility(View.VISIBLE);
        	} else if (file.isRAW() && file.hasCustomSquareThumbnail()) {
        		holder.getSymbolBackground().setVisibility(View.VISIBLE);
        		if (file.isRAWJPG()) {
        			holder.getSymbolRAWJPGPlaceholder().setVisibility(View.INVISIBLE);
        			holder.getSymbolRAWJPG().setVisibility(View.VISIBLE);
        		} else {
	        		holder.getSymbolRAWPlaceholder().setVisibility(View.INVISIBLE);
	        		holder.getSymbolRAW().setVisibility(View.VISIBLE);
        		}
        	}
        }
    }
    
    
    /**
     * Nothing is cleaned up on cancellation; the decoded bitmap is simply never shown.
     */
    @Override
    protected void onCancelled(Boolean result) {
    }
}
