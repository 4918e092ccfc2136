/*
 * Shows a list of media buckets in a RecyclerView, as album rows for buckets whose isMedia is true
 * and as section headers for the rest. setEntries swaps in a new list and asks for a full rebind.
 * Each bind sets the title on the main thread, then runs a background coroutine that loads the
 * thumbnail through thumbnailForHolder and works out whether the divider shows. Every view change
 * from that coroutine is posted to uiScope. Before applying, each post checks the holder's current
 * layoutPosition, or the bucket there, so a recycled holder skips stale results.
 */
package com.elsavo.photosync.adapters

import android.graphics.Bitmap
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.resourceAsBitmap
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.MediaBucket
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

class AlbumSideBarAdapter : RecyclerView.Adapter<AlbumSideBarAdapter.ViewHolder>() {
    /**
     * Background work from onBindViewHolder runs here, including the Glide wait that blocks, so
     * the main thread is not held.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    /**
     * Views may only be touched on the main thread, so every view change made by background work
     * is launched in this scope.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)

    companion object {
        private const val TAG = "AlbumSideBarAdapter"
        const val VIEW_TYPE_UNKNOWN = 0
        const val VIEW_TYPE_SECTION_HEADER = 1
        const val VIEW_TYPE_ALBUM = 2
    }
    /**
     * Any view type other than VIEW_TYPE_ALBUM, VIEW_TYPE_UNKNOWN included, inflates the header
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == VIEW_TYPE_ALBUM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.albumlist_row, parent, false)
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.albumlist_header, parent, false)
            ViewHolder(view)
        }
    }

    // Loads the bucket's first item as thumbnail (blocking) and posts it to the UI; falls back to the placeholder
    fun thumbnailForHolder(holder: ViewHolder?, position: Int, bucket: MediaBucket) {
        if (holder == null) {
            return
        }
        try {
            val firstObject = bucket.firstObject
            if (firstObject != null) {

                // result is the Job returned by the launch inside let. It is null when the holder
                // has no thumbnail view or an OutOfMemoryError was caught, and then control falls
                // through to the placeholder post below.
                val result = try {
                    holder.thumbnail?.let { thumbnail ->
                        val future = GlideApp.with(PhotoSyncApp.appContext)
                            .asBitmap()
                            .load(firstObject)
                            .placeholder(PhotoSyncApp.getResourceForTheme(R.drawable.album_list_light, R.drawable.album_list_dark))
                            .override(500)
                            .centerCrop()
                            .submit()

                        var bitmap: Bitmap? = null

                        // get() blocks this background thread until Glide finishes. On
                        // cancellation, failure or interruption the item's own placeholder is
                        // turned into a bitmap instead.
                        try {
                            bitmap = future.get()
                        } catch (e: CancellationException) {
                            bitmap = firstObject.getPlaceholderDrawable(true).resourceAsBitmap()
                        } catch (e: ExecutionException) {
                            bitmap = firstObject.getPlaceholderDrawable(true).resourceAsBitmap()
                        } catch (e: InterruptedException) {
                            bitmap = firstObject.getPlaceholderDrawable(true).resourceAsBitmap()
                        }

                        uiScope.launch {
                            bitmap?.let {
                                // By the time this runs the holder may show another row. For
                                // example, a holder bound at 3 and rebound at 10 finds a different
                                // bucket at buckets[10], so the bitmap is dropped.
                                if (buckets.getOrNull(holder.layoutPosition) === bucket) {
                                    thumbnail.setImageBitmap(it)
                                }
                            }
                        }
                    }
                } catch (e: OutOfMemoryError) {
                    val logger = Logger.getLogger(TAG)
                    logger.error(PhotoSyncApp.logInfo + e.message)
                }
                if (result != null) {
                    return
                }
            }
            // Reached when the bucket has no first item, the holder has no thumbnail view, or
            // memory ran out. Unlike the bitmap post, this one has no position check.
            uiScope.launch {
                holder.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.album_list_light, R.drawable.album_list_dark))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The title is set here, on the main thread, so a recycled row never shows the title of
        // the album it held before. The rest of the binding runs on a background scope; every
        // view change there is posted back to the UI scope.
        buckets.getOrNull(position)?.let { holder.title?.text = if (it.isMedia) getAttributedTitle(it, false) else it.displayName }
        defaultScope.launch {
        try {
            // The coroutine reads buckets after the bind returns, and setEntries may have replaced
            // the list by then, so the index is checked again.
            if (position in 0 until buckets.size) {
                val bucket = buckets[position]
                if (bucket.isMedia) {
                    thumbnailForHolder(holder, position, bucket)
                    uiScope.launch {
                        // Album rows get a transparent background, whatever background the holder
                        // had before.
                        holder.rowview?.setBackgroundResource(R.color.transparent)
                    }
                }
            }
        } catch (e: IndexOutOfBoundsException) {

        } catch (e: NullPointerException) {

        }

        try {
            // The divider hides under the last album before a header. For [H, A, A, H], position 1
            // shows it and position 2 hides it. The final item skips this block, so its divider
            // stays as the holder last left it.
            if ((holder.viewType == VIEW_TYPE_ALBUM) && position >= 0 && position + 1 < buckets.size) {
                val bucket = buckets[position + 1]
                if (!bucket.isMedia) {
                    uiScope.launch {
                        // The holder may have been rebound before this runs, so its current
                        // position must still match.
                        if (holder.layoutPosition == position) holder.divider?.visibility = View.GONE
                    }
                } else {
                    uiScope.launch {
                        if (holder.layoutPosition == position) holder.divider?.visibility = View.VISIBLE
                    }
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            uiScope.launch {
                // The list shrank between the size check and the read, so the divider falls back
                // to visible.
                holder.divider?.visibility = View.VISIBLE
            }
        }
        }
    }
    /**
     * setEntries replaces this list wholesale, and background coroutines from earlier binds may
     * still be reading the old one.
     */
    var buckets: List<MediaBucket> = ArrayList<MediaBucket>()
    /**
     * The index of the first media bucket whose identifier matches the active album. With no match
     * it is the last index, which is -1 on an empty list.
     */
    val positionOfActiveAlbum: Int
        get() {
            for ((i, media) in buckets.withIndex()) {
                if (media.isMedia && media.identifier == PhotoSyncApp.activeAlbumID) {
                    return i
                }
            }
            return buckets.size - 1
        }

    fun getAttributedTitle(bucket: MediaBucket, forceSelection: Boolean): Spannable {
        val title = bucket.displayName
        if (title != null) {
            // For example, "Trips" with size 12 gives "Trips (12)". The span runs from index 6 to
            // 10 and covers "(12)" only, leaving the space uncoloured.
            val attrString = "$title (${bucket.size()})"
            val spannable = SpannableString(attrString)
            // The dark theme always uses the same count colour. Only the light theme marks the
            // selected or forced album differently.
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
                spannable.setSpan(
                    ForegroundColorSpan(PhotoSyncApp.appContext.resources.getColor(R.color.TBAlbumListTextCountColorDark)),
                    title.length + 1,
                    attrString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                if (forceSelection || (PhotoSyncApp.activeAlbumID != null && bucket.identifier == PhotoSyncApp.activeAlbumID)) {
                    spannable.setSpan(
                        ForegroundColorSpan(PhotoSyncApp.appContext.resources.getColor(R.color.TBAlbumListTextCountSelectedColorLight)),
                        title.length + 1,
                        attrString.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } else {
                    spannable.setSpan(
                        ForegroundColorSpan(PhotoSyncApp.appContext.resources.getColor(R.color.TBAlbumListTextCountColorLight)),
                        title.length + 1,
                        attrString.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            return spannable
        } else {
            // A bucket with no display name gets an empty title and no count.
            return SpannableString("")
        }
    }

    override fun getItemCount(): Int {
        return buckets.size
    }

    override fun getItemViewType(position: Int): Int {
        return try {
            // An out-of-range position gives VIEW_TYPE_UNKNOWN, which onCreateViewHolder inflates
            // as a header.
            if (buckets[position].isMedia) VIEW_TYPE_ALBUM else VIEW_TYPE_SECTION_HEADER
        } catch (e: IndexOutOfBoundsException) {
            VIEW_TYPE_UNKNOWN
        }
    }

    fun setEntries(entries: List<MediaBucket>) {
        this.buckets = entries
        // There is no diffing: every visible row is rebound, and each bind starts its own
        // background load again.
        notifyDataSetChanged()
    }

    fun getItemAt(position: Int): MediaBucket? {
        try {
            return buckets[position]
        } catch (e: IndexOutOfBoundsException) {
            return null
        }
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so it follows the slot and not the bucket once the list
        // changes.
        return position.toLong()
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        @JvmField
        var title: TextView? = null
        var thumbnail: ImageView? = null
        var rowview: LinearLayout? = null
        var viewType: Int
        var divider: View? = null

        init {
            rowview = v.findViewById(R.id.rowview) as? LinearLayout
            // The type comes from what the inflated layout contains, not from the viewType passed
            // to onCreateViewHolder. A layout with a rowview view counts as an album.
            viewType = if (rowview != null) VIEW_TYPE_ALBUM else VIEW_TYPE_SECTION_HEADER
            thumbnail = v.findViewById(R.id.list_image) as? ImageView
            thumbnail?.let {
                if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
                    it.setImageResource(R.drawable.album_list_dark)
                } else {
                    it.setImageResource(R.drawable.album_list_light)
                }
            }
            divider = v.findViewById(R.id.divider)
            title = v.findViewById(R.id.title) as? TextView
            if (title == null) {
                // Header layouts use a different id for their title view, so the header id is
                // tried when the row id finds nothing.
                title = v.findViewById(R.id.list_header_title) as? TextView
            }
            // Both this border and the starting image follow the theme read once here. A theme
            // change only shows up in holders created after it.
            thumbnail?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.albumlist_icon_border_light,
                    R.drawable.albumlist_icon_border_dark))
            if (viewType == VIEW_TYPE_SECTION_HEADER) {
                title?.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.resources, PhotoSyncApp.getResourceForTheme(R.color.TBAlbumListHeaderTextColorLight,
                        R.color.TBAlbumListHeaderTextColorDark), null))
            } else {
                title?.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.resources, PhotoSyncApp.getResourceForTheme(R.color.TBAlbumListTextNormalColorLight,
                        R.color.TBAlbumListTextNormalColorDark), null))
            }
        }
    }
}
