/*
 * Serves pages of a ViewPager from one media bucket, looked up once at construction by the app's
 * active album id, with count and items read through VisualMediaStore by index. Each page is a
 * PhotoView with a play button that is shown only for videos. Thumbnail and preview loading start
 * in instantiateItem, and the preview task replaces the thumbnail when its bitmap decodes.
 * setSingleTapListener and setOrientation only affect pages instantiated after they are called,
 * since both are read there. In debug mode 1 a fixed screenshot drawable picked by orientation
 * replaces the media and no preview is loaded.
 */
package com.elsavo.photosync.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elsavo.photosync.BitmapUtil;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.glide.GlideApp;
import com.elsavo.photosync.media.MediaBucket;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.media.RemoteFilePreviewCache;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.io.File;

import org.apache.log4j.Logger;

import com.elsavo.photoview.OnViewTapListener;
import com.elsavo.photoview.PhotoView;

/**
 * Pages through the active external bucket. Each page gets a Glide thumbnail and, outside debug
 * mode, a larger preview load.
 */
public class ExternalMediaImageViewerAdapter extends PagerAdapter {

	private static final String TAG = ExternalMediaImageViewerAdapter.class.getSimpleName();
	protected Context context;
	protected ViewPager pager;
	protected String selectedItem;
	private MediaBucket activeBucket;
	/**
	 * Read only in debug mode, to choose between the landscape and portrait screenshot drawables.
	 */
	private int orientation;
	
	/**
	 * A fixed ring of five preview tasks over taskCounter. Filling a slot cancels the task started
	 * five preview loads earlier, which bounds the loads in flight.
	 */
	private LoadImage[] bitmapTasks;
	private int taskCounter = 0;
	private int maxTasks = 5;
	
    private OnViewTapListener mSingleTapListener;
	
	public ExternalMediaImageViewerAdapter(Context context, ViewPager pager, String initialItem) {
		this.context = context;
		this.pager = pager;
		
		this.selectedItem = initialItem;
		
		bitmapTasks = new LoadImage[5];
		
		// The bucket is resolved once, so a later change of the active album does not change what
		// this adapter pages through.
		activeBucket = VisualMediaStore.INSTANCE.getBucketWithId(PhotoSyncApp.INSTANCE.getActiveAlbumID());
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
    
    public int getOrientation() {
        return this.orientation;
    }
    
    public MediaFile getFileAtPosition(int index) {
    	// Positions are indexes into the active bucket as ordered by VisualMediaStore.
    	return VisualMediaStore.INSTANCE.getObjectAtPosition(activeBucket, index);
    }
    
    public int getFilePositionForFilepath(String path) {
    	return VisualMediaStore.INSTANCE.getPositionOfExternalObjectWithFilePath(activeBucket, path);
    }
	
	@Override
	public int getCount() {
		return activeBucket.size();
	}
	
	/**
	 * Only pages instantiated after this call get the listener, since it is attached in
	 * instantiateItem.
	 */
	public void setSingleTapListener(OnViewTapListener singleTapListener) {
        this.mSingleTapListener = singleTapListener;
    }

	@Override
	public Object instantiateItem(final ViewGroup container, int position) {
		final MediaFile item = this.getFileAtPosition(position); 
		final RelativeLayout wrapper;
		// Inflated without a parent; the page gets its MATCH_PARENT size when it is added to the
		// pager below.
		wrapper = (RelativeLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.imageviewer_page, null);
		final PhotoView iv = (PhotoView) wrapper.findViewById(R.id.photoview);
		final ImageButton playButton = (ImageButton)wrapper.findViewById(R.id.playButton);
		
        // Touches go through a gesture detector first; only events it does not consume drive the
        // pressed and released play button images.
        GestureDetector detector = new GestureDetector(context, new SingleTapConfirm());
        playButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pass event to detector to determine click or drag
                if (detector.onTouchEvent(event))
                    return true;

                // Highlight the button while pressed
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    playButton.setImageResource(R.drawable.video_playback_highlighted);
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    playButton.setImageResource(R.drawable.video_playback);
                }

                // Let other touch events propagate
                return false;
            }
        });

		iv.setScaleLevels(1f, 3f, 12f);
		
		if (mSingleTapListener != null) {
			iv.setOnViewTapListener(mSingleTapListener);
		}

		iv.setTag(item.getDisplayName());

		// The thumbnail comes from the app's Glide loader; a new load into the view replaces an
		// earlier one.
		GlideApp.with(context).asBitmap().load(item.getRepresentation()).into(iv);
		
		if (PhotoSyncPrefs.getInstance().getDebugMode() == 1) {
			// Clearing the Glide request on the view stops the thumbnail load started just above
			// from later replacing the screenshot drawable.
			GlideApp.with(context).clear(iv);
			if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
	            iv.setImageResource(R.drawable.screenshot_viewer_landscape);
	        } else {
	            iv.setImageResource(R.drawable.screenshot_viewer_portrait);
	        }
		}
		
		// INVISIBLE rather than GONE keeps the button's space in the page layout.
		if (item.isVideo()) {
			playButton.setVisibility(View.VISIBLE);
		} else {
			playButton.setVisibility(View.INVISIBLE);
		}
		
		// Add the page to the ViewPager
		((ViewPager) container).addView(wrapper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		if (PhotoSyncPrefs.getInstance().getDebugMode() == 1) {
			// In debug mode the page returns before a preview task starts, so the screenshot
			// drawable stays.
			return wrapper;
		}
		
		loadImageView(iv, item);
		
		return wrapper;
	}

	public void loadImageView(PhotoView view, MediaFile object) {
		// The slot about to be reused holds the task started five loads earlier; cancelling it
		// means a cancelled AsyncTask skips onPostExecute, so its late bitmap is never set on its
		// view.
		if (bitmapTasks[taskCounter] != null) {
			bitmapTasks[taskCounter].cancel(true);
		}
		
		LoadImage task = new LoadImage(view, object);
		bitmapTasks[taskCounter] = task;
		// execute() uses AsyncTask's serial executor, so previews decode one at a time, while
		// thumbnails come from Glide.
		task.execute();
		
		// The counter wraps at maxTasks, so the array length set in the constructor must equal
		// maxTasks or the index would run past the array.
		taskCounter++;
		if (taskCounter == maxTasks) {
			taskCounter = 0;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by their own view, so identity comparison is enough.
		return view == object;
	}
	

	/**
	 * Decodes a page's cached full-screen preview off the UI thread and sets it on that page's
	 * PhotoView when done.
	 */
	class LoadImage extends AsyncTask<Object, Void, Bitmap> {

		private PhotoView imv;
		private MediaFile file;

		public LoadImage(PhotoView view, MediaFile object){
			this.imv = view;
			this.file = object;
		}

		@Override
		protected Bitmap doInBackground(Object... args) {
			Bitmap bitmap = null;
			
			File previewFile = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(file);
			
			// The preview is used only if the cached file exists and is non-empty. Otherwise
			// nothing is decoded here.
			if (previewFile.exists() && previewFile.length() > 0) {
				// Both width and height are bounded by 1280 when choosing the base sample size.
				int maxDimension = 1280;
				
				if (bitmap == null) {
					// Each retry multiplies the base sample size by 1 through 7, so a base of 2 is
					// tried as 2, 4, 6 and so on up to 14; if all seven attempts return null the
					// task yields null and the thumbnail stays.
					int sampler = 1;
					bitmap = decodeSampledBitmapFromFile(previewFile.getAbsolutePath(), maxDimension, maxDimension, sampler);
				}
				if (bitmap == null) {
					int sampler = 2;
					bitmap = decodeSampledBitmapFromFile(previewFile.getAbsolutePath(), maxDimension, maxDimension, sampler);
				}
				if (bitmap == null) {
					int sampler = 3;
					bitmap = decodeSampledBitmapFromFile(previewFile.getAbsolutePath(), maxDimension, maxDimension, sampler);
				}
				if (bitmap == null) {
					int sampler = 4;
					bitmap = decodeSampledBitmapFromFile(previewFile.getAbsolutePath(), maxDimension, maxDimension, sampler);
				}
				if (bitmap == null) {
					int sampler = 5;
					bitmap = decodeSampledBitmapFromFile(previewFile.getAbsolutePath(), maxDimension, maxDimension, sampler);
				}
				if (bitmap == null) {
					int sampler = 6;
					bitmap = decodeSampledBitmapFromFile(previewFile.getAbsolutePath(), maxDimension, maxDimension, sampler);
				}
				if (bitmap == null) {
					int sampler = 7;
					bitmap = decodeSampledBitmapFromFile(previewFile.getAbsolutePath(), maxDimension, maxDimension, sampler);
				}
			} else {
				// Without a preview the view keeps the thumbnail that Glide loaded in
				// instantiateItem.
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result){
            // A null result means no usable preview or every decode attempt failed.
            if(result != null && this.imv != null) {
				this.imv.setImageBitmap(result);
            }
        }
		
		private Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth, int reqHeight, int sampleMultiplier) {
			 

	        try {
	            // Read only the image bounds first
	            final BitmapFactory.Options options = new BitmapFactory.Options();
	            // This first pass reads only the image size into options, without allocating
	            // pixels.
	            options.inJustDecodeBounds = true;
	            BitmapFactory.decodeFile(pathName, options);
	 
	            // Calculate inSampleSize
	            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	        
	            // The retry multiplier is applied on top of the computed size, so a later attempt
	            // decodes a smaller bitmap.
	            options.inSampleSize = options.inSampleSize * sampleMultiplier;
	            
	            // Decode bitmap with inSampleSize set
	            options.inJustDecodeBounds = false;
	            
	            return BitmapFactory.decodeFile(pathName, options);
	        } catch (OutOfMemoryError e) {
		    	Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.getLogInfo() + "Error decoding external media bitmap preview");
		    	return null;
			}
		}
		
		/**
		 * Example: a 4000x3000 image with 1280x1280 requested halves to 2000x1500; 1500/1 and
		 * 2000/1 both exceed 1280, so the size doubles to 2, then 1500/2 is 750, which stops the
		 * loop at 2, a 2000x1500 decode. An image no larger than 1280 in both sides keeps 1.
		 */
		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			    // Raw height and width of image
			    final int height = options.outHeight;
			    final int width = options.outWidth;
			    int inSampleSize = 1;

			    if (height > reqHeight || width > reqWidth) {
			        int halfHeight = height / 2;
			        int halfWidth = width / 2;

			        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
			        // height and width larger than the requested height and width.
			        while ((halfHeight / inSampleSize) > reqHeight
			                && (halfWidth / inSampleSize) > reqWidth) {
			            inSampleSize *= 2;
			        }
			    }

			    return inSampleSize;
		}	
		
	}
	
	/**
	 * Reports confirmed single taps as handled to the play button's gesture detector.
	 */
	private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent event) {
	        return true;
	    }
	}
}
