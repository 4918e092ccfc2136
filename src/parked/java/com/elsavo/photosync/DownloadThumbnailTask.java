/*
 * Generates all thumbnails for a media file in the background, then decodes the square or aspect
 * one and shows it in an ImageView. Cancellation is re-checked between steps, so later steps are
 * skipped once the task is cancelled.
 */
package com.elsavo.photosync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.elsavo.photosync.media.MediaFile;

public class DownloadThumbnailTask extends AsyncTask<Object,Void,Boolean>
{
	private static final String TAG = DownloadThumbnailTask.class.getSimpleName();
	int photoindex = -1;
	MediaFile file;
	ImageView imageView;
	boolean isSquare;
	Bitmap bitmap;

	public DownloadThumbnailTask(MediaFile inFile, ImageView imageView, boolean isSquare, int photoIndex)
	{
		this.file = inFile;
		this.imageView = imageView;
		this.isSquare = isSquare;
		this.photoindex = photoIndex;
	}

	public MediaFile getFile()
	{
		return this.file;
	}

	@Override
	protected Boolean doInBackground(Object... parm) 
	{
		if (!this.isCancelled())
		{
			if (!this.isCancelled())
			{
				this.file.createAllThumbnails(this);
			}
			if (!this.isCancelled())
			{
				// A null imageView skips decoding, so bitmap stays null and onPostExecute touches
				// no view.
				if (this.imageView != null)
				{
					if (this.isSquare)
					{
						this.bitmap = BitmapFactory.decodeFile(this.file.getCustomSquareThumbnailPath().getAbsolutePath());
					}
					else
					{
						this.bitmap = BitmapFactory.decodeFile(this.file.getCustomAspectThumbnailPath().getAbsolutePath());
					}
				}
			}
			if (this.bitmap != null)
			{
				if (file.getSystemThumbnailPath() != null)
				{
					// Thumbnails with a system thumbnail path are rotated by the file's orientation
					if (file.getOrientation() != 0)
					{
						this.bitmap = BitmapUtil.rotate(this.bitmap, file.getOrientation());
					}
				}
			}
			// True only means the task was not cancelled at the start; the bitmap may still be
			// null.
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean created)
	{
		if (created)
		{
			if (this.bitmap != null)
			{
				if (bitmap != null)
				{
					this.imageView.setImageBitmap(this.bitmap);
				}
			}
		}
	}

	/**
	 * On cancel nothing is shown, and the view is left as it was.
	 */
	@Override
	protected void onCancelled(Boolean created)
	{

	}
}
