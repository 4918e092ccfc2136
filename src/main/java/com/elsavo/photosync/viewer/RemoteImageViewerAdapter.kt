/*
 * Supplies a ViewPager2 with full-screen pages for the media items held by the shared remote file
 * adapter, mapping each page position into that adapter's list past one leading entry and the
 * folders. Binding a page wires the play-button highlight and the tap listener, then loads the
 * image through Glide, or shows a bundled screenshot in debug mode. loadImageView separately runs
 * a LoadImage task that decodes a cached full-screen preview, sampling it more coarsely on each
 * failed attempt, or falls back to the custom aspect thumbnail. These tasks rotate through a ring
 * of five slots. Page callbacks broadcast the selected position, and the first unscrolled scroll
 * callback also sends one.
 */
package com.elsavo.photosync.viewer

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.RemoteThumbnailTask
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.media.RemoteFilePreviewCache
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photoview.OnViewTapListener
import com.elsavo.photoview.PhotoView

import org.apache.log4j.Logger

class RemoteImageViewerAdapter(protected var context: Context, protected var pager: ViewPager2, protected var parentLayout: ConstraintLayout?, protected var selectedPosition: Int) : RecyclerView.Adapter<MediaViewHolder>(), ViewPager.OnPageChangeListener {

    private var mSingleTapListener: OnViewTapListener? = null

    private var moveDelta = 0.0
    /**
     * Read only in debug mode to pick the landscape or portrait screenshot, so it must be set
     * before pages are bound.
     */
    var orientation = 0;
    /**
     * Index of the slot the next loadImageView call reuses, kept in 0 until maxTasks - 1.
     */
    private var taskCounter = 0
    private val maxTasks = 5
    private val bitmapTasks = arrayOfNulls<LoadImage>(maxTasks)
    private val thumbnailTasks = arrayOfNulls<RemoteThumbnailTask>(maxTasks)
    /**
     * Stays true until the first onPageScrolled call that arrives with zero offset.
     */
    private var first = true
    private var viewerBackground: View? = null

    /**
     * Property initializers and init blocks run in declaration order, so this runs before the
     * toolbar lookups below.
     */
    init {
        viewerBackground = parentLayout?.findViewById(R.id.viewerBackground)
    }

    /**
     * parentLayout must be non-null and must hold a view with this id, since casting to a non-null
     * ConstraintLayout throws otherwise.
     */
    private val toolbarTop = parentLayout?.findViewById<View>(R.id.toolbar_top) as ConstraintLayout
    private val toolbarBottom = parentLayout?.findViewById<View>(R.id.toolbar_bottom) as ConstraintLayout


    /**
     * Skips one leading item and all folders: with 3 folders, page 0 reads list index 4. Returns
     * null when the shared adapter is not set.
     */
    fun getFileAtPosition(position: Int): RemoteFile? {
        PhotoSyncApp.remoteFileAdapter?.let {
            return it.getItem(position + 1 + it.getFolderCount())
        }

        return null
    }

    /**
     * Counts only the objects, so the page count matches the offset mapping in getFileAtPosition,
     * and is 0 without a shared adapter.
     */
    override fun getItemCount(): Int {
        PhotoSyncApp.remoteFileAdapter?.let {
            return it.getObjectCount()
        }

        return 0
    }

    fun setSingleTapListener(listener: OnViewTapListener?) {
        mSingleTapListener = listener
    }

    /**
     * Only confirmed single taps are overridden; the other callbacks keep their default results.
     */
    private class SingleTapConfirm : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            return true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.imageviewer_page, parent, false)
        return MediaViewHolder(view)
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val file = getFileAtPosition(position)

        // A new detector is made on every bind, so gesture state is never shared between recycled
        // pages.
        val singleTapDetector = GestureDetector(context, SingleTapConfirm())
        // When the detector does not consume the event, a press shows the highlighted drawable and
        // a release restores it. Returning false still passes the event to the button's own touch
        // handling.
        holder!!.playButton.setOnTouchListener (View.OnTouchListener { view, event ->
            if (singleTapDetector.onTouchEvent(event)) {
                return@OnTouchListener true
            } else {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    holder.playButton.setImageResource(R.drawable.video_playback_highlighted)
                } else if (event.action == MotionEvent.ACTION_UP) {
                    holder.playButton.setImageResource(R.drawable.video_playback)
                }
                return@OnTouchListener false
            }
        })

        holder.photoView.setScaleLevels(1.0f, 3.0f, 12.0f)

        // With no listener set, a recycled view keeps whatever tap listener it had before.
        if (mSingleTapListener != null) {
            holder.photoView.setOnViewTapListener(mSingleTapListener)
        }

        // The tag is changed only for a known filename, so otherwise a recycled view keeps its old
        // tag.
        file?.filename?.let {
            holder.photoView.tag = it
        }


        // In debug mode the Glide load below is skipped, so this screenshot stays on the page.
        if (PhotoSyncPrefs.debugMode == 1) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                holder.photoView.setImageResource(R.drawable.screenshot_viewer_landscape)
            } else {
                holder.photoView.setImageResource(R.drawable.screenshot_viewer_portrait)
            }
        }

        // For a null file the play button keeps the visibility left from its previous bind.
        if (file != null) {
            if (file.isVideo()) {
                holder.playButton.setVisibility(View.VISIBLE)
            } else {
                holder.playButton.setVisibility(View.INVISIBLE)
            }
        }

        if (PhotoSyncPrefs.debugMode != 1) file?.let {
            // The application context ties the request to the app's lifecycle rather than to a
            // screen's. The placeholder shows until a 500-pixel target bitmap is ready.
            GlideApp.with(PhotoSyncApp.appContext)
                    .asBitmap()
                    .load(file)
                    .placeholder(file.getViewerPlaceHolderDrawable())
                    .override(500)
                    .into(holder.photoView as ImageView)
        }
    }

    /**
     * Starting a task cancels the one that used the same slot five calls earlier, whether or not
     * it has finished. The sixth call, for example, reuses slot 0 and cancels the first task.
     */
    fun loadImageView(imageView: PhotoView?, file: RemoteFile, position: Int) {
        val currentTask = bitmapTasks[taskCounter]
        currentTask?.cancel(true)

        val task = LoadImage(imageView, file, position, "loadImage-$position")
        bitmapTasks[taskCounter] = task
        task.execute()

        taskCounter++
        if (taskCounter == maxTasks) {
            taskCounter = 0
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Check for the first call without scrolling and fire selected event
        if (first && (positionOffset == 0f) && (positionOffsetPixels == 0)) {
            onPageSelected(position)
            // Cleared so that later zero-offset callbacks, sent whenever the pager comes to rest,
            // do not broadcast again.
            first = false
        }
    }

    override fun onPageSelected(position: Int) {
        // The extra is the pager position, not the index in the shared adapter's list.
        val intent = Intent("com.elsavo.photosync.remotevieweritemchanged-broadcast")

        intent.putExtra("position", position)

        PhotoSyncApp.appContext.sendBroadcast(intent)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    inner class LoadImage(private val imv: PhotoView?, private val file: RemoteFile, private val position: Int, taskname: String) : CoroutinesAsyncTask<Any, Void, Bitmap?>(taskname) {
        /**
         * Set in doInBackground and read in onPostExecute to decide whether the list row needs
         * refreshing.
         */
        private var notifyChange = false

        override fun doInBackground(vararg parms: Any?): Bitmap? {
            var bitmap: Bitmap?

            // If full screen preview is already available, use that
            val fullScreenPreviewPath = RemoteFilePreviewCache.getFullScreenPreviewPath(file)
            // A preview file that is present but empty is treated as missing and the thumbnail
            // path is used instead.
            if (fullScreenPreviewPath.exists() && (fullScreenPreviewPath.length() > 0)) {
                // Each retry multiplies the computed sample size by a larger factor, up to 7, so a
                // decode that ran out of memory is tried again with a smaller bitmap.
                bitmap = decodeSampledBitmapFromFile(fullScreenPreviewPath.absolutePath, 1280, 1280, 1)
                if (bitmap == null) {
                    bitmap = decodeSampledBitmapFromFile(fullScreenPreviewPath.absolutePath, 1280, 1280, 2)
                }
                if (bitmap == null) {
                    bitmap = decodeSampledBitmapFromFile(fullScreenPreviewPath.absolutePath, 1280, 1280, 3)
                }
                if (bitmap == null) {
                    bitmap = decodeSampledBitmapFromFile(fullScreenPreviewPath.absolutePath, 1280, 1280, 4)
                }
                if (bitmap == null) {
                    bitmap = decodeSampledBitmapFromFile(fullScreenPreviewPath.absolutePath, 1280, 1280, 5)
                }
                if (bitmap == null) {
                    bitmap = decodeSampledBitmapFromFile(fullScreenPreviewPath.absolutePath, 1280, 1280, 6)
                }
                if (bitmap == null) {
                    bitmap = decodeSampledBitmapFromFile(fullScreenPreviewPath.absolutePath, 1280, 1280, 7)
                }


                // If there was no custom aspect thumb yet, use this full screen preview as source instead
                if ((bitmap != null)) {
                    // New thumbnails are made from the preview only when no custom aspect
                    // thumbnail exists, and the list row is then flagged for refresh.
                    if (!file.hasCustomAspectThumbnail()) {
                        file.createAllThumbnailsFromBitmap(bitmap)
                        notifyChange = true
                    }
                }
            } else {
                // Otherwise, use the custom aspect thumb
                bitmap = BitmapUtil.fromFile(file.getCustomAspectThumbnailPath().absolutePath)
            }
            return bitmap
        }

        override fun onPostExecute(result: Bitmap?) {
            // A null bitmap or a null view leaves the page as it is.
            if ((result != null) && (imv != null)) {
                imv.setImageBitmap(result)
            }
            if (notifyChange) {
                PhotoSyncApp.remoteFileAdapter?.let {
                    // Uses the same offset as getFileAtPosition to turn the pager position into
                    // the list index.
                    it.notifyItemChanged(position + 1 + it.getFolderCount())
                }
            }
        }

        private fun decodeSampledBitmapFromFile(path: String?, reqWidth: Int, reqHeight: Int, factor: Int): Bitmap? {
            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                val options = BitmapFactory.Options()
                // The bounds-only pass fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, options)

                // Calculate inSampleSize. The value encountered determines by how much 
                // the base image size is divided (inSampleSize=1 -> full size, inSampleSize=2 -> size/2, etc.)
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight) * factor

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false
                return BitmapFactory.decodeFile(path, options)
            } catch (e: OutOfMemoryError) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Error decoding remote file bitmap preview")
            }
            return null
        }

        /**
         * Doubles the sample size while both halved dimensions divided by it stay above the
         * request. For a 4000x3000 image and 1280x1280, halves are 2000x1500; size 2 still passes
         * (1000 fails), so it returns 2, giving a 2000x1500 bitmap.
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1
            if ((height > reqHeight) || (width > reqWidth)) {
                val halfHeight = height / 2
                val halfWidth = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }
    }

    companion object {
        /**
         * Logger name for the decode error message.
         */
        private val TAG = RemoteImageViewerAdapter::class.java.simpleName
    }
}
