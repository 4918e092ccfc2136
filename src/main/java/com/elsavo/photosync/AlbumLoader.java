package com.elsavo.photosync;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.elsavo.photosync.media.MediaBucket;
import com.elsavo.photosync.media.MediaFile;

import java.util.ArrayList;

/**
 * Loads the media files of one bucket off the main thread and caches the result in mData so a
 * restart can redeliver it without reloading.
 */
public class AlbumLoader extends AsyncTaskLoader<ArrayList<MediaFile>>
{
	private Context _context;
	private MediaBucket parent;
	
	private ArrayList<MediaFile> mData;

	private static final String TAG = AlbumLoader.class.getSimpleName();
	
	public AlbumLoader(Context context, MediaBucket parent)
	{
		super(context);
		_context = context;
		this.parent = parent;
	}

	/**
	 * A null bucket yields an empty list rather than null, so onStartLoading keeps a non-null
	 * cache and does not reload on every start.
	 */
	@Override 
	public ArrayList<MediaFile> loadInBackground() 
	{
		Log.v(TAG, "thread loadInBackground = "+(Looper.getMainLooper()
                == Looper.myLooper()?"UI Thread":"other"));
		
		// You should perform the heavy task of getting data from
    	// Content Provider here
		if (parent == null)
		{
			return new ArrayList<MediaFile>();
		}
		
    	return VisualMediaStore.INSTANCE.getMediaForBucket(parent);
	}

	@Override 
	public void deliverResult(ArrayList<MediaFile> data) 
	{ 
		if (isReset())
		{
			// An async query came in while the loader is stopped. We
			// don't need the result. 
			if (data != null) 
			{ 
				releaseResources(data);
			} 
			return;
		}
		
		// The previous result is swapped out before delivery so the client never holds a released
		// list.
		ArrayList<MediaFile> oldData=mData;
		mData=data;
		
		if (isStarted()) 
		{
			// If the Loader is in a started state, deliver the results to
			// the client. The superclass method does this for us.
			super.deliverResult(data);
		}

		// Invalidate the old data as we don't need it any more.
		if (oldData!=null && oldData != data) 
		{
			releaseResources(oldData);
		}
	}

	@Override protected void onStartLoading() 
	{
		if (mData != null)
		{
			// Deliver any previously loaded data immediately.
			deliverResult(mData);
		}
		
		if (takeContentChanged() || mData == null)
		{
			// When the observer detects a change, it should call onContentChanged()
			// on the Loader, which will cause the next call to takeContentChanged()
			// to return true. If this is ever the case (or if the current data is 
			// null), we force a new load.
			forceLoad();
		}
	}
	
	@Override protected void onStopLoading() 
	{
		// The Loader is in a stopped state, so we should attempt to cancel the 
		// current load (if there is one).
		cancelLoad(); 
	}
	
	@Override protected void onReset() 
	{
		// Ensure the loader has been stopped.
		onStopLoading();
		
		// At this point we can release the resources associated with 'mData'.
		if (mData != null) 
		{
			releaseResources(mData); 
			mData=null;
		}
	}
	
	@Override public void onCanceled(ArrayList<MediaFile> data) 
	{
		super.onCanceled(data);
		
		// The load has been canceled, so we should release the resources
		// associated with 'data'.
		releaseResources(data);
	}

	/**
	 * Every drop or replace path calls this; if the result type ever holds open resources, close
	 * them here.
	 */
	private void releaseResources(ArrayList<MediaFile> data) 
	{
		// For a simple List, there is nothing to do. For something
		// like a Cursor, we would close it here.
	} 
}
