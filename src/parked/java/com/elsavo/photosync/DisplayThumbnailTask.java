/*
 * Decodes a stored thumbnail file on a background thread and shows it in an ImageView, or shows a
 * fallback resource instead. The MediaFile constructor picks the square or aspect thumbnail path
 * and keeps the file for rotation. The path constructor leaves file null, so no rotation happens.
 */
package com.elsavo.photosync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.elsavo.photosync.media.MediaFile;

import org.apache.log4j.Logger;

public class DisplayThumbnailTask extends AsyncTask<Void,Void,Void>
{
	private static final String TAG = DisplayThumbnailTask.class.getSimpleName();
	int photoindex = -1;
	int defaultRes = 0;
	MediaFile file;
	ImageView imageView;
	Bitmap bitmap;
	String filePath;

	public DisplayThumbnailTask(MediaFile inFile, boolean isSquare, ImageView imageView, int photoIndex, int defaultResource)
	{
		if (isSquare)
		{
			filePath = inFile.getCustomSquareThumbnailPath().getAbsolutePath();
		}
		else
		{
			filePath = inFile.getCustomAspectThumbnailPath().getAbsolutePath();
		}
		this.file = inFile;
		this.photoindex = photoIndex;
		this.imageView = imageView;
		this.defaultRes = defaultResource;
	}

	public DisplayThumbnailTask(String filePath, ImageView imageView, int photoIndex, int defaultResource)
	{
		this.filePath = filePath;
		this.photoindex = photoIndex;
		this.imageView = imageView;
		this.defaultRes = defaultResource;
	}

	@Override
	protected Void doInBackground(Void... parm)
	{
		try
		{
			if (!isCancelled())
			{
				// A negative photo index skips decoding, leaving bitmap null so onPostExecute
				// falls back to the default resource.
				if (photoindex >= 0)
				{
					bitmap = BitmapFactory.decodeFile(this.filePath);
				}
			}
			if (file != null && bitmap != null)
			{
				if (file.getSystemThumbnailPath() != null)
				{
					// Thumbnails with a system thumbnail path are rotated by the file's orientation
					if (file.getOrientation() != 0)
					{
						bitmap = BitmapUtil.rotate(bitmap, file.getOrientation());
					}
				}
			}
		}
		catch (Exception error)
		{
			// Exceptions without a message are swallowed silently. After any failure the bitmap
			// keeps whatever value it had, which may be the unrotated decode.
			if (error.getMessage() != null)
			{
				Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + String.format("Display thumbnail: %1$s", error.getMessage()));
			}
		}
		catch (OutOfMemoryError e)
		{
			Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "Display thumbnail: Bitmap is too big, out of memory");
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void nothing)
	{		           
		// When there is neither a bitmap nor a positive resource id, the view keeps its current
		// image.
		if (bitmap != null && photoindex >= 0)
		{
			this.imageView.setImageBitmap(bitmap);
		}
		else if (defaultRes > 0)
		{
			this.imageView.setImageResource(defaultRes);
		}
	}
}
