/*
 * Backs a RecyclerView of remote files whose entries live in PhotoSyncApp's shared remote-content
 * list, not in the adapter, so creating the adapter clears that list and every read goes through
 * PhotoSyncApp. Except in a root gallery, adapter position 0 is a filter header and each later
 * position maps to content index position - 1; getItem, getItemCount, getItemViewType,
 * setFileSelected and appendEntries all apply that shift. Binding a file row resets its badges,
 * picks borders and placeholders, starts a RemoteThumbnailAsyncTask for images, videos and
 * galleries, and fetches file info on a background thread that may rebind the row. The header
 * holder shows the view mode, filter and sort order from ServiceConfiguration and turns taps into
 * app broadcasts or popup menus. Selection and sync marking are handed on to PhotoSyncApp and
 * AppPreferences.
 */
package com.elsavo.photosync.adapters

import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.menu.CustomMenuItem
import com.elsavo.menu.CustomMenuPopup
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.data.isRemoteViewModeGridMode
import com.elsavo.photosync.fragments.AlbumContentBaseFragment
import com.elsavo.photosync.fragments.RemoteContentGridSettings
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.tasks.RemoteThumbnailAsyncTask
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

/**
 * The adapter keeps no list of its own: _client fetches per-file info while binding, _f tells
 * whether the gallery is at its root directory, and gridSettings decides whether the header row
 * exists and which item layout is used.
 */
class RemoteFileRecyclerViewAdapter(
    private val _c: Context,
    config: ServiceConfiguration,
    protected var _client: AbstractPhotoSyncTransferClient,
    private val _f: AlbumContentBaseFragment,
    private val gridSettings: RemoteContentGridSettings
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read again at every bind, so a changed view mode, filter or sort key shows once the header
     * row is rebound.
     */
    protected var serviceConfiguration: ServiceConfiguration = config
    protected var inflater: LayoutInflater = _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Handed to every RemoteThumbnailAsyncTask started in onBindViewHolder.
     */
    private var loadThumbnails = true
    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    /**
     * Header labels and icons, and the notifyItemChanged posted from the file-info thread, are
     * launched on this main-thread scope.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * A holder leaving the screen may be reattached from cache without a rebind, so its thumbnail
     * load keeps running here; it is cancelled once the holder is recycled for another file.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Only file rows carry a thumbnail task, so the header holder is skipped. Cancelling here
     * stops a load for a file the holder no longer shows before the holder is bound to another
     * file.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ViewHolder) {
            holder.thumbnailTask?.cancel(true)
        }
    }

    init {
        // Clearing the shared list first means a new adapter starts with zero content entries
        // until setEntries or appendEntries fills it.
        PhotoSyncApp.clearRemoteContent()
        // The thumbnail setting is chosen once, from the network type at construction; a later
        // switch between Wi-Fi and cellular does not change it for this adapter.
        loadThumbnails = if (PhotoSyncApp.isWifi()) {
            serviceConfiguration.loadThumbnails
        } else {
            serviceConfiguration.loadThumbnailsCellular
        }
    }

    /**
     * Maps an adapter position to a content entry. Without a header the index is the position
     * itself; with a header, position 6 reads index 5, and position 0 reads index 0. An
     * out-of-range index falls back to the first entry, or to a new empty RemoteFile when the list
     * is empty, instead of throwing for a stale position.
     */
    fun getItem(position: Int): RemoteFile {
        return try {
            if (gridSettings?.isGallery == true && gridSettings?.isRoot == true) {
                PhotoSyncApp.getRemoteContent()[position]
            } else {
                if (position > 0) {
                    PhotoSyncApp.getRemoteContent()[position - 1]
                } else {
                    PhotoSyncApp.getRemoteContent()[0]
                }
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            if (PhotoSyncApp.getRemoteContent().size == 0) {
                RemoteFile()
            } else {
                PhotoSyncApp.getRemoteContent()[0]
            }
        } catch (e: IndexOutOfBoundsException) {
            if (PhotoSyncApp.getRemoteContent().size == 0) {
                RemoteFile()
            } else {
                PhotoSyncApp.getRemoteContent()[0]
            }
        }
    }

    /**
     * Replaces the whole shared list, or empties it on null, then rebinds every row, the header
     * included.
     */
    fun setEntries(entries: ArrayList<RemoteFile>?, moreToCome: Boolean) {
        if (entries != null) {
            PhotoSyncApp.setRemoteContent(entries)
        } else {
            PhotoSyncApp.clearRemoteContent()
        }
        notifyDataSetChanged()
    }

    /**
     * Only the newly added range is announced, one notify per index. For example, growing from 20
     * to 25 entries notifies content indices 20 to 24, shifted by one for the header row when it
     * is shown.
     */
    fun appendEntries(entries: ArrayList<RemoteFile>?, moreToCome: Boolean) {
        // A null list changes nothing and sends no notification.
        if (entries != null) {
            val oldSize = PhotoSyncApp.getRemoteContent().size
            PhotoSyncApp.addRemoteContentEntries(entries)
            val newSize = PhotoSyncApp.getRemoteContent().size
            val offset = if (gridSettings?.isGallery == true && gridSettings?.isRoot == true) 0 else 1
            for (i in oldSize until newSize) {
                notifyItemInserted(i + offset)
            }
        }
    }

    /**
     * Only the shared list changes here; no adapter notification is sent, and a null entry is
     * ignored.
     */
    fun deleteEntry(entry: RemoteFile?) {
        if (entry != null) {
            PhotoSyncApp.removeRemoteContent(entry)
        }
    }

    /**
     * Uses the same position shift as getItem but without its fallback, so a position outside the
     * list throws; with a header shown, position 0 would read index -1.
     */
    fun setFileSelected(position: Int, selected: Boolean) {
        if (gridSettings?.isGallery == true && gridSettings?.isRoot == true) {
            val rf = PhotoSyncApp.getRemoteContent()[position]
            PhotoSyncApp.setRemoteSelected(rf, selected)
        } else {
            val rf = PhotoSyncApp.getRemoteContent()[position - 1]
            PhotoSyncApp.setRemoteSelected(rf, selected)
        }
    }

    /**
     * Directories are skipped, so only files become selected. A NullPointerException raised inside
     * the loop is swallowed and ends the loop early.
     */
    fun selectAll() {
        try {
            PhotoSyncApp.getRemoteContent()?.let { it ->
                for (rf in it) {
                    if (!rf.isDirectory) {
                        PhotoSyncApp.setRemoteSelected(rf, true)
                    }
                }
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * Mirror of selectAll: only files are deselected, so a selection already set on a directory
     * stays as it is.
     */
    fun deselectAll() {
        try {
            PhotoSyncApp.getRemoteContent()?.let { it ->
                for (rf in it) {
                    if (!rf.isDirectory) {
                        PhotoSyncApp.setRemoteSelected(rf, false)
                    }
                }
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * Passes every entry in the shared list, directories included, to AppPreferences.addReceived;
     * selections are left unchanged.
     */
    fun markAllSynced() {
        AppPreferences.addReceived(PhotoSyncApp.getRemoteContent())
    }

    /**
     * Directories and files that are already not new are left alone; only a new file is cleared
     * and saved.
     */
    fun markFileSynced(f: RemoteFile) {
        try {
            if (!f.isDirectory) {
                if (f.isNew) {
                    f.setNewAndSave(false)
                }
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * The selections are handed over before they are cleared; swapping the two calls would pass an
     * empty selection.
     */
    fun markSelectedSynced() {
        AppPreferences.addReceived(PhotoSyncApp.remoteSelections)
        PhotoSyncApp.clearRemoteSelections()
    }

    /**
     * Inverse of markFileSynced: only a file that is not yet new is set new and saved.
     */
    fun markFileUnsynced(f: RemoteFile) {
        try {
            if (!f.isDirectory) {
                if (!f.isNew) {
                    f.setNewAndSave(true)
                }
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * Same order as markSelectedSynced: the selections are passed to removeReceived first and
     * cleared afterwards.
     */
    fun markSelectedUnsynced() {
        AppPreferences.removeReceived(PhotoSyncApp.remoteSelections)
        PhotoSyncApp.clearRemoteSelections()
    }

    fun getSelectedFileCount(): Int {
        return PhotoSyncApp.getRemoteSelectionCount()
    }

    /**
     * Unlike selectAll this covers directories too: each entry's selection is set to its isNew
     * flag, so previously selected files that are not new become deselected.
     */
    fun selectNew() {
        try {
            PhotoSyncApp.getRemoteContent()?.let { it ->
                for (rf in it) {
                    if (rf.isNew) {
                        PhotoSyncApp.setRemoteSelected(rf, true)
                    } else {
                        PhotoSyncApp.setRemoteSelected(rf, false)
                    }
                }
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * In a root gallery there is no header and no loading row, so every position is a list or grid
     * item. Otherwise position 0 is the filter header, a null entry at index position - 1 becomes
     * a loading row, and the rest follow gridIsListLayout; for example position 3 with a null at
     * index 2 gives VIEW_TYPE_LOADING.
     */
    override fun getItemViewType(position: Int): Int {
        if (gridSettings?.isGallery == true && gridSettings?.isRoot == true) {
            if (gridSettings.gridIsListLayout) {
                return VIEW_TYPE_LISTVIEW_ITEM
            } else {
                return VIEW_TYPE_GRIDVIEW_ITEM
            }
        }

        if (position == 0) {
            return VIEW_TYPE_FILTERS
        } else if (PhotoSyncApp.getRemoteContent()[position - 1] == null) {
            return VIEW_TYPE_LOADING
        }
        if (gridSettings?.gridIsListLayout == true) {
            return VIEW_TYPE_LISTVIEW_ITEM
        } else {
            return VIEW_TYPE_GRIDVIEW_ITEM
        }
    }

    /**
     * Grid items pass gridSettings.imageSizeDP so the ViewHolder sizes its image container when
     * created; list and loading rows pass 0, which leaves their layout sizes untouched. An unknown
     * view type falls back to the list layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_GRIDVIEW_ITEM -> {
                // Gallery and album grids inflate different item layouts but share the same
                // ViewHolder class.
                val v = if (gridSettings?.isGallery == true) {
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.remote_gallery_content_gridviewitem, parent, false)
                } else {
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.remote_album_content_gridviewitem, parent, false)
                }
                ViewHolder(v, gridSettings.imageSizeDP)
            }

            VIEW_TYPE_LISTVIEW_ITEM -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.remote_gallery_content_listviewitem, parent, false)
                ViewHolder(v, 0)
            }

            VIEW_TYPE_LOADING -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.remote_gallery_content_progress_item, parent, false)
                ViewHolder(v, 0)
            }

            VIEW_TYPE_FILTERS -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.album_content_filters, parent, false)
                // The header holder gets the configuration so its init and click handlers can read
                // the current mode, filter and sort key.
                FilterSectionViewHolder(v, serviceConfiguration)
            }

            else -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.remote_gallery_content_listviewitem, parent, false)
                ViewHolder(v, 0)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FilterSectionViewHolder) {
            // In grid mode the background depends on the active album's bucket: a bucket type of 4
            // gets the plain filter-area color, any other bucket the grid filter-area color. A
            // missing bucket compares unequal to 4 and so gets the grid color; outside grid mode
            // the plain color is always used.
            if (
                isRemoteViewModeGridMode(serviceConfiguration.remoteViewMode)
            ) {
                val activeBucket: MediaBucket? = VisualMediaStore.getBucketWithId(
                    PhotoSyncApp.getActiveAlbumID()
                )

                if (activeBucket?.bucketType == 4) {
                    holder.filterArea?.setBackgroundResource(
                        PhotoSyncApp.getResourceForTheme(
                            R.color.TBFilterAreaBackgroundColorLight,
                            R.color.TBFilterAreaBackgroundColorDark
                        )
                    )
                } else {
                    holder.filterArea?.setBackgroundResource(
                        PhotoSyncApp.getResourceForTheme(
                            R.color.TBGridFilterAreaBackgroundColorLight,
                            R.color.TBGridFilterAreaBackgroundColorDark
                        )
                    )
                }
            } else {
                holder.filterArea?.setBackgroundResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBFilterAreaBackgroundColorLight,
                        R.color.TBFilterAreaBackgroundColorDark
                    )
                )
            }
            // The holder's init already set these views once; binding sets them again from the
            // current configuration. Any view mode other than grid_view and list_view gets the
            // third icon variant.
            holder.viewSwitchImage?.let {
                val remoteLayout = serviceConfiguration.remoteViewMode
                if (remoteLayout == "grid_view") {
                    uiScope.launch { setGridIcon(it) }
                } else if (remoteLayout == "list_view") {
                    uiScope.launch { setListIcon(it) }
                } else {
                    uiScope.launch { setGridIconCopy(it) }
                }
            }

            // Filter codes 0 to 8 each have their own label; any other code gets the fallback
            // label.
            holder.filterText?.let {
                when (serviceConfiguration.filter) {
                    0 -> uiScope.launch { setFilterAllLabel(it) }
                    1 -> uiScope.launch { setFilterPhotosLabel(it) }
                    2 -> uiScope.launch { setFilterRawLabel(it) }
                    3 -> uiScope.launch { setFilterVideosLabel(it) }
                    4 -> uiScope.launch { setFilterJpgLabel(it) }
                    5 -> uiScope.launch { setFilterPngText(it) }
                    6 -> uiScope.launch { setFilterHeicText(it) }
                    7 -> uiScope.launch { setFilterNewText(it) }
                    8 -> uiScope.launch { bindFilterSyncedLabel(it) }
                    else -> uiScope.launch { setFilterAllLabelAlt(it) }
                }
            }

            // Each sort key has its own label setter, which also receives the holder; an
            // unrecognised key falls back to setDateOrderLabel.
            holder.orderText?.let {
                when (serviceConfiguration.sortFiles) {
                    "date_desc" -> uiScope.launch { showDateOrderSortDown(it, holder) }
                    "date_asc" -> uiScope.launch { showDateOrderSortUp(it, holder) }
                    "name_asc" -> uiScope.launch { showNameOrderSortUp(it, holder) }
                    "name_desc" -> uiScope.launch { showNameOrderSortDown(it, holder) }
                    "size_asc" -> uiScope.launch { showSizeOrderSortUp(it, holder) }
                    "size_desc" -> uiScope.launch { showSizeOrderSortDown(it, holder) }
                    "extension_asc" -> uiScope.launch { showKindOrderSortUp(it, holder) }
                    "extension_desc" -> uiScope.launch { showKindOrderSortDown(it, holder) }
                    else -> uiScope.launch { setDateOrderLabel(it, holder) }
                }
            }
        } else {
            // Every position other than the header reaches this branch, so getItem only ever sees
            // positions of file or loading rows.
            val rf = getItem(position)
            if (rf == null) {
                Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "file == null for position " + position)
            }
            rf?.let {
                // In a gallery the grid look is dropped at the root directory even in grid mode;
                // elsewhere it follows the view mode alone. grid then drives the image container
                // size, the placeholder variant and the thumbnail task.
                val grid = if (gridSettings?.isGallery == true) {
                    isRemoteViewModeGridMode(serviceConfiguration.remoteViewMode) && !_f.isRootDirectory()
                } else {
                    isRemoteViewModeGridMode(serviceConfiguration.remoteViewMode)
                }

                // The file info is retrieved off the UI thread, and the views are bound with
                // whatever info rf already has. Once the listener has counted the latch down, the
                // row is bound again if the info changed what its first line shows. An interrupt
                // is swallowed and ends the wait.
                val latch = CountDownLatch(1)
                val line1Shown = rf.getLine1Content()
                Thread {
                    _client.retrieveRemoteFileInfo(rf, CountDownRemoteFileInfoListener(latch))
                    try {
                        latch.await()
                    } catch (e: InterruptedException) {
                    }
                    if (rf.getLine1Content() != line1Shown) uiScope.launch { holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { notifyItemChanged(it) } }
                }.start()

                // Every non-header holder built by onCreateViewHolder is a ViewHolder, so this
                // cast holds.
                val fileHolder = holder as ViewHolder
                // Grid rows are set to a square of imageSizeDP at each bind; list rows keep the
                // size they already have.
                fileHolder.imageContainer?.let { imageContainer ->
                    if (grid) {
                        imageContainer.layoutParams?.let { params ->
                            params.width = PhotoSyncApp.px(gridSettings.imageSizeDP)
                            params.height = PhotoSyncApp.px(gridSettings.imageSizeDP)
                        }
                    }
                }
                fileHolder.itemContainer?.let { itemContainer ->
                    if (rf.isDirectory) {
                        val attrs = intArrayOf(android.R.attr.selectableItemBackground)
                        val typedArray: TypedArray = _c.obtainStyledAttributes(attrs)
                        val drawable: Drawable? = typedArray.getDrawable(0)
                        typedArray.recycle()
                        itemContainer.background = drawable
                    } else {
                        itemContainer.setBackgroundResource(R.color.transparent)
                    }
                }
                // Holders are reused across files, so every badge is hidden first and only those
                // this file needs are shown below; without this reset a recycled row would keep
                // the previous file's badges and border.
                fileHolder.symbolBackground?.visibility = View.INVISIBLE
                fileHolder.symbolVideo?.visibility = View.INVISIBLE
                fileHolder.symbolRAWJPG?.visibility = View.INVISIBLE
                fileHolder.symbolRAW?.visibility = View.INVISIBLE
                fileHolder.thumbnail?.setBackgroundResource(R.color.transparent)

                // Files get a border showing whether they are new; directories get an album border
                // in a gallery and none elsewhere.
                if (!rf.isDirectory) {
                    if (RemoteFile.isNew(rf)) {
                        fileHolder.thumbnail?.setBackgroundResource(
                            PhotoSyncApp.getResourceForTheme(
                                R.drawable.media_border_new_light,
                                R.drawable.media_border_new_dark
                            )
                        )
                    } else {
                        fileHolder.thumbnail?.setBackgroundResource(
                            PhotoSyncApp.getResourceForTheme(
                                R.drawable.media_border_sent_light,
                                R.drawable.media_border_sent_dark
                            )
                        )
                    }
                } else if (gridSettings.isGallery) {
                    fileHolder.thumbnail?.setBackgroundResource(
                        PhotoSyncApp.getResourceForTheme(
                            R.drawable.albumlist_icon_border_light,
                            R.drawable.albumlist_icon_border_dark
                        )
                    )
                } else {
                    fileHolder.thumbnail?.setBackgroundResource(R.color.transparent)
                }

                // The selection overlay follows rf.isSelected() at each bind, so selection changes
                // show only after the row is rebound.
                if (rf.isSelected()) {
                    fileHolder.selection?.visibility = View.VISIBLE
                } else {
                    fileHolder.selection?.visibility = View.INVISIBLE
                }

                // The encryption badge uses GONE rather than INVISIBLE when off, so it takes no
                // space in the overlay.
                if (rf.hasEncryptedName && !rf.isDirectory) {
                    fileHolder.symbolBackground?.visibility = View.VISIBLE
                    fileHolder.symbolEncryption?.visibility = View.VISIBLE
                } else {
                    fileHolder.symbolEncryption?.visibility = View.GONE
                }

                // A video badge takes precedence over RAW. For RAW files either the combined RAW
                // and JPG badge or the plain RAW badge is shown, tinted at each bind for the
                // current theme.
                if (rf.isVideo()) {
                    fileHolder.symbolBackground?.visibility = View.VISIBLE
                    fileHolder.symbolVideo?.visibility = View.VISIBLE
                } else if (rf.isRAW()) {
                    fileHolder.symbolBackground?.visibility = View.VISIBLE
                    if (rf.isRAWJPG) {
                        fileHolder.symbolRAWJPG?.visibility = View.VISIBLE
                        fileHolder.symbolRAWJPG?.let { symbol ->
                            DrawableCompat.setTint(
                                symbol.drawable,
                                ContextCompat.getColor(
                                    PhotoSyncApp.getAppContext(),
                                    PhotoSyncApp.getResourceForTheme(
                                        R.color.TBThumbnailOverlayContentColorLight,
                                        R.color.TBThumbnailOverlayContentColorDark
                                    )
                                )
                            )
                        }
                    } else {
                        fileHolder.symbolRAW?.visibility = View.VISIBLE
                        fileHolder.symbolRAW?.let { symbol ->
                            DrawableCompat.setTint(
                                symbol.drawable,
                                ContextCompat.getColor(
                                    PhotoSyncApp.getAppContext(),
                                    PhotoSyncApp.getResourceForTheme(
                                        R.color.TBThumbnailOverlayContentColorLight,
                                        R.color.TBThumbnailOverlayContentColorDark
                                    )
                                )
                            )
                        }
                    }
                }

                // Files that are not images, videos or galleries only get a tinted placeholder; no
                // thumbnail load is started for them.
                if (!rf.isImage() && !rf.isVideo() && !rf.isGallery()) {
                    fileHolder.thumbnail?.let { thumbnail ->
                        thumbnail.setImageResource(rf.getRemoteFilePlaceholderDrawable(PhotoSyncApp.isTablet(), !grid))
                        DrawableCompat.setTint(
                            thumbnail.drawable,
                            ContextCompat.getColor(
                                PhotoSyncApp.getAppContext(),
                                PhotoSyncApp.getResourceForTheme(
                                    R.color.TBFolderTintColorLight,
                                    R.color.TBFolderTintColorDark
                                )
                            )
                        )
                    }
                } else {
                    // The placeholder shows until the thumbnail task replaces it.
                    fileHolder.thumbnail?.let { thumbnail ->
                        if (rf.isGallery()) {
                            thumbnail.setImageResource(rf.getRemoteFilePlaceholderDrawable(PhotoSyncApp.isTablet(), !grid))
                        } else {
                            thumbnail.setImageResource(rf.getRemoteFilePlaceholderDrawable(PhotoSyncApp.isTablet(), !grid))
                        }
                        // The holder's earlier task is cancelled before the new one is stored, so
                        // the holder keeps only the newest load; requiresSerialExecution chooses
                        // executeOnExecutor over execute.
                        if (rf.requiresSerialExecution) {
                            fileHolder.thumbnailTask?.cancel(true)
                            fileHolder.thumbnailTask = RemoteThumbnailAsyncTask(
                                thumbnail, grid, loadThumbnails,
                                "thumbnailtask " + position + " (" + rf.filename + ")"
                            )
                            fileHolder.thumbnailTask?.executeOnExecutor(rf)
                        } else {
                            fileHolder.thumbnailTask?.cancel(true)
                            fileHolder.thumbnailTask = RemoteThumbnailAsyncTask(
                                thumbnail, grid, loadThumbnails,
                                "thumbnailtask " + position + " (" + rf.filename + ")"
                            )
                            fileHolder.thumbnailTask?.execute(rf)
                        }
                    }
                }

                // A non-null attributed title replaces the title and both detail lines entirely;
                // otherwise the attributed view is hidden and the three plain views are filled.
                val attributedTitleContent: Spannable? = rf.getAttributedTitleContent()
                if (attributedTitleContent != null) {
                    fileHolder.title?.visibility = View.GONE
                    fileHolder.line1?.visibility = View.GONE
                    fileHolder.line2?.visibility = View.GONE
                    fileHolder.attributedTitle?.visibility = View.VISIBLE
                    fileHolder.attributedTitle?.text = attributedTitleContent
                } else {
                    fileHolder.attributedTitle?.visibility = View.GONE
                    fileHolder.title?.let { title ->
                        if (getItemViewType(position) == VIEW_TYPE_GRIDVIEW_ITEM && !rf.isDirectory
                            && !PhotoSyncApp.isTablet()
                        ) {
                            title.visibility = View.GONE
                        } else {
                            title.visibility = View.VISIBLE
                            title.text = rf.decryptedFilename
                        }
                    }
                    // Null and empty content both hide a line, so an absent detail takes no space.
                    fileHolder.line1?.let { line1 ->
                        val line1Content = rf.getLine1Content()
                        if (line1Content != null) {
                            if (line1Content.length > 0) {
                                line1.text = rf.getLine1Content()
                                line1.visibility = View.VISIBLE
                            } else {
                                line1.visibility = View.GONE
                            }
                        } else {
                            line1.visibility = View.GONE
                        }
                        // line2 is handled inside the line1 block, so in a layout without a line1
                        // view it keeps whatever state it had.
                        fileHolder.line2?.let { line2 ->
                            val line2Content = rf.getLine2Content()
                            if (line2Content != null) {
                                if (line2Content.length > 0) {
                                    line2.visibility = View.VISIBLE
                                    line2.text = rf.getLine2Content()
                                } else {
                                    line2.visibility = View.GONE
                                }
                            } else {
                                line2.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One extra position for the header row unless in a root gallery; for example 20 entries give
     * 21 items.
     */
    override fun getItemCount(): Int {
        if (gridSettings?.isGallery == true && gridSettings?.isRoot == true) {
            return PhotoSyncApp.getRemoteContent().size
        }
        return PhotoSyncApp.getRemoteContent().size + 1
    }

    /**
     * Counts every entry with isNew set, directories included.
     */
    fun getNewCount(): Int {
        var c = 0
        for (rf in PhotoSyncApp.getRemoteContent()) {
            if (rf.isNew) {
                c++
            }
        }
        return c
    }

    /**
     * Everything that is not a file counts as a folder: 10 entries of which 7 are files give 3.
     */
    fun getFolderCount(): Int {
        return PhotoSyncApp.getRemoteContent().size - getObjectCount()
    }

    fun getObjectCount(): Int {
        var c = 0
        for (rf in PhotoSyncApp.getRemoteContent()) {
            if (!rf.isDirectory) {
                c++
            }
        }
        return c
    }

    val firstSelectedItem: RemoteFile?
        get() = null

    override fun getItemId(position: Int): Long {
        return (position + 500000).toLong()
    }

    /**
     * Holder for the header row. It looks up its views and sets its icon and labels once at
     * creation, and its click handlers read serviceConfiguration at the moment of the tap.
     */
    class FilterSectionViewHolder(v: View, serviceConfiguration: ServiceConfiguration) : RecyclerView.ViewHolder(v) {
        private val networkScope = CoroutineScope(Dispatchers.IO)
        private val defaultScope = CoroutineScope(Dispatchers.Default)
        private val uiScope = CoroutineScope(Dispatchers.Main)

        /**
         * A var read through this by the click handlers and popups, so replacing it changes what
         * the next tap sends.
         */
        var serviceConfiguration: ServiceConfiguration = serviceConfiguration

        var filterArea: LinearLayoutCompat? = null
        var viewSwitchContainer: LinearLayoutCompat? = null
        var viewSwitchImage: ImageView? = null

        var filterContainer: LinearLayoutCompat? = null
        var filterText: TextView? = null

        var orderContainer: LinearLayoutCompat? = null
        var orderText: TextView? = null
        var orderSortUp: ImageView? = null
        var orderSortDown: ImageView? = null

        init {
            // Each lookup is cast to a non-null type, so inflating a layout that lacks one of
            // these ids throws here.
            filterArea = v.findViewById<View>(R.id.filter_area) as LinearLayoutCompat

            viewSwitchContainer = v.findViewById<View>(R.id.view_switch_container) as LinearLayoutCompat
            viewSwitchImage = v.findViewById<View>(R.id.view_switch_image) as ImageView
            // The icon tint is a state list built from the light and dark filter element colors;
            // the icon itself matches the view mode, and any mode other than grid_view or
            // list_view gets the third variant.
            viewSwitchImage?.let {
                viewSwitchImage?.imageTintList = PhotoSyncApp.buttonImageColorStateList(
                    R.color.TBFilterElementColorLight,
                    R.color.TBFilterElementColorDark
                )
                val remoteLayout = serviceConfiguration.remoteViewMode
                if (remoteLayout == "grid_view") {
                    uiScope.launch { setFilterIconGridView(it) }
                } else if (remoteLayout == "list_view") {
                    uiScope.launch { setFilterIconListView(it) }
                } else {
                    uiScope.launch { setFilterIconGridViewAlt(it) }
                }
            }
            // A tap broadcasts the opposite layout: grid_view asks for list_view, list_view for
            // grid_view, and any other mode for list_view. The holder's configuration is not
            // changed here.
            viewSwitchContainer?.setOnClickListener { view: View? ->
                val remoteLayout = this.serviceConfiguration.remoteViewMode
                val remoteViewLayoutSelect = Intent("com.elsavo.photosync.setremoteviewlayout-broadcast")
                if (remoteLayout == "grid_view") {
                    remoteViewLayoutSelect.putExtra("remote_view_layout", "list_view")
                } else if (remoteLayout == "list_view") {
                    remoteViewLayoutSelect.putExtra("remote_view_layout", "grid_view")
                } else {
                    remoteViewLayoutSelect.putExtra("remote_view_layout", "list_view")
                }
                PhotoSyncApp.getAppContext().sendBroadcast(remoteViewLayoutSelect)
            }
            filterContainer = v.findViewById<View>(R.id.filter_container) as LinearLayoutCompat

            filterText = v.findViewById<View>(R.id.filter_text) as TextView
            // Filter codes 0 to 8 each set their own label; any other code gets the fallback
            // label.
            filterText?.let {
                when (this.serviceConfiguration.filter) {
                    0 -> uiScope.launch { it.setAllFilterText() }
                    1 -> uiScope.launch { it.setPhotosFilterText() }
                    2 -> uiScope.launch { it.setRawFilterText() }
                    3 -> uiScope.launch { it.setVideosFilterText() }
                    4 -> uiScope.launch { it.setJpgFilterText() }
                    5 -> uiScope.launch { it.setFilterPngText() }
                    6 -> uiScope.launch { it.setFilterHeicText() }
                    7 -> uiScope.launch { it.setFilterNewText() }
                    8 -> uiScope.launch { it.setFilterSyncedText() }
                    else -> uiScope.launch { it.setAllFilterTextCopy() }
                }
            }
            // A tap on the filter area opens the filter menu anchored to it.
            filterContainer?.setOnClickListener { viewContainer: View -> this.showFilterPopup(viewContainer) }

            orderContainer = v.findViewById<View>(R.id.order_container) as LinearLayoutCompat
            orderText = v.findViewById<View>(R.id.order_text) as TextView
            orderSortUp = v.findViewById<View>(R.id.order_up_arrow) as ImageView
            orderSortUp?.imageTintList = PhotoSyncApp.buttonImageColorStateList(
                R.color.TBFilterElementColorLight,
                R.color.TBFilterElementColorDark
            )
            orderSortDown = v.findViewById<View>(R.id.order_down_arrow) as ImageView
            orderSortDown?.imageTintList = PhotoSyncApp.buttonImageColorStateList(
                R.color.TBFilterElementColorLight,
                R.color.TBFilterElementColorDark
            )
            // Each sort key sets its own label, with the holder passed along; an unknown key falls
            // back to bindDateOrderUpArrow.
            orderText?.let {
                when (this.serviceConfiguration.sortFiles) {
                    "date_desc" -> uiScope.launch { setDateOrderSortDown(it, this@FilterSectionViewHolder) }
                    "date_asc" -> uiScope.launch { setDateOrderSortUp(it, this@FilterSectionViewHolder) }
                    "name_asc" -> uiScope.launch { setNameOrderSortUp(it, this@FilterSectionViewHolder) }
                    "name_desc" -> uiScope.launch { setNameOrderSortDown(it, this@FilterSectionViewHolder) }
                    "size_asc" -> uiScope.launch { setSizeOrderSortUp(it, this@FilterSectionViewHolder) }
                    "size_desc" -> uiScope.launch { bindSizeOrderDownArrow(it, this@FilterSectionViewHolder) }
                    "extension_asc" -> uiScope.launch { bindKindOrderUpArrow(it, this@FilterSectionViewHolder) }
                    "extension_desc" -> uiScope.launch { bindKindOrderDownArrow(it, this@FilterSectionViewHolder) }
                    else -> uiScope.launch { bindDateOrderUpArrow(it, this@FilterSectionViewHolder) }
                }
            }
            // A tap on the order area opens the sort menu anchored to it.
            orderContainer?.setOnClickListener { orderContainer: View -> this.showOrderPopup(orderContainer) }
        }

        /**
         * Builds a four-item sort menu. Each sort key is checked when it is active in either
         * direction, and its arrow shows that direction. Picking a key broadcasts the new order;
         * serviceConfiguration itself is not changed here.
         */
        fun showOrderPopup(orderContainer: View) {
            val context = orderContainer.context
            val customMenuPopup = CustomMenuPopup.Builder(context, orderContainer)
                .triggerOnAnchorClick(false)

            // Item ids are matched again in the click callback below, so each must stay the same
            // in both places.
            val mi0 = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.date_order_short))
            mi0.setId(15100)
            mi0.setLayoutResource(
                R.layout.custom_menu_item_check_order_light,
                R.layout.custom_menu_item_check_order_dark
            )
            setMenuItemChecked(
                mi0,
                serviceConfiguration.sortFiles == "date_asc" || serviceConfiguration.sortFiles == "date_desc"
            )
            setMenuItemOrder(
                mi0,
                if (serviceConfiguration.sortFiles == "date_asc") SortOrder.Ascending
                else if (serviceConfiguration.sortFiles == "date_desc") SortOrder.Descending
                else SortOrder.None
            )

            val mi1 = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.name_order_short))
            mi1.setId(15101)
            mi1.setLayoutResource(
                R.layout.custom_menu_item_check_order_light,
                R.layout.custom_menu_item_check_order_dark
            )
            setMenuItemChecked(
                mi1,
                serviceConfiguration.sortFiles == "name_asc" || serviceConfiguration.sortFiles == "name_desc"
            )
            setMenuItemOrder(
                mi1,
                if (serviceConfiguration.sortFiles == "name_asc") SortOrder.Ascending
                else if (serviceConfiguration.sortFiles == "name_desc") SortOrder.Descending
                else SortOrder.None
            )

            val mi2 = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.size_order_short))
            mi2.setId(15103)
            mi2.setLayoutResource(
                R.layout.custom_menu_item_check_order_light,
                R.layout.custom_menu_item_check_order_dark
            )
            setMenuItemChecked(
                mi2,
                serviceConfiguration.sortFiles == "size_asc" || serviceConfiguration.sortFiles == "size_desc"
            )
            setMenuItemOrder(
                mi2,
                if (serviceConfiguration.sortFiles == "size_asc") SortOrder.Ascending
                else if (serviceConfiguration.sortFiles == "size_desc") SortOrder.Descending
                else SortOrder.None
            )

            val mi3 = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.kind_order_short))
            mi3.setId(15104)
            mi3.setLayoutResource(
                R.layout.custom_menu_item_check_order_light,
                R.layout.custom_menu_item_check_order_dark
            )
            setMenuItemChecked(
                mi3,
                serviceConfiguration.sortFiles == "extension_asc" || serviceConfiguration.sortFiles == "extension_desc"
            )
            setMenuItemOrder(
                mi3,
                if (serviceConfiguration.sortFiles == "extension_asc") SortOrder.Ascending
                else if (serviceConfiguration.sortFiles == "extension_desc") SortOrder.Descending
                else SortOrder.None
            )

            // Items are shown in the order added, with a separator between each pair.
            customMenuPopup.addMenuItem(mi0)
            customMenuPopup.addGroupSeparator()
            customMenuPopup.addMenuItem(mi1)
            customMenuPopup.addGroupSeparator()
            customMenuPopup.addMenuItem(mi2)
            customMenuPopup.addGroupSeparator()
            customMenuPopup.addMenuItem(mi3)
            // Picking the key that is active ascending asks for descending; any other state,
            // including the same key descending, asks for ascending. For example name_asc gives
            // name_desc, while name_desc or date_desc gives name_asc. An unmatched id asks for
            // date_desc.
            customMenuPopup.setOnClick(object : CustomClickCallbackInterface {
                override fun call(view: View, id: Int) {
                    when (id) {
                        15100 -> {
                            val remoteViewOrderSelect = Intent("com.elsavo.photosync.setremotevieworder-broadcast")
                            if (serviceConfiguration.sortFiles == "date_asc") {
                                remoteViewOrderSelect.putExtra("remote_view_order", "date_desc")
                            } else {
                                remoteViewOrderSelect.putExtra("remote_view_order", "date_asc")
                            }
                            PhotoSyncApp.getAppContext().sendBroadcast(remoteViewOrderSelect)
                        }
                        15101 -> {
                            val remoteViewOrderSelect = Intent("com.elsavo.photosync.setremotevieworder-broadcast")
                            if (serviceConfiguration.sortFiles == "name_asc") {
                                remoteViewOrderSelect.putExtra("remote_view_order", "name_desc")
                            } else {
                                remoteViewOrderSelect.putExtra("remote_view_order", "name_asc")
                            }
                            PhotoSyncApp.getAppContext().sendBroadcast(remoteViewOrderSelect)
                        }
                        15103 -> {
                            val remoteViewOrderSelect = Intent("com.elsavo.photosync.setremotevieworder-broadcast")
                            if (serviceConfiguration.sortFiles == "size_asc") {
                                remoteViewOrderSelect.putExtra("remote_view_order", "size_desc")
                            } else {
                                remoteViewOrderSelect.putExtra("remote_view_order", "size_asc")
                            }
                            PhotoSyncApp.getAppContext().sendBroadcast(remoteViewOrderSelect)
                        }
                        15104 -> {
                            val remoteViewOrderSelect = Intent("com.elsavo.photosync.setremotevieworder-broadcast")
                            if (serviceConfiguration.sortFiles == "extension_asc") {
                                remoteViewOrderSelect.putExtra("remote_view_order", "extension_desc")
                            } else {
                                remoteViewOrderSelect.putExtra("remote_view_order", "extension_asc")
                            }
                            PhotoSyncApp.getAppContext().sendBroadcast(remoteViewOrderSelect)
                        }
                        else -> {
                            val remoteViewOrderSelect = Intent("com.elsavo.photosync.setremotevieworder-broadcast")
                            remoteViewOrderSelect.putExtra("remote_view_order", "date_desc")
                            PhotoSyncApp.getAppContext().sendBroadcast(remoteViewOrderSelect)
                        }
                    }
                }
            })
            customMenuPopup.build().show()
        }

        /**
         * Unchecked items get an invisible check icon rather than none, and only checked items get
         * a tint.
         */
        fun setMenuItemChecked(item: CustomMenuItem, isChecked: Boolean) {
            if (isChecked) {
                item.setIconResource(R.drawable.menu_icon_checked)
                item.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
            } else {
                item.setIconResource(R.drawable.menu_icon_checked_invisible)
            }
        }

        /**
         * SortOrder.None still sets an arrow drawable but tints it transparent, so no arrow shows
         * for an inactive key; Ascending and Descending get the themed tint.
         */
        fun setMenuItemOrder(item: CustomMenuItem, order: SortOrder) {
            when (order) {
                SortOrder.None -> {
                    item.setAdditionalIconResource(R.drawable.sort_order_descending)
                    item.setAdditionalIconTint(PhotoSyncApp.getResourceForTheme(android.R.color.transparent, android.R.color.transparent))
                }
                SortOrder.Ascending -> {
                    item.setAdditionalIconResource(R.drawable.sort_order_ascending)
                    item.setAdditionalIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
                }
                SortOrder.Descending -> {
                    item.setAdditionalIconResource(R.drawable.sort_order_descending)
                    item.setAdditionalIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
                }
                else -> {
                    item.setAdditionalIconResource(R.drawable.sort_order_descending)
                    item.setAdditionalIconTint(PhotoSyncApp.getResourceForTheme(android.R.color.transparent, android.R.color.transparent))
                }
            }
        }

        /**
         * Builds a nine-item filter menu with a check on the item whose filter code equals
         * serviceConfiguration.filter; item clicks go to a new FilterPopupCallback.
         */
        fun showFilterPopup(viewContainer: View) {
            val context = viewContainer.context
            val customMenuPopup = CustomMenuPopup.Builder(context, viewContainer)
                .triggerOnAnchorClick(false)

            val miAll = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_all))
            miAll.setId(15000)
            setMenuItemChecked(miAll, serviceConfiguration.filter == 0)

            val miPhotos = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_photos))
            miPhotos.setId(15001)
            setMenuItemChecked(miPhotos, serviceConfiguration.filter == 1)

            val miRaw = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_raw))
            miRaw.setId(15002)
            setMenuItemChecked(miRaw, serviceConfiguration.filter == 2)

            val miVideos = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_videos))
            miVideos.setId(15003)
            setMenuItemChecked(miVideos, serviceConfiguration.filter == 3)

            val miJpg = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_jpg))
            miJpg.setId(15004)
            setMenuItemChecked(miJpg, serviceConfiguration.filter == 4)

            val miPng = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_png))
            miPng.setId(15005)
            setMenuItemChecked(miPng, serviceConfiguration.filter == 5)

            val miHeic = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_heic))
            miHeic.setId(15006)
            setMenuItemChecked(miHeic, serviceConfiguration.filter == 6)

            val miNew = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_new))
            miNew.setId(15007)
            setMenuItemChecked(miNew, serviceConfiguration.filter == 7)

            val miSynced = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_synced))
            miSynced.setId(15008)
            setMenuItemChecked(miSynced, serviceConfiguration.filter == 8)

            // Items appear in the order added here, which puts Videos before RAW even though RAW
            // has the lower id and filter code.
            customMenuPopup.addMenuItem(miAll)
            customMenuPopup.addGroupSeparator()
            customMenuPopup.addMenuItem(miPhotos)
            customMenuPopup.addGroupSeparator()
            customMenuPopup.addMenuItem(miVideos)
            customMenuPopup.addGroupSeparator()
            customMenuPopup.addMenuItem(miRaw)
            customMenuPopup.addGroupSeparator()
            customMenuPopup.addMenuItem(miJpg)
            customMenuPopup.addGroupSeparator()
            customMenuPopup.addMenuItem(miPng)
            customMenuPopup.addGroupSeparator()
            customMenuPopup.addMenuItem(miHeic)
            customMenuPopup.addGroupSeparator()
            customMenuPopup.addMenuItem(miNew)
            customMenuPopup.addGroupSeparator()
            customMenuPopup.addMenuItem(miSynced)
            customMenuPopup.setOnClick(FilterPopupCallback())
            customMenuPopup.build().show()
        }
    }

    /**
     * Row holder shared by the grid, list and loading layouts. Every view field is nullable
     * because each layout holds only some of these ids, so binding code reaches them through
     * null-safe calls.
     */
    class ViewHolder(v: View, imageSize: Int) : RecyclerView.ViewHolder(v) {
        /**
         * The load now writing into thumbnail; it is replaced at each bind and cancelled when the
         * holder is recycled.
         */
        var thumbnailTask: RemoteThumbnailAsyncTask? = null

        var thumbnail: AppCompatImageView? = null
        var selection: AppCompatImageView? = null
        var symbolBackground: View? = null
        var symbolVideo: AppCompatImageView? = null
        var symbolEncryption: AppCompatTextView? = null
        var symbolRAW: AppCompatImageView? = null
        var symbolRAWJPG: AppCompatImageView? = null

        var itemContainer: LinearLayout? = null
        var attributedTitle: TextView? = null
        var title: TextView? = null
        var line1: TextView? = null
        var line2: TextView? = null

        var imageContainer: ConstraintLayout? = null

        init {
            thumbnail = v.findViewById(R.id.img)

            selection = v.findViewById(R.id.selection)

            // Badges start hidden and are shown per file in onBindViewHolder.
            symbolBackground = v.findViewById(R.id.symbol_background)
            symbolBackground?.visibility = View.INVISIBLE

            symbolVideo = v.findViewById(R.id.symbol_video)
            symbolVideo?.let {
                DrawableCompat.setTint(
                    it.drawable,
                    ContextCompat.getColor(
                        PhotoSyncApp.getAppContext(),
                        PhotoSyncApp.getResourceForTheme(
                            R.color.TBThumbnailOverlayContentColorLight,
                            R.color.TBThumbnailOverlayContentColorDark
                        )
                    )
                )
                symbolVideo?.visibility = View.INVISIBLE
            }

            symbolEncryption = v.findViewById(R.id.symbol_encryption)
            symbolEncryption?.visibility = View.GONE

            symbolRAW = v.findViewById(R.id.symbol_raw)
            symbolRAW?.visibility = View.INVISIBLE

            symbolRAWJPG = v.findViewById(R.id.symbol_raw_jpg)
            symbolRAWJPG?.visibility = View.INVISIBLE

            itemContainer = v.findViewById(R.id.listview_item_container)
            attributedTitle = v.findViewById(R.id.attributedTitle)
            title = v.findViewById(R.id.title)
            line1 = v.findViewById(R.id.line1)
            line2 = v.findViewById(R.id.line2)

            if (title == null) {
                // layouts without a title view show the name in the filename view
                title = v.findViewById(R.id.filename)
            }

            imageContainer = v.findViewById(R.id.gridview_imagecontainer)
            // A positive imageSize makes the image container a square of that many dp converted to
            // pixels, so 120 gives 120 dp on each side; 0 leaves the layout's own size.
            if (imageSize > 0) {
                if (!PhotoSyncApp.isTablet()) {
                    imageContainer?.layoutParams?.let { params ->
                        params.width = PhotoSyncApp.px(imageSize)
                        params.height = PhotoSyncApp.px(imageSize)
                    }
                } else {
                    imageContainer?.layoutParams?.let { params ->
                        params.width = PhotoSyncApp.px(imageSize)
                        params.height = PhotoSyncApp.px(imageSize)
                    }
                }
            }

            // The holder is stored as the view's tag, so code holding only the view can get back
            // to it.
            v.tag = this
        }
    }

    companion object {
        private const val TAG = "RemoteFileRecyclerViewAdapter"
        /**
         * View types returned by getItemViewType and switched on in onCreateViewHolder; each value
         * must stay distinct from the others.
         */
        const val VIEW_TYPE_GRIDVIEW_ITEM = 0
        const val VIEW_TYPE_LISTVIEW_ITEM = 1
        const val VIEW_TYPE_LOADING = 2
        const val VIEW_TYPE_FILTERS = 3
    }
}
