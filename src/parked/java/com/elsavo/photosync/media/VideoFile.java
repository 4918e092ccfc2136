/*
 * Describes a video in the device media store and fills in facts the store lacks by reading the
 * file itself. The constructor probes the duration with MediaPlayer when it arrives as zero and
 * writes the result back to the store, while width and height are read lazily from a decoded
 * frame. Thumbnails come from the platform thumbnail APIs and fall back to placeholder drawables
 * on error. They are cached as an aspect file and a square file, and the order in which these are
 * created depends on whether the device is a tablet.
 */
package com.elsavo.photosync.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class VideoFile extends MediaFile {

	protected long duration;

	public VideoFile(String filePath, long size, String title, long internalId, Date dateCreated, Date dateModified,
					 String directory, String mimeType, String bucket,
					 long duration, int width, int height, double latitude, double longitude, String exif_make, String exif_model) {

		super(filePath, size, title, internalId, dateCreated, dateModified, directory, mimeType, bucket, width, height, latitude, longitude, exif_make, exif_model);
		this.duration = duration;

		// Zero means the caller had no duration. The local parameter is forced to at least 1
		// before being written to the store, while this.duration keeps what the player returned,
		// or 0 if the player could not be created.
		if (duration == 0) {
			MediaPlayer mp = null;
			try {
				mp = MediaPlayer.create(PhotoSyncApp.INSTANCE.getAppContext(), Uri.fromFile(new File(filePath)));
				if (mp != null) {
					duration = this.duration = mp.getDuration();
				}
			} catch (Exception e) {
				Log.d(TAG, "Cannot initialize MediaPlayer for video object " + this.getTitle());
			} finally {
				if (mp != null) {
					// Releasing here frees the native player on every path, including when create
					// or getDuration threw.
					mp.release();
				}
				if (duration == 0) {
					duration = 1;
				}
				updateDuration(duration);
			}
		}
	}
	
	private void updateDuration(long duration) {
		// store the duration in the media database
        List<String> columns = new ArrayList<>();
        columns.add(MediaStore.Video.Media._ID);
		columns.add(MediaStore.Video.Media.DURATION);

		// Matches only the row whose _ID equals this file's id. The update goes through the
		// generic Files URI, and any exception it throws is swallowed.
		String where = MediaStore.Video.Media._ID + " = " + id;

		ContentResolver cr = PhotoSyncApp.INSTANCE.getAppContext().getContentResolver();

		ContentValues fileValues = new ContentValues();
		fileValues.put(MediaStore.Video.Media.DURATION, duration);

		try {
			cr.update(MediaStore.Files.getContentUri("external"), fileValues, where, null);
		} catch (Exception ex) {
			// failures to update are ignored
		}
	}

	public long getSize() {
		// Paths starting with "EXT" defer to MediaFile's size. Other paths read the length on
		// disk, which File.length reports as 0 for a missing file.
		if (getFilePath().startsWith("EXT")) {
			return super.getSize();
		}
		return new File(getFilePath()).length();
	}

	public void createAspectThumbnail() {
		// Create the aspect thumbnail unless it already exists
		File customAspectThumbnailPath = getCustomAspectThumbnailPath();

		if (!customAspectThumbnailPath.exists()) {
			// Bounds scale with screen density, so 130 × 2.0 rounds to 260 pixels per side.
			// Passing fillSquare false keeps the video's proportions.
			Bitmap aspectThumbnail = this.getThumbnail((int) Math.round((130 * PhotoSyncApp.INSTANCE.density())), (int) Math.round((130 * PhotoSyncApp.INSTANCE.density())), false);
			if (aspectThumbnail != null) {
				saveBitmapToFile(aspectThumbnail, customAspectThumbnailPath);
				aspectThumbnail.recycle();
			}
		}
	}

	public void createSquareThumbnail() {
		// copy the aspect thumbnail and cut it into a square if it already exists
		if (hasCustomAspectThumbnail() == true) {
			Bitmap sourceBitmap = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel instead of 4, which halves the decode memory, and
				// an inSampleSize of 1 decodes at full size.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inSampleSize = 1;
				Bitmap decodedBitmap = BitmapFactory.decodeFile(getCustomAspectThumbnailPath().getAbsolutePath(), options);
				// extractThumbnail center-crops and scales to a square of 85 × density, for
				// example 255 pixels at density 3.0.
				sourceBitmap = ThumbnailUtils.extractThumbnail(decodedBitmap, (int) Math.round((85 * PhotoSyncApp.INSTANCE.density())), (int) Math.round((85 * PhotoSyncApp.INSTANCE.density())));
			} catch (OutOfMemoryError e) {
				// The resulting thumbnail is null if we ran out of memory, so don't write anything to disk then
			}

			if (sourceBitmap != null) {
				saveBitmapToFile(sourceBitmap, getCustomSquareThumbnailPath());
				sourceBitmap.recycle();
				return;
			}
		}

		// Create the square thumbnail unless it already exists
		File customSquareThumbnailPath = getCustomSquareThumbnailPath();

		// Reached when no aspect file exists or decoding it failed. In this case an existing
		// square file is kept as it is.
		if (!customSquareThumbnailPath.exists()) {
			Bitmap sourceBitmap = this.getThumbnail((int) Math.round((85 * PhotoSyncApp.INSTANCE.density())), (int) Math.round((85 * PhotoSyncApp.INSTANCE.density())), true);
			if (sourceBitmap != null) {
				saveBitmapToFile(sourceBitmap, customSquareThumbnailPath);
				sourceBitmap.recycle();
			}
		}
	}

	public boolean createAllThumbnails(AsyncTask currentAsyncTask) {
		// Create the square thumbnail
		if (PhotoSyncPrefs.getInstance().getBoolPreference(getCustomSquareThumbnailPath().getAbsolutePath(), false) == false) {
			// On tablets the aspect file is made first so the square one can be cut from it. On
			// phones the square is made directly from the media store before the aspect file.
			if (PhotoSyncApp.INSTANCE.isTablet()) {
				// Create the aspect thumbnail
				createAspectThumbnail();
				createSquareThumbnail();
			} else {
				createSquareThumbnail();

				// Create the aspect thumbnail
				createAspectThumbnail();
			}
			if (hasCustomSquareThumbnail() == false) {
				PhotoSyncPrefs.getInstance().setBoolPreference(getCustomSquareThumbnailPath().getAbsolutePath(), true);
			}
		}
		return true;
	}

	/**
	 * Create a custom thumbnail and save it to the cache
	 */
	public File extractThumbnail(int requiredWidth, int requiredHeight, boolean fillSquare, int quality) {
		// Create the aspect thumbnail unless it already exists
		File customThumbnailPath = getCustomAspectThumbnailPath();
		// An existing aspect file is returned as it is, whatever size or fillSquare was asked for.
		if (customThumbnailPath.exists() == false) {

			Bitmap sourceBitmap = this.getThumbnail(requiredWidth, requiredHeight, fillSquare);
			File thumbnailFile = saveBitmapToFile(sourceBitmap, customThumbnailPath);

			if (sourceBitmap != null) {
				sourceBitmap.recycle();
			}
			return thumbnailFile;
		}
		return customThumbnailPath;
	}
	
	public void setImageSizeFromFile() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(getFilePath());
			// A null frame throws NullPointerException on the next line, and the catch logs it,
			// leaving width and height unchanged.
			Bitmap frame = retriever.getFrameAtTime();
			height = frame.getHeight();
			width = frame.getWidth();
			frame.recycle();
		} catch(Exception e) {
			Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.getLogInfo() + "Error setting image size from file for file "+getFilePath());
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// failures to release are ignored
			}
		}
	}

	public int getWidth() {
		// Zero marks an unknown size. One frame decode fills both fields, so a following getHeight
		// decodes again only if this decode failed.
		if (width == 0) {
			setImageSizeFromFile();
		}
		return width;
	}

	public int getHeight() {
		if (height == 0) {
			setImageSizeFromFile();
		}
		return height;
	}
	
	public boolean isVideo() {
		return true;
	}

	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}

	public Uri getExternalContentUri() {
		return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
	}

	public Bitmap getRawThumbnail(int requiredWidth, int requiredHeight, boolean fillSquare, int quality) {
		Bitmap thumbnailBitmap = null;

		// starting in API level 29, the getThumbnail method has been deprecated in favor of loadThumbnail,
		// which provides a nice implementation out of the box for loading the original thumbnail if there is one,
		// or generating the thumbnail if there is not one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				// An IOException leaves thumbnailBitmap null, which is then returned as is.
				thumbnailBitmap = PhotoSyncApp.INSTANCE.getContentResolver().loadThumbnail(this.getExternalContentUri(), new Size(requiredWidth, requiredHeight), null);
			} catch (IOException ioe) {}
			if (thumbnailBitmap != null) {
				if (fillSquare == true && (thumbnailBitmap.getWidth() != thumbnailBitmap.getHeight())) {
					// Center-crops to the shorter side, so a 320×240 bitmap becomes 240×240.
					thumbnailBitmap = ThumbnailUtils.extractThumbnail(thumbnailBitmap, Math.min(thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight()), Math.min(thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight()));
				}
			}
		} else {
			// first check if there is a thumbnail stored
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Before Q the store's cached thumbnail is used, with MICRO_KIND for square requests
			// and MINI_KIND otherwise.
			thumbnailBitmap = MediaStore.Video.Thumbnails.getThumbnail(PhotoSyncApp.INSTANCE.getContentResolver(), id, (fillSquare == true ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND), options);

			if (thumbnailBitmap != null) {
				if (fillSquare == true && (thumbnailBitmap.getWidth() != thumbnailBitmap.getHeight())) {
					thumbnailBitmap = ThumbnailUtils.extractThumbnail(thumbnailBitmap, Math.min(thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight()), Math.min(thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight()));
				}
			}
		}
		return thumbnailBitmap;
	}

	public Bitmap getThumbnail(int requiredWidth, int requiredHeight, boolean fillSquare) {
		Bitmap bitmap = null;
		PhotoSyncApp.INSTANCE.getAppContext();
		try {
			bitmap = getRawThumbnail(requiredWidth, requiredHeight, fillSquare, 0);
		} catch(Exception e) {
			// Any exception that escapes getRawThumbnail yields the placeholder drawable, chosen
			// for square or aspect use to match fillSquare.
			bitmap = (fillSquare ? BitmapFactory.decodeResource(PhotoSyncApp.INSTANCE.getAppContext().getResources(), getPlaceholderDrawable(true)) : BitmapFactory.decodeResource(PhotoSyncApp.INSTANCE.getAppContext().getResources(), getPlaceholderDrawable(false)));
		}

		return bitmap;
	}

}
