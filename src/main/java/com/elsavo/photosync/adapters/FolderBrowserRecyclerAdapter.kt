/*
 * Backs a RecyclerView that lists remote folder entries. It holds a private list of RemoteFile
 * that callers replace or extend, and binds each row's placeholder icon, tint and decrypted
 * filename. Both list-changing methods post notifyDataSetChanged through a Main-dispatcher scope,
 * so the refresh runs on the UI thread whichever thread the caller is on. The count helpers scan
 * the same list to report new entries, non-directory objects and, as the remainder, folders.
 */
package com.elsavo.photosync.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.apache.log4j.Logger

class FolderBrowserRecyclerAdapter(private val _c: Context): RecyclerView.Adapter<FolderBrowserRecyclerAdapter.ViewHolder>() {

    companion object {
        private val TAG = "RemoteFileRecyclerViewAdapter"
    }

    /**
     * setEntries always swaps in a fresh ArrayList copy, so later changes to the caller's list do
     * not reach the rows, while addEntries appends to this list in place.
     */
    private var _entries : MutableList<RemoteFile> = ArrayList()

    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    /**
     * Main-dispatcher scope that posts notifyDataSetChanged after each list change.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Looks up the icon and title views once per inflated row. Both stay nullable because
     * findViewById returns null when the layout lacks that id, and binding uses ?. to skip a
     * missing view.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var folderImage : ImageView?
        var title: TextView?

        init {
            folderImage = v.findViewById(R.id.folderimage)
            title = v.findViewById(R.id.title)
        }
    }

    /**
     * Reads the list directly, so a position outside 0 until getItemCount() throws
     * IndexOutOfBoundsException.
     */
    fun getItem(position: Int): RemoteFile {
        return _entries[position]
    }

    /**
     * A null list clears the adapter, so setEntries(null) leaves getItemCount() at 0 and still
     * triggers a refresh.
     */
    fun setEntries(newEntries: List<RemoteFile>?) {
        if (newEntries != null) {
            _entries = ArrayList(newEntries)
        } else {
            _entries = ArrayList()
        }

        uiScope.launch {
            notifyDataSetChanged()
        }
    }

    /**
     * A null argument changes nothing and posts no refresh. Entries already present are not
     * filtered, so adding the same file twice shows two rows.
     */
    fun addEntries(newEntries: List<RemoteFile>?) {
        if (newEntries != null) {
            _entries.addAll(newEntries)

            uiScope.launch {
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderBrowserRecyclerAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.folderbrowser_row, parent, false)

        return ViewHolder(v)
    }

    /**
     * The index read is guarded, so an out-of-range position is logged rather than thrown. The
     * recycled row then keeps whatever it last showed.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var file : RemoteFile? = null
        try {
            file = _entries[position]
        } catch (e: java.lang.Exception) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Cannot get entry a position " + position)
        }

        if (file != null) {
            holder.folderImage?.setImageResource(file.getSettingsFolderPlaceholderDrawable())
            // Tints the placeholder drawable just set, using the color that
            // PhotoSyncApp.getResourceForTheme picks from the light and dark folder tint
            // resources.
            holder.folderImage?.let { DrawableCompat.setTint(
                it.drawable,
                ContextCompat.getColor(
                    PhotoSyncApp.appContext,
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBFolderTintColorLight,
                        R.color.TBFolderTintColorDark
                    )
                )
            )
            }
            holder.title?.text = file.decryptedFilename

        } else {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "file == null for position " + position)
        }
    }

    /**
     * Every row uses the single folderbrowser_row layout, so one view type is enough.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return _entries.size
    }

    /**
     * Linear scan counting entries whose isNew flag is set.
     */
    fun getNewCount(): Int {
        var newCount = 0
        for (file in _entries) {
            if (file.isNew) {
                newCount++
            }
        }
        return newCount
    }

    /**
     * Every entry that is not an object is counted as a folder. For example, 10 entries with 3
     * non-directories give 7 folders.
     */
    fun getFolderCount(): Int {
        return _entries.size - getObjectCount()
    }

    fun getObjectCount(): Int {
        var objectCount = 0
        for (file in _entries) {
            if (!file.isDirectory) {
                objectCount++
            }
        }
        return objectCount
    }
}
