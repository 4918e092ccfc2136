/*
 * Loads a large thumbnail for one media file off the UI thread and fits it, centred, into a
 * RelativeLayout within the given bounds. doInBackground fills the shared bitmap field.
 * onPostExecute either substitutes a theme-matched placeholder when no bitmap was produced, or
 * hides the overlay text when one was. It then sizes the view to the bitmap's aspect ratio. The
 * Boolean result only reports whether the work ran before cancellation, not whether a bitmap was
 * found.
 */
package com.elsavo.photosync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsavo.photosync.media.MediaFile;

public class DownloadMediaContextImageTask extends AsyncTask<Object,Void,Boolean>
{
	private static final String TAG = DownloadMediaContextImageTask.class.getSimpleName();
	int photoindex = -1;
	MediaFile file;
	ImageView imageView;
	TextView overlayTextView;
	boolean isSquare;
	float maxHeight;
	float maxWidth;
	Bitmap bitmap;

	public DownloadMediaContextImageTask(MediaFile inFile, ImageView imageView, boolean isSquare, int photoIndex, float maxH, float maxW, TextView overlayTextView)
	{
		this.file = inFile;
		this.imageView = imageView;
		this.isSquare = isSquare;
		this.photoindex = photoIndex;
		this.maxHeight = maxH;
		this.maxWidth = maxW;
		this.overlayTextView = overlayTextView;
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
			// Each attempt asks for a 1280 by 1280 bound and varies only the last argument through
			// 2, 3, 6, 9, 12 and 15, stopping at the first non-null bitmap. If every attempt
			// fails, the field stays null.
			this.bitmap = this.file.getRawThumbnail(1280,1280,false, 2);

			if (this.bitmap == null)
			{
				this.bitmap = this.file.getRawThumbnail(1280,1280,false, 3);
			}
			if (this.bitmap == null)
			{
				this.bitmap = this.file.getRawThumbnail(1280,1280,false, 6);
			}
			if (this.bitmap == null)
			{
				this.bitmap = this.file.getRawThumbnail(1280,1280,false, 9);
			}
			if (this.bitmap == null)
			{
				this.bitmap = this.file.getRawThumbnail(1280,1280,false, 12);
			}
			if (this.bitmap == null)
			{
				this.bitmap = this.file.getRawThumbnail(1280,1280,false, 15);
			}
			// True is returned even when no bitmap was produced, so onPostExecute can fall back to
			// a placeholder.
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean created)
	{
		if (created)
		{
			// Videos get the video placeholder, while RAW and all other files get the photo
			// placeholder, each in the dark or light variant for the current theme.
			if (bitmap == null)
			{
				if (this.file.isVideo())
				{
					if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
					{
						bitmap = BitmapFactory.decodeResource(PhotoSyncApp.getApp().getResources(), R.drawable.video_viewer_dark);
					}
					else
					{
						bitmap = BitmapFactory.decodeResource(PhotoSyncApp.getApp().getResources(), R.drawable.video_viewer_light);
					}
				}
				else if (this.file.isRAW())
				{
					if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
					{
						bitmap = BitmapFactory.decodeResource(PhotoSyncApp.getApp().getResources(), R.drawable.photo_viewer_dark);
					}
					else
					{
						bitmap = BitmapFactory.decodeResource(PhotoSyncApp.getApp().getResources(), R.drawable.photo_viewer_light);
					}
				}
				else
				{
					if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
					{
						bitmap = BitmapFactory.decodeResource(PhotoSyncApp.getApp().getResources(), R.drawable.photo_viewer_dark);
					}
					else
					{
						bitmap = BitmapFactory.decodeResource(PhotoSyncApp.getApp().getResources(), R.drawable.photo_viewer_light);
					}
				}
			}
			else
			{
				// The overlay text is hidden only when a real thumbnail was decoded, so it stays
				// visible over a placeholder.
				if (overlayTextView != null)
				{
					overlayTextView.setVisibility(View.INVISIBLE);
				}
			}
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);

				int newHeight = 0;
				int newWidth = 0;
				Integer integ;

				// Ratio is height over width; portrait pins height to maxHeight, landscape pins width to maxWidth.
				// Example: a 1000x500 bitmap gives 0.5, so maxWidth 800 yields 800x400.
				float imageRatio = ((float)bitmap.getHeight()) * 1.0f / (((float)bitmap.getWidth()) * 1.0f);
				// A square bitmap gives ratio 1 and takes the width-pinned branch. Portrait
				// example: 500 wide by 1000 high gives 2.0, so maxHeight 800 yields 400x800.
				if (imageRatio > 1)
				{
					float scaledHeight = maxHeight;
					float scaledWidth = scaledHeight / imageRatio;

					// Float-to-int conversion truncates, so 533.3 becomes 533.
					integ = Float.valueOf(scaledWidth).intValue();
					newWidth = integ.intValue();
					integ = Float.valueOf(scaledHeight).intValue();
					newHeight = integ.intValue();

					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(newWidth, newHeight);
					// -1 is RelativeLayout.TRUE, which turns centring in the parent on.
					rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

					imageView.setLayoutParams(rlp);
				}
				else
				{
					float scaledWidth = maxWidth;
					float scaledHeight = scaledWidth * imageRatio;

					integ = Float.valueOf(scaledWidth).intValue();
					newWidth = integ.intValue();
					integ = Float.valueOf(scaledHeight).intValue();
					newHeight = integ.intValue();

					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(newWidth, newHeight);
					rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

					imageView.setLayoutParams(rlp);
				}
				
				imageView.requestLayout();
			}
		}
	}

	@Override
	protected void onCancelled(Boolean created)
	{

	}
}
