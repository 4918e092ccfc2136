/*
 * Copies a media file from a USB OTG device into a temporary .jpg file, shows the copy progress on
 * a progress bar, then decodes a preview of about 1280 px and puts it in an image view. The
 * background thread waits on a latch until the copy listener reports success or failure, then
 * hides the bar. From doInBackground, UI changes go through PhotoSyncApp.runOnUIThread. If a
 * decode runs out of memory it is retried with coarser sampling, and if the copy produced no data
 * the custom aspect thumbnail is shown instead. The image view and progress bar are held through
 * weak references, so the task does not keep them reachable.
 */
package com.elsavo.photosync.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.github.mjdev.libaums.fs.UsbFile;
import com.elsavo.photosync.BitmapUtil;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import com.elsavo.photosync.usb.USBDeviceManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class OTGFileMediaContextPreviewAsyncTask extends AsyncTask<MediaFile, Long, Bitmap> {
	public static final String TAG = RemoteFilePreviewAsyncTask.class.getSimpleName();

	private final WeakReference<ImageView> imageViewReference;
	private final WeakReference<RoundCornerProgressBar> progressBarReference;
	/**
	 * Held strongly, unlike the image view; it is hidden only once a bitmap has been shown.
	 */
	private View placeholder = null;
	private AbstractPhotoSyncTransferClient client;
	private MediaFile mediaFile = null;
	
	public OTGFileMediaContextPreviewAsyncTask(AbstractPhotoSyncTransferClient client, ImageView imageView, View placeholder, RoundCornerProgressBar progressBar) {
		this.client = client;
		this.imageViewReference = new WeakReference<ImageView>(imageView);
		this.progressBarReference = new WeakReference<RoundCornerProgressBar>(progressBar);
		this.placeholder = placeholder;
	}

    @Override
    protected void onCancelled(Bitmap result) {
    	if (progressBarReference != null) {
			final RoundCornerProgressBar progressBar = progressBarReference.get();
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
    	}
    }

    @Override
    protected void onProgressUpdate(Long... values) {
		// Values arrive as a pair (done, total). For example, {5000, 10000} gives 0.5, and the bar
		// is set to 50.
		double percentage = values[0] * 1.0 / (values[1] * 1.0);
    	if (progressBarReference != null) {
			final RoundCornerProgressBar progressBar = progressBarReference.get();
			if (progressBar != null) {
				progressBar.setProgress((int) Math.round(percentage * 100.0));
			}
    	}
    }
	
	@Override
	protected void onPreExecute() {
		Log.v(TAG, "executing preview download");
	}

	@Override
	protected Bitmap doInBackground(final MediaFile... params) {
		this.mediaFile = params[0];

		UsbFile usbFile = USBDeviceManager.INSTANCE.getFileForAbsolutePath(mediaFile.getFilePath());

        final File destinationFile = PhotoSyncApp.INSTANCE.getTemporaryFile(".jpg");
        
        // Resets the bar to 0 and makes it visible before the copy starts.
        PhotoSyncApp.INSTANCE.runOnUIThread(new Runnable() {
	        @Override
	        public void run() {
	        	if (progressBarReference != null) {
	    			final RoundCornerProgressBar progressBar = progressBarReference.get();
	    			if (progressBar != null) {
						progressBar.setProgress(0);
						progressBar.setVisibility(View.VISIBLE);
	    			}
	        	}
	        }
        });
        
        // A count of one, so whichever of the success or failure callbacks fires releases the
        // waiting background thread.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        
		USBDeviceManager.INSTANCE.copyUsbFileToFile(usbFile, destinationFile, new USBDeviceManager.CopyUsbFileListener() {
			@Override
			public void onCopySuccess() {
				countDownLatch.countDown();
			}
			
			public void onCopyFailure() {
				countDownLatch.countDown();
			}

			public void onCopyProgress(double progress) {
				if (!isCancelled()) {
					Log.v(TAG, String.format("Progress = %1$.2f", progress * 100.0));
					// Progress is scaled to a whole number out of 10000, so two decimal places
					// survive as a Long. For example, 0.1234 becomes 1234, and onProgressUpdate
					// rounds 12.34 to 12.
					Long progressValue = Double.valueOf(progress * 10000.0).longValue();
					publishProgress(new Long[] {progressValue, 10000L});
				}
			}
			
			public boolean isCanceled() {
				return false;
			}
		});
		
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
		}
		
        // The bar is hidden after the copy whatever the outcome, before any decoding starts.
        PhotoSyncApp.INSTANCE.runOnUIThread(new Runnable() {
	        @Override
	        public void run() {
	        	if (progressBarReference != null) {
	    			final RoundCornerProgressBar progressBar = progressBarReference.get();
	    			if (progressBar != null) {
	    				progressBar.setVisibility(View.INVISIBLE);
	    			}
	        	}
	        }
        });

		if (isCancelled()) {
			return null;
		} else if (mediaFile.isVideo() || mediaFile.isXMP()) {
			// No preview is decoded for video or XMP sidecar files
			return null;
		}
		
		// Only a copy that exists and is non-empty is decoded; otherwise the else branch falls
		// back to the stored thumbnail.
		if (destinationFile.exists() && destinationFile.length() > 0) {
			if (isCancelled()) {
				return null;
			}
			// Each attempt multiplies the base sample size by a factor from 1 to 7, and a null
			// result leads to a coarser attempt. For a 4000x3000 image the base is 2, so the first
			// attempt uses 2 and the second uses 4. decodeFile also returns null for a file it
			// cannot decode, in which case all seven attempts run and null is returned.
			Bitmap thumbnailPreview = decodeSampledBitmapFromFile(destinationFile.getAbsolutePath(), 1280, 1280, 1);

			if (isCancelled()) {
				return null;
			}
			if (thumbnailPreview == null) {
				thumbnailPreview = decodeSampledBitmapFromFile(destinationFile.getAbsolutePath(), 1280, 1280, 2);
			}
			if (isCancelled()) {
				return null;
			}
			if (thumbnailPreview == null) {
				thumbnailPreview = decodeSampledBitmapFromFile(destinationFile.getAbsolutePath(), 1280, 1280, 3);
			}
			if (isCancelled()) {
				return null;
			}
			if (thumbnailPreview == null) {
				thumbnailPreview = decodeSampledBitmapFromFile(destinationFile.getAbsolutePath(), 1280, 1280, 4);
			}
			if (isCancelled()) {
				return null;
			}
			if (thumbnailPreview == null) {
				thumbnailPreview = decodeSampledBitmapFromFile(destinationFile.getAbsolutePath(), 1280, 1280, 5);
			}
			if (isCancelled()) {
				return null;
			}
			if (thumbnailPreview == null) {
				thumbnailPreview = decodeSampledBitmapFromFile(destinationFile.getAbsolutePath(), 1280, 1280, 6);
			}
			if (isCancelled()) {
				return null;
			}
			if (thumbnailPreview == null) {
				thumbnailPreview = decodeSampledBitmapFromFile(destinationFile.getAbsolutePath(), 1280, 1280, 7);
			}
			if (isCancelled()) {
				return null;
			}
			
			if (isCancelled()) {
				return null;
			}
			
			return thumbnailPreview;
		} else {
			// Fall back to the thumbnail if the preview could not be copied
			if (isCancelled()) {
				return null;
			} else {
				return BitmapUtil.fromFile(mediaFile.getCustomAspectThumbnailPath().getAbsolutePath());
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// With a null bitmap the image view and the placeholder are left untouched.
		if (imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
			if (this.placeholder != null) {
				this.placeholder.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * A first pass with inJustDecodeBounds reads only the image size into options. An
	 * out-of-memory failure on the real decode returns null so the caller can retry with a larger
	 * factor.
	 */
	private Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, int sizefactor) {
		try {
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(filename, options);
		
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		    // For example, a base of 2 with a sizefactor of 3 requests a sample size of 6.
		    options.inSampleSize = options.inSampleSize * sizefactor;
		    options.inJustDecodeBounds = false;
		    	
		    return BitmapFactory.decodeFile(filename, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Doubles the sample size while half of each dimension, divided by the current size, is still
	 * above the request. For 4000x3000 against 1280x1280: 1500/1 and 2000/1 both exceed 1280,
	 * giving 2; then 1500/2 = 750 does not, so 2 is returned. An image within 1280 in both
	 * dimensions gets 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    int inSampleSize = 1;
	
	    if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
	        final int halfHeight = options.outHeight / 2;
	        final int halfWidth = options.outWidth / 2;
	
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	
	    return inSampleSize;
	}
}
