package com.elsavo.photosync;

import android.os.AsyncTask;

import com.elsavo.photosync.media.MediaFile;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Waits for a newly observed media file to be fully written, then builds all its thumbnails.
 */
public class ContentObserverTask extends AsyncTask<Void,Void,Boolean>
{
	private static final String TAG = ContentObserverTask.class.getSimpleName();
	private MediaFile file;

	public ContentObserverTask(MediaFile inFile)
	{
		this.file = inFile;
	}

	@Override
	protected Boolean doInBackground(Void... parm)
	{
		if (file != null)
		{
			File rawFile = new File(file.getFilePath());
			// Polls once a second until the on-disk length matches the recorded size; a cancel or
			// an interrupt ends the wait without building thumbnails.
			while (file.getSize() != rawFile.length())
			{
				if (isCancelled())
				{
					return false;
				}
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + e.getMessage());
					return false;
				}
			}
			file.createAllThumbnails(null);
			return true;
		}
		return false;
	}


	@Override
	protected void onPostExecute(Boolean thumbnailCreated)
	{
		// Nothing to do for now
	}
}
