/*
 * Decodes images on a dedicated background thread and passes each bitmap to a listener. run()
 * gives the thread its own Looper and Handler, and both queueImageLoad variants post decode jobs
 * to that handler, so jobs run one at a time in posting order. Each result goes through signalUI
 * to the listener, which is called on this loader thread, not the UI thread. The thread must be
 * started and run() must have created the handler before any queue or stop call, because handler
 * is null until then.
 */
package com.elsavo.photosync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.elsavo.photosync.media.MediaFile;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ImageLoader extends Thread {
    
    /**
     * Callback for each finished load. For the path variant the bitmap is null when BitmapFactory
     * cannot decode the file.
     */
    public interface ImageLoadListener {
        public void handleImageLoaded(ImageView imageview, Bitmap bitmap);
    }
    
    private static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Bound to this thread's Looper once run() starts; every job and the quit request are posted
     * through it.
     */
    private Handler handler;
    /**
     * Latest still-pending thumbnail job for each view, guarded by this object's monitor through
     * the synchronized methods and the block in signalUI.
     */
    private HashMap<ImageView, Runnable> queueItems;
    ImageLoadListener mListener = null;
    
    public ImageLoader(ImageLoadListener aListener) {
        mListener = aListener;
        queueItems = new HashMap<ImageView, Runnable>();
    }
    
    /**
     * Looper.loop() blocks until the looper quits, so run() returns only after the job from
     * stopThread has executed.
     */
    public void run() {
        try {
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        } catch (Throwable t) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "ImageLoader halted due to a error: ", t);
        }
    }
    
    /**
     * The quit runs as an ordinary job, so jobs already ahead of it in the queue are processed
     * first, and Looper.myLooper() there returns this thread's looper.
     */
    public synchronized void stopThread() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "DownloadThread loop quitting by request");
                Looper.myLooper().quit();
            }
        });
    }
    
    /**
     * Full-size load from a file path. It is never entered in queueItems, so repeated calls for
     * the same view are not cancelled and each one decodes.
     */
    public synchronized void queueImageLoad(final String aPath, final ImageView aImageView) {
        handler.post(
                    new Runnable() {
                        public void run() {
                            try {
                                synchronized (aImageView) {
                                    // synchronized on two things:
                                    //        (1) modifying bitmap in ImageView -- synchronized with UIThread when rendering
                                    //        (2) modifying queueItems -- synchronized with ImageLoader 
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 1 decodes at full resolution, with no
                                // downscaling.
                                options.inSampleSize = 1;
                                Bitmap bm = BitmapFactory.decodeFile(aPath, options);
                                ImageLoader.this.signalUI(aImageView, bm);
                                }
                            } catch (Exception e) {
                                // On failure the trace is printed and the listener is not called,
                                // so the view gets no result for this request.
                                e.printStackTrace();
                            }
                        }
                    }
        );
    }

    /**
     * Thumbnail load that replaces any earlier request for the same view that has not yet started.
     */
    public synchronized void queueImageLoad(final MediaFile mediafile, final ImageView aImageView, final int width, final int height, final boolean isCover) {
        Runnable aRunnable = new Runnable() {
            public void run() {
                try {
                synchronized (aImageView) {
                // synchronized on two things:
                //        (1) modifying bitmap in ImageView -- synchronized with UIThread when rendering
                //        (2) modifying queueItems -- synchronized with ImageLoader 
                Bitmap bm = mediafile.getThumbnail(width, height, isCover);
                ImageLoader.this.signalUI(aImageView, bm);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        
        // Example: two quick calls for view V post J1 and then J2; the second call removes J1 from
        // the handler if it has not started, maps V to J2 and posts it, so only J2 decodes. If J1
        // is already running, removeCallbacks cannot stop it, and both deliver.
        Runnable lastCall = queueItems.get(aImageView);
        if(lastCall != null) {
            handler.removeCallbacks(lastCall);
        }
        queueItems.put(aImageView, aRunnable);
        handler.post(aRunnable);
    }
    
    /**
     * Clears the view's pending entry under the loader's lock, then calls the listener, if one was
     * given, outside that lock.
     */
    private void signalUI(ImageView aImageView, Bitmap aBitmap) {
        synchronized (this) {
            queueItems.remove(aImageView);
        }
        if (mListener != null)  {
            mListener.handleImageLoaded(aImageView, aBitmap);
        }
    }
}
