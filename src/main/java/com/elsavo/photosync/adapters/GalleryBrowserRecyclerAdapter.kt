/*
 * Shows a list of RemoteFile entries as RecyclerView rows, each with a Glide-loaded thumbnail, a
 * title, optional detail lines, a default checkmark and a lock icon. The owning fragment's
 * listType picks the row layout when rows are created. Entries are replaced or appended through
 * coroutines on the main dispatcher, which then call notifyDataSetChanged. The count helpers read
 * the current list to report new items, non-directory objects and folders.
 */
package com.elsavo.photosync.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.fragments.RemoteGalleryListFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.apache.log4j.Logger

class GalleryBrowserRecyclerAdapter: RecyclerView.Adapter<GalleryBrowserRecyclerAdapter.ViewHolder> {
    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)  // For CPU-intensive tasks
    private val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * After setEntries this holds the caller's own list object, since assignment does not copy it,
     * so later addEntries calls append into that same list.
     */
    private var _entries = ArrayList<RemoteFile>()
    private lateinit var _fragment: RemoteGalleryListFragment
    private var _c: Context

    companion object {
        private val TAG = "RemoteFileRecyclerViewAdapter"
    }

    constructor(c: Context) : super() {
        _c = c
    }

    constructor(c: Context, fragment: RemoteGalleryListFragment) : this(c) {
        _fragment = fragment
    }

    /**
     * Caches one row's views and stores itself in the row view's tag.
     */
    class ViewHolder : RecyclerView.ViewHolder {
        var rowbackground: LinearLayout
        var thumbnail: ImageView
        var checkmark: ImageView
        var title: TextView
        /**
         * Nullable casts let a layout without this id give null, and the bind code skips it
         * through the ?. calls.
         */
        var line1: TextView?
        var line2: TextView?
        var lockedimage: ImageView?

        constructor(v: View): super(v) {
            rowbackground = v!!.findViewById(R.id.rowbackground) as LinearLayout
            thumbnail = v!!.findViewById(R.id.list_image) as ImageView
            checkmark = v!!.findViewById(R.id.checkmark) as ImageView
            title = v!!.findViewById(R.id.title) as TextView
            line1 = v!!.findViewById(R.id.line1) as TextView?
            line2 = v!!.findViewById(R.id.line2) as TextView?
            lockedimage = v!!.findViewById(R.id.lockedimage) as ImageView?
            checkmark.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.listview_checked_light, R.drawable.listview_checked_dark))
            // The checkmark starts hidden and is shown only when binding a default entry.
            checkmark.visibility = View.INVISIBLE

            v.tag = this;
        }
    }

    /**
     * Returns null for an out-of-range position rather than throwing.
     */
    fun getItem(position: Int): RemoteFile? {
        try {
            return _entries[position];
        } catch (e: IndexOutOfBoundsException) {
            return null
        }
    }

    fun setEntries(newEntries: ArrayList<RemoteFile>?) {
        // Posting the change and notifyDataSetChanged to the main dispatcher lets callers set
        // entries from any thread. The list is replaced and the view told together on the main thread.
        uiScope.launch {
            if (newEntries != null) {
                _entries = newEntries
            } else {
                _entries = ArrayList<RemoteFile>()
            }

            notifyDataSetChanged()
        }
    }

    /**
     * A null argument does nothing, and the append plus refresh run later on the main dispatcher,
     * like setEntries.
     */
    fun addEntries(newEntries: ArrayList<RemoteFile>?) {
        if (newEntries != null) {
            uiScope.launch {
                _entries.addAll(newEntries)
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View
        // A listType of 0 picks the multi-line row, and any other value picks the single-line row.
        if (_fragment!!.listType() == 0)
            // create a new view
            v =
                LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallerybrowser_row, parent, false)
        else
            // create a new view
            v =
                LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallerybrowser_row_single, parent, false)

        return ViewHolder(v)
    }

    /**
     * Only one view type is reported, so RecyclerView may reuse any row for any position.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var file: RemoteFile? = null
        try {
            file = _entries[position]
        } catch (e: Exception) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Cannot get entry a position " + position)
        }

        if (file != null) {
            // Glide decodes a bitmap resized to 500 by 500 with a center crop, and shows the
            // file's own placeholder until it loads.
            GlideApp.with(PhotoSyncApp.getAppContext())
                .asBitmap()
                .load(file)
                .placeholder(file.getRemoteFilePlaceholderDrawable(PhotoSyncApp.isTablet(), true))
                .override(500)
                .centerCrop()
                .into(holder.thumbnail)

            // The checkmark is set in both branches because recycled holders keep their last
            // state.
            if (file.isDefault) {
                holder.checkmark.visibility = View.VISIBLE
            } else {
                holder.checkmark.visibility = View.INVISIBLE
            }

            holder.title.text = file.getTitleContent()
            holder.line1?.text = file.getLine1Content()
            // A line2 that is null or has zero length collapses the view with GONE, so no empty
            // gap is left in the row.
            if (file.getLine2Content() != null && file.getLine2Content()!!.length > 0) {
                holder.line2?.visibility = View.VISIBLE
                holder.line2?.text = file.getLine2Content()
            } else {
                holder.line2?.visibility = View.GONE
            }

            // Writeable files hide the lock, and any other file shows it with the icon for the
            // current theme.
            if (file.isWriteable()) {
                holder.lockedimage?.visibility = View.GONE
            } else {
                holder.lockedimage?.visibility = View.VISIBLE
                holder.lockedimage?.setImageResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.v_item_lock_light,
                        R.drawable.v_item_lock_dark
                    )
                )
            }
        } else {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "file == null for position " + position)
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return _entries.size;
    }

    /**
     * Counts entries flagged isNew, reading the list as it stands when called.
     */
    fun getNewCount(): Int {
        var count = 0;
        for (f: RemoteFile in _entries) {
            if (f.isNew) {
                count++;
            }
        }
        return count;
    }

    /**
     * Anything that is not counted as an object counts as a folder, so 10 entries with 7
     * non-directories give 3 folders.
     */
    fun getFolderCount(): Int {
        return _entries.size - getObjectCount();
    }

    fun getObjectCount(): Int {
        var count = 0;
        for (f: RemoteFile in _entries) {
            if (!f.isDirectory) {
                count++;
            }
        }
        return count;
    }
}
