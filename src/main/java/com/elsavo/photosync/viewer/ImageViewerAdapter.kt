/*
 * Pages through a list of media files, one full-screen image per page, for a ViewPager2. The
 * constructor fills the list once, either from the camera queue or from one bucket of the media
 * store. It also keeps the toolbars and background found in the parent layout. Each bind loads the
 * image with Glide, or a fixed screenshot in debug mode, and shows the play button for videos.
 * Taps on the photo go to the listener set through setSingleTapListener, which is read at tap
 * time.
 */
package com.elsavo.photosync.viewer

import android.content.Context
import android.content.res.Configuration
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.camera.queues.CameraQueueManager
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photoview.OnViewTapListener
import java.io.IOException

class ImageViewerAdapter @Throws(IOException::class) constructor(context: Context, pager: ViewPager2, parentLayout: ConstraintLayout?, bucketId: String?, fromCameraQueue: Boolean) : RecyclerView.Adapter<MediaViewHolder>(), ViewPager.OnPageChangeListener {

    companion object {
        private val TAG: String = "ImageViewerAdapter"
    }

    var orientation = 0
    protected var context: Context
    protected var pager: ViewPager2
    private var mSingleTapListener: OnViewTapListener? = null
    protected var parentLayout: ConstraintLayout? = null
    protected var bucket_id: String? = null
    protected var isCamera: Boolean
    private var mediaFiles: ArrayList<MediaFile>? = ArrayList()
    private var bucket: MediaBucket? = null
    private var first = true
    private var viewerBackground: View? = null
    private val toolbarTop: ConstraintLayout
    private val toolbarBottom: ConstraintLayout

    @Throws(Throwable::class)
    fun getFileAtPosition(position: Int): MediaFile? {
        // Gives null both when the list is null and when the index is out of range, for example
        // position 5 on a list of 3 items, so callers must check the result.
        try {
            return if (mediaFiles != null) {
                mediaFiles!![position]
            } else null
        } catch (ex: IndexOutOfBoundsException) {
        }
        return null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.imageviewer_page, parent, false)
        return MediaViewHolder(root)
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val file = getFileAtPosition(position)
        if (file != null) {
            // Sets three scale levels, 1, 3 and 12, on each bind, so a recycled holder always
            // starts with the same zoom limits.
            holder.photoView.setScaleLevels(1.0f, 3.0f, 12.0f)
            // The lambda reads mSingleTapListener at tap time, so a listener set after binding
            // still receives taps on pages already shown.
            holder.photoView.setOnViewTapListener { view, x, y ->
                if (mSingleTapListener != null) {
                    mSingleTapListener!!.onViewTap(view, x, y)
                }
            }
            // In debug mode the page shows a bundled screenshot picked by the orientation field,
            // and the Glide load below is skipped.
            if (PhotoSyncPrefs.debugMode == 1) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    holder.photoView.setImageResource(R.drawable.screenshot_viewer_landscape)
                } else {
                    holder.photoView.setImageResource(R.drawable.screenshot_viewer_portrait)
                }
            }
            if (file.isVideo()) {
                holder.playButton.visibility = View.VISIBLE
            } else {
                holder.playButton.visibility = View.INVISIBLE
            }
            if (PhotoSyncPrefs.debugMode != 1) {
            // The request uses the application context, so it is not bound to an activity
            // lifecycle; the thumbnail request loads the same file at size 500 and shows until the
            // full bitmap is ready.
            GlideApp.with(PhotoSyncApp.getAppContext())
                .asBitmap() // force Glide to pick Bitmap so that GIFs are not animated
                .load(file)
                .thumbnail(
                    GlideApp.with(PhotoSyncApp.getAppContext())
                        .asBitmap() // force Glide to pick Bitmap so that GIFs are not animated
                        .load(file)
                        .override(500)
                )
                .into(holder.photoView)
            }
        }
    }

    fun removeItemAtIndex(index: Int) {
        try {
            // Out-of-range indexes are ignored; only the list changes, and no notify call is made
            // here.
            mediaFiles!!.removeAt(index)
        } catch (ex: IndexOutOfBoundsException) {
        }
    }

    override fun getItemCount(): Int {
        return if (mediaFiles != null) mediaFiles!!.size else 0
    }

    fun setSingleTapListener(listener: OnViewTapListener?) {
        mSingleTapListener = listener
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        // Forwards only the first callback that reports no offset to onPageSelected, then clears
        // first so later settled scrolls are not forwarded.
        if (first && positionOffset == 0f && positionOffsetPixels == 0) {
            onPageSelected(position)
            first = false
        }
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {}

    private inner class SingleTapConfirm : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            return true
        }
    }

    init {
        this.context = context
        this.pager = pager
        this.parentLayout = parentLayout
        this.bucket_id = bucketId
        isCamera = fromCameraQueue
        viewerBackground = parentLayout?.findViewById(R.id.viewerBackground)
        // parentLayout must be non-null and hold both toolbar views, or the cast to the non-null
        // ConstraintLayout throws here.
        toolbarTop = parentLayout?.findViewById<View>(R.id.toolbar_top) as ConstraintLayout
        toolbarBottom = parentLayout?.findViewById<View>(R.id.toolbar_bottom) as ConstraintLayout
        if (isCamera) {
            // The camera-queue result must be an ArrayList for this cast to succeed.
            mediaFiles = CameraQueueManager.getAllItemsAsMediaFiles() as ArrayList<MediaFile>
        } else {
            // The bucket is looked up by its id first, and then its media list is loaded.
            bucket = VisualMediaStore.getBucketWithId(this.bucket_id)
            mediaFiles = VisualMediaStore.getMediaForBucket(bucket)
            // Drop a leading entry that is not a media file
            if (mediaFiles!!.size > 0 && !mediaFiles!![0].isMedia) {
                mediaFiles!!.removeAt(0)
            }
        }
    }
}
