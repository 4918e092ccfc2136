/*
 * Feeds a RecyclerView that shows an album's media as a square grid, an aspect-ratio grid or a
 * list, with date-based moments headers and a filter and sort bar mixed into the same entry list.
 * MomentsSection and FilterSection entries sit in the same list as plain MediaFile objects.
 * getItemViewType tells them apart by type and reads PhotoSyncPrefs to pick the item layout, and
 * onCreateViewHolder inflates that layout into either a ViewHolder or a FilterSectionViewHolder.
 * onBindViewHolder fills each holder from its entry and from the global prefs. File selection is
 * stored in the shared Selections object, while the per-header select state lives in
 * selectToggles. The filter bar's view switch sends a broadcast, its menus pass clicks to popup
 * callbacks, and removing a file updates both this list and VisualMediaStore.
 */
package com.elsavo.photosync.adapters

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.formattedFileSize
import com.elsavo.menu.CustomMenuItem
import com.elsavo.menu.CustomMenuPopup
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.fragments.AlbumContentGridSettings
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.FilterSection
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.MomentsSection
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * gridSettings supplies imageSizeDP for item sizing and gridSpanSize for the dense-grid checks.
 * Both are read when holders are created and again on every bind, so a change to them shows on the
 * next bind.
 */
class AlbumContentAdapter(private val gridSettings: AlbumContentGridSettings) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Chooses the moments header date format in getDisplayName: 1 gives day headers, 3 gives year
     * headers, and any other value gives month headers.
     */
    var bucketSubtype: Int = 0
    /**
     * Backing list read directly by every position lookup. It is public, so a caller that assigns
     * it directly skips the index numbering and notifyDataSetChanged done by the entries setter.
     */
    var _entries = ArrayList<MediaFile>()
    var entries: ArrayList<MediaFile>?
        get() = _entries
        set(values) {
            // A null assignment becomes an empty list, so getItemCount and the lookups never see
            // null.
            _entries = values ?: ArrayList()

            // Numbers every entry, headers included, with its list position. For example,
            // [FilterSection, MomentsSection, photo] gets 0, 1, 2. removeMediaFile does not
            // renumber, so currentIndex matches the position only until the next assignment.
            var index = 0
            for (mf in _entries) {
                mf.currentIndex = index
                index++
            }
            // Full refresh, since any position may now hold a different entry.
            notifyDataSetChanged()
        }

    /**
     * Adapter positions of moments headers whose section is marked selected. The header's select
     * button toggles them, and onBindViewHolder reads them to choose between the select and
     * deselect labels.
     */
    private val selectToggles = ArrayList<Int>()

    /**
     * Returns the last position of the moments section whose header is at index, by scanning
     * forward to the next MomentsSection. For example, with headers at 1 and 4 in a list of 6
     * entries, index 1 gives 3 and index 4 gives 5, the last index. If index is the last entry,
     * the loop does not run and the result is size - 1, which equals index.
     */
    fun getEndOfMomentsSection(index: Int): Int {
        var i = index + 1;
        val size = _entries.size
        while(i < size) {
            if(_entries[i] is MomentsSection) {
                return i - 1
            }
            i++
        }

        return _entries.size - 1
    }

    /**
     * True when the header at this position is not yet marked, meaning the next tap should select
     * its section's files rather than clear them.
     */
    fun canSelectMomentsSelection(index: Int): Boolean {
        if(selectToggles.contains(index)) return false
        return true
    }

    /**
     * Flips the mark for one header. On a list of Int, remove takes the element, so it drops the
     * stored position value, not the entry at that index.
     */
    fun toggleMomentsSelection(index: Int) {
        if(selectToggles.contains(index)) {
            selectToggles.remove(index)
        } else {
            selectToggles.add(index)
        }
    }

    /**
     * Finds the first entry with the given MediaStore id and returns its position by searching the
     * list a second time with indexOf. When no entry matches, it returns 0.
     */
    fun positionOfItemWithId(mediastoreid: Long): Int {
        val mf  = _entries.find { it.mediaStoreId == mediastoreid}
        if(mf != null) {
            return _entries.indexOf(mf)
        }
        return 0
    }

    private val networkScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Scope on the Default dispatcher, not tied to any lifecycle; onBindViewHolder launches
     * LoadMediaSize in it for every non-video item.
     */
    private val defaultScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * Main-thread scope left internal so other code in the module can post UI work through this
     * adapter.
     */
    internal val uiScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Maps each view type from getItemViewType to a layout. Headers and list rows pass an image
     * size of 0, so their ViewHolder leaves the image container's layout params alone. Grid types
     * pass imageSizeDP, so the container becomes a fixed square.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if(viewType == VIEW_TYPE_MOMENTS_HEADER) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.album_content_moments_header, parent, false)
            // An image size of 0 keeps whatever layout params the header layout gives its views.
            return ViewHolder(v, 0f)
        } else if(viewType == VIEW_TYPE_FILTERS) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.album_content_filters, parent, false)
            // FILTERS is the only type that yields a FilterSectionViewHolder; onBindViewHolder
            // relies on this when it casts every other holder to ViewHolder.
            return FilterSectionViewHolder(v)
        } else if(viewType == VIEW_TYPE_LIST) {
            // Inflating list item layout from XML
            val v = LayoutInflater.from(parent.context).inflate(R.layout.album_content_listviewitem, parent, false)
            return ViewHolder(v, 0f)
        } else if(viewType == VIEW_TYPE_GRID_SQUARE) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.album_content_gridviewitem, parent, false)
            // The square and aspect grids both size their container from imageSizeDP; the aspect
            // variant also resizes the thumbnail inside the container at bind time.
            return ViewHolder(v, gridSettings.imageSizeDP.toFloat())
        } else if(viewType == VIEW_TYPE_GRID_ASPECT) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.album_content_gridviewitem_aspect, parent, false)
            return ViewHolder(v, gridSettings.imageSizeDP.toFloat())
        } else {
            // Inflating grid item layout from XML
            val v = LayoutInflater.from(parent.context).inflate(R.layout.album_content_gridviewitem, parent, false)
            // Reached for any view type besides the five handled above, such as VIEW_TYPE_UNKNOWN,
            // which getItemViewType does not return; it gets the square grid holder.
            return ViewHolder(v, gridSettings.imageSizeDP.toFloat())
        }
    }

    /**
     * Uses the MediaStore id, so an entry's id follows the file rather than its position. An
     * out-of-range position throws.
     */
    override fun getItemId(position: Int): Long {
        return _entries[position].mediaStoreId
    }

    /**
     * One holder class serves the list, both grid layouts and the moments header. Each view lookup
     * tolerates a missing id, so the same class works with layouts that contain only some of these
     * views. imageSize uses the same units as gridSettings.imageSizeDP, or is 0 to leave the
     * container unsized.
     */
    class ViewHolder(v: View, imageSize: Float) : RecyclerView.ViewHolder(v) {
        var viewType: Int = 0
        var thumbnail: androidx.appcompat.widget.AppCompatImageView? = null
        var selection: androidx.appcompat.widget.AppCompatImageView? = null
        var symbolBackground: android.view.View? = null
        var symbolVideo: androidx.appcompat.widget.AppCompatImageView? = null
        var favoriteSign: androidx.appcompat.widget.AppCompatTextView? = null
        var symbolEncryption: androidx.appcompat.widget.AppCompatTextView? = null
        var selectionOverlay: android.view.View? = null
        var borderOverlay: android.view.View? = null
        var symbolRAW: androidx.appcompat.widget.AppCompatImageView? = null
        var symbolRAWJPG: androidx.appcompat.widget.AppCompatImageView? = null
        var title: android.widget.TextView? = null
        var line1: android.widget.TextView? = null
        var line2: android.widget.TextView? = null
        var selectToggle: TextView? = null
        var imageContainer: ConstraintLayout? = null
        /**
         * Edge length of the square image container, set once in init from the imageSize passed
         * in.
         */
        var calculatedSize: Int = 0

        init {
            // Computed before the lookups so the container sizing at the end of init can use it.
            calculatedSize = PhotoSyncApp.px(imageSize.toInt())

            // Each lookup checks for null first because the inflated layout may not contain the
            // id; the cast runs only on views that exist.
            val imgCheck = v.findViewById<View>(R.id.img)
            if (imgCheck != null) {
                this.thumbnail = imgCheck as androidx.appcompat.widget.AppCompatImageView
            }

            val selectionCheck = v.findViewById<View>(R.id.selection)
            if (selectionCheck != null) {
                this.selection = selectionCheck as androidx.appcompat.widget.AppCompatImageView
            }

            val symbol_backgroundCheck = v.findViewById<View>(R.id.symbol_background)
            if (symbol_backgroundCheck != null) {
                this.symbolBackground = symbol_backgroundCheck
            }
            // Type symbols start hidden; onBindViewHolder shows them only for videos and RAW files
            // outside dense grids.
            symbolBackground?.visibility = View.INVISIBLE

            // A nullable cast, so a layout without this id leaves symbolVideo null instead of
            // throwing.
            this.symbolVideo = v.findViewById<View>(R.id.symbol_video) as androidx.appcompat.widget.AppCompatImageView?
            if(symbolVideo != null) {
                // Tinted once at creation with the light or dark overlay colour picked by
                // getResourceForTheme.
                DrawableCompat.setTint(symbolVideo!!.drawable, ContextCompat.getColor(PhotoSyncApp.appContext, PhotoSyncApp.getResourceForTheme(R.color.TBThumbnailOverlayContentColorLight, R.color.TBThumbnailOverlayContentColorDark)))
                symbolVideo!!.visibility = View.INVISIBLE;
            }

            // favoritesign
            favoriteSign = v.findViewById<View>(R.id.favoriteSign) as androidx.appcompat.widget.AppCompatTextView?
            if(favoriteSign != null) {
                // Hidden by default; onBindViewHolder shows it for favourites when the grid is not
                // dense.
                favoriteSign!!.visibility = View.GONE;
            }

            // encryption symbol
            symbolEncryption = v.findViewById<View>(R.id.symbol_encryption) as androidx.appcompat.widget.AppCompatTextView?
            if(symbolEncryption != null) {
                // Starts gone, and onBindViewHolder only ever sets it to gone again.
                symbolEncryption!!.visibility = View.GONE;
            }

            val selectionOverlayCheck = v.findViewById<View>(R.id.selectionOverlay)
            if (selectionOverlayCheck != null) {
                this.selectionOverlay = selectionOverlayCheck
            }
            // The selection overlay starts hidden while the border overlay starts visible; each
            // bind then gives the border the sent or new drawable.
            selectionOverlay?.visibility = View.INVISIBLE

            val borderOverlayCheck = v.findViewById<View>(R.id.borderOverlay)
            if (borderOverlayCheck != null) {
                this.borderOverlay = borderOverlayCheck
            }
            borderOverlay?.visibility = View.VISIBLE

            this.symbolRAW = v.findViewById<View>(R.id.symbol_raw) as androidx.appcompat.widget.AppCompatImageView?
            if(symbolRAW != null) {
                symbolRAW!!.visibility = View.INVISIBLE;
            }

            this.symbolRAWJPG = v.findViewById<View>(R.id.symbol_raw_jpg) as androidx.appcompat.widget.AppCompatImageView?
            if(symbolRAWJPG != null) {
                symbolRAWJPG!!.visibility = View.INVISIBLE;
            }

            val titleCheck = v.findViewById<View>(R.id.title)
            if (titleCheck != null) {
                this.title = titleCheck as android.widget.TextView
            }

            val line1Check = v.findViewById<View>(R.id.line1)
            if (line1Check != null) {
                this.line1 = line1Check as android.widget.TextView
            }

            val line2Check = v.findViewById<View>(R.id.line2)
            if (line2Check != null) {
                this.line2 = line2Check as android.widget.TextView
            }

            val select_toggleCheck = v.findViewById<View>(R.id.select_toggle)
            if (select_toggleCheck != null) {
                this.selectToggle = select_toggleCheck as TextView
            }

            val imageContainerCheck = v.findViewById<View>(R.id.gridview_imagecontainer)
            // A positive imageSize forces the container to a calculatedSize square with
            // LinearLayout params; with 0 the layout's own params stay in place.
            if (imageContainerCheck != null && imageSize > 0) {
                val lp = LinearLayout.LayoutParams(calculatedSize, calculatedSize)
                (imageContainerCheck as ConstraintLayout).setLayoutParams(lp)
            }
            // Stored whether or not it was resized, so onBindViewHolder can reapply the current
            // size on every bind.
            if (imageContainerCheck != null) {
                this.imageContainer = imageContainerCheck as ConstraintLayout
            }
        }
    }

    /**
     * Binds the filter bar from the global prefs, a moments header from its date and toggle state,
     * or a media item from its MediaFile. Each branch sets or resets every view it may change,
     * because holders are recycled across positions.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(_entries.size-1 < position) return // Nothing to bind for positions beyond the current entries
        val currentBucket = VisualMediaStore.getBucketWithId(PhotoSyncApp.activeAlbumID)
        // Bucket type 4 is treated as encrypted. Here it only changes the filter bar background;
        // showOrderPopup makes the same check to limit the sort choices.
        val isEncrypted = currentBucket?.bucketType == 4
        if(holder is FilterSectionViewHolder) {
            // The grid background applies to every view option except list_view, unless the album
            // is encrypted, in which case the plain filter background is used.
            if(PhotoSyncPrefs.viewOptions != "list_view" && !isEncrypted) {
                holder.filterArea?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBGridFilterAreaBackgroundColorLight, R.color.TBGridFilterAreaBackgroundColorDark))
            } else {
                holder.filterArea?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBFilterAreaBackgroundColorLight, R.color.TBFilterAreaBackgroundColorDark))
            }

            // Only grid_view gets the grid icon; list_view and any other value show the list icon.
            holder.viewSwitchImage?.let { viewSwitchImage ->
                if (PhotoSyncPrefs.viewOptions == "grid_view") {
                    viewSwitchImage.setImageResource(R.drawable.filter_icon_gridview)
                } else if (PhotoSyncPrefs.viewOptions == "list_view") {
                    viewSwitchImage.setImageResource(R.drawable.filter_icon_listview)
                } else {
                    viewSwitchImage.setImageResource(R.drawable.filter_icon_listview)
                }
            }

            // viewFilter holds one of the single-bit values 1, 2, 4 up to 128, or 0, and each is
            // mapped to its label. Any other value, including a combination of bits such as 3,
            // shows the all label.
            holder.filterText?.let { filterText ->
                when(PhotoSyncPrefs.viewFilter) {
                    0 -> filterText.text = filterText.resources.getString(R.string.filter_all)
                    1 -> filterText.text = filterText.resources.getString(R.string.filter_photos)
                    4 -> filterText.text = filterText.resources.getString(R.string.filter_videos)
                    2 -> filterText.text = filterText.resources.getString(R.string.filter_raw)
                    8 -> filterText.text = filterText.resources.getString(R.string.filter_jpg)
                    16 -> filterText.text = filterText.resources.getString(R.string.filter_png)
                    32 -> filterText.text = filterText.resources.getString(R.string.filter_heic)
                    64 -> filterText.text = filterText.resources.getString(R.string.filter_new)
                    128 -> filterText.text = filterText.resources.getString(R.string.filter_synced)
                    else -> filterText.text = filterText.resources.getString(R.string.filter_all)
                }
            }

            // sortOrder values come in pairs per criterion, where the odd value shows the up arrow
            // and the even value the down arrow. The pairs are 1-2 added, 3-4 date, 5-6 name, 7-8
            // kind, 9-10 size and 11-12 modified. For example, 6 shows the name label with the
            // down arrow. Any other value shows date with the up arrow.
            holder.orderText?.let { orderText ->
                when(PhotoSyncPrefs.sortOrder) {
                    3 -> {
                        orderText.text = orderText.resources.getString(R.string.date_order_short)
                        holder.orderSortDown?.visibility = View.GONE
                        holder.orderSortUp?.visibility = View.VISIBLE
                    }
                    4 -> {
                        orderText.text = orderText.resources.getString(R.string.date_order_short)
                        holder.orderSortDown?.visibility = View.VISIBLE
                        holder.orderSortUp?.visibility = View.GONE
                    }
                    5 -> {
                        orderText.text = orderText.resources.getString(R.string.name_order_short)
                        holder.orderSortDown?.visibility = View.GONE
                        holder.orderSortUp?.visibility = View.VISIBLE
                    }
                    6 -> {
                        orderText.text = orderText.resources.getString(R.string.name_order_short)
                        holder.orderSortDown?.visibility = View.VISIBLE
                        holder.orderSortUp?.visibility = View.GONE
                    }
                    9 -> {
                        orderText.text = orderText.resources.getString(R.string.size_order_short)
                        holder.orderSortDown?.visibility = View.GONE
                        holder.orderSortUp?.visibility = View.VISIBLE
                    }
                    10 -> {
                        orderText.text = orderText.resources.getString(R.string.size_order_short)
                        holder.orderSortDown?.visibility = View.VISIBLE
                        holder.orderSortUp?.visibility = View.GONE
                    }
                    1 -> {
                        orderText.text = orderText.resources.getString(R.string.added_order_short)
                        holder.orderSortDown?.visibility = View.GONE
                        holder.orderSortUp?.visibility = View.VISIBLE
                    }
                    2 -> {
                        orderText.text = orderText.resources.getString(R.string.added_order_short)
                        holder.orderSortDown?.visibility = View.VISIBLE
                        holder.orderSortUp?.visibility = View.GONE
                    }
                    7 -> {
                        orderText.text = orderText.resources.getString(R.string.kind_order_short)
                        holder.orderSortDown?.visibility = View.GONE
                        holder.orderSortUp?.visibility = View.VISIBLE
                    }
                    8 -> {
                        orderText.text = orderText.resources.getString(R.string.kind_order_short)
                        holder.orderSortDown?.visibility = View.VISIBLE
                        holder.orderSortUp?.visibility = View.GONE
                    }
                    11 -> {
                        orderText.text = orderText.resources.getString(R.string.modified_order_short)
                        holder.orderSortDown?.visibility = View.GONE
                        holder.orderSortUp?.visibility = View.VISIBLE
                    }
                    12 -> {
                        orderText.text = orderText.resources.getString(R.string.modified_order_short)
                        holder.orderSortDown?.visibility = View.VISIBLE
                        holder.orderSortUp?.visibility = View.GONE
                    }
                    else -> {
                        orderText.text = orderText.resources.getString(R.string.date_order_short)
                        holder.orderSortDown?.visibility = View.GONE
                        holder.orderSortUp?.visibility = View.VISIBLE
                    }
                }
            }

            // Stops here because the filter holder is not a ViewHolder, and the cast below would
            // fail for it.
            return
        }

        val file = _entries[position]
        if(file != null) {
            // Every holder other than the filter holder was created as a ViewHolder in
            // onCreateViewHolder, so this cast matches it.
            val localHolder = holder as ViewHolder
            if(file is MomentsSection) {
                localHolder.title?.let { title ->
                    title.text = getDisplayName(file.taken)
                }

                // The label follows selectToggles: a marked header offers deselect and an unmarked
                // one offers select.
                if(selectToggles.contains(position)) {
                    localHolder.selectToggle?.text = PhotoSyncApp.getResources().getString(R.string.deselect)
                } else {
                    localHolder.selectToggle?.text = PhotoSyncApp.getResources().getString(R.string.select)
                }

                // The listener captures position at bind time, and each bind replaces the previous
                // listener. When items shift, a rebind such as the one in removeMediaFileAnimated
                // installs a listener with the new position.
                localHolder.selectToggle?.setOnClickListener {
                    // Read before toggling. An unmarked header selects its files and becomes
                    // marked; a marked one clears them and becomes unmarked.
                    val canSelect = canSelectMomentsSelection(position)
                    toggleMomentsSelection(position)

                    val endOfSection = getEndOfMomentsSection(position);
                    // Walks the files after the header up to the section's end; setFileSelected
                    // skips any MomentsSection. For header 1 with the next header at 4, positions
                    // 2 and 3 change.
                    for(i in position+1..endOfSection) {
                        setFileSelected(i, canSelect)
                    }

                    // Covers the header and its files so the label and the selection marks redraw.
                    // Header 1 ending at 3 gives a count of 3 - 1 + 1 = 3.
                    notifyItemRangeChanged(position, endOfSection - position + 1);

                    // Sends the album-status broadcast through the application context after every
                    // toggle.
                    val intent = Intent("com.elsavo.photosync.album-status");
                    PhotoSyncApp.appContext.sendBroadcast(intent)
                }

                return
            } else {
                // Reapplied on every bind so a recycled holder follows the current imageSizeDP
                // rather than the size it was created with. It applies to any layout that has a
                // gridview_imagecontainer, list rows included.
                localHolder.imageContainer?.setLayoutParams(LinearLayout.LayoutParams(PhotoSyncApp.px(gridSettings.imageSizeDP), PhotoSyncApp.px(gridSettings.imageSizeDP)))


                // Resets every type symbol first, because the holder may last have shown another
                // file; later checks turn on only what this file needs.
                localHolder.symbolBackground?.visibility = View.INVISIBLE
                localHolder.symbolVideo?.visibility = View.INVISIBLE
                localHolder.symbolEncryption?.visibility = View.GONE
                localHolder.symbolRAWJPG?.visibility = View.INVISIBLE
                localHolder.symbolRAW?.visibility = View.INVISIBLE

                localHolder.thumbnail?.let { thumb ->
                    if (getItemViewType(position) == VIEW_TYPE_GRID_ASPECT) {
                        // Aspect mode fits the image into the imageSizeDP box. For example, with
                        // imageSizeDP 100, defaultThumbSize is 50. Any side that comes out below
                        // px(30) is replaced by px(50), and if aspectFit returns 0 by 0 the
                        // thumbnail becomes a px(100) square.
                        val defaultThumbSize = (gridSettings.imageSizeDP / 2f).roundToInt()
                        val thumbSize =
                            file.aspectFit(PhotoSyncApp.px(gridSettings.imageSizeDP), PhotoSyncApp.px(gridSettings.imageSizeDP))
                        val actualWidth =
                            if (thumbSize.width < PhotoSyncApp.px(30)) PhotoSyncApp.px(defaultThumbSize) else thumbSize.width
                        val actualHeight =
                            if (thumbSize.height < PhotoSyncApp.px(30)) PhotoSyncApp.px(defaultThumbSize) else thumbSize.height
                        var sizeForThumbnail = Size(actualWidth, actualHeight)

                        // Checked after the minimum-size substitution, so a 0 by 0 result ends at
                        // the full box size instead of half of it.
                        if (thumbSize.width == 0 && thumbSize.height == 0) {
                            sizeForThumbnail =
                                Size(PhotoSyncApp.px(defaultThumbSize * 2), PhotoSyncApp.px(defaultThumbSize * 2))
                        }


                        // Resizes the thumbnail view itself, not the container, so the view takes
                        // the fitted width and height inside the fixed square container.
                        val lp: ViewGroup.LayoutParams? = localHolder.thumbnail?.layoutParams
                        lp?.width = sizeForThumbnail.width
                        lp?.height = sizeForThumbnail.height
                        localHolder.thumbnail?.layoutParams = lp

                        // Glide shows the 390-pixel request as a thumbnail until the 500-pixel
                        // request completes. No crop is applied, so the aspect-sized view shows
                        // the whole image.
                        GlideApp.with(PhotoSyncApp.appContext).asBitmap()
                            .load(file)
                            .placeholder(file.getPlaceholderDrawable(false))
                            .thumbnail(
                                GlideApp.with(PhotoSyncApp.appContext).asBitmap().load(file).override(390)
                            )
                            .override(500)
                            .into(thumb)
                    } else {
                        // Square and list modes centre-crop both requests to fill the view, and
                        // ask for the placeholder with true instead of false.
                        GlideApp.with(PhotoSyncApp.appContext).asBitmap()
                            .load(file)
                            .placeholder(file.getPlaceholderDrawable(true))
                            .thumbnail(
                                GlideApp.with(PhotoSyncApp.appContext).asBitmap().load(file).override(390).centerCrop()
                            )
                            .override(500)
                            .centerCrop()
                            .into(thumb)
                    }
                }

                // The border drawable depends on isSent. It is set on every bind, so it never
                // carries over from a recycled file.
                if(file.isSent) {
                    localHolder.borderOverlay?.let { overlay ->
                        overlay.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.media_border_sent_light, R.drawable.media_border_sent_dark))
                    }
                } else {
                    localHolder.borderOverlay?.let { overlay ->
                        overlay.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.media_border_new_light, R.drawable.media_border_new_dark))
                    }
                }

                // Selection marks show only when localViewMode is not 1 and the grid is not dense.
                // Dense means a span of 20 or more on tablets and 10 or more on phones, so a phone
                // grid with span 10 hides them.
                if(PhotoSyncPrefs.localViewMode == 1) {
                    // In this view mode don't show selection items
                    localHolder.selection?.visibility = View.INVISIBLE
                    localHolder.selectionOverlay?.visibility = View.INVISIBLE;
                } else if((PhotoSyncApp.isTablet && gridSettings.gridSpanSize >= 20) ||
                          (!PhotoSyncApp.isTablet && gridSettings.gridSpanSize >= 10)) {
                    // Do not show selection items in dense grids
                    localHolder.selection?.visibility = View.INVISIBLE
                    localHolder.selectionOverlay?.visibility = View.INVISIBLE;
                } else {
                    // isSelected is read from the MediaFile. The header toggle changes selection
                    // through Selections.setSelected and then rebinds the affected range, which
                    // runs this check again.
                    if (file.isSelected) {
                        localHolder.selection?.visibility = View.VISIBLE
                        localHolder.selectionOverlay?.visibility = View.VISIBLE;
                    } else {
                        localHolder.selection?.visibility = View.INVISIBLE
                        localHolder.selectionOverlay?.visibility = View.INVISIBLE;
                    }
                }

                // Same density test as above. In dense grids the favourite sign keeps its previous
                // visibility, and the type symbols stay hidden from the reset.
                if((PhotoSyncApp.isTablet && gridSettings.gridSpanSize >= 20) ||
                   (!PhotoSyncApp.isTablet && gridSettings.gridSpanSize >= 10)) {
                    // Do not show favorite and type symbols in dense grids
                } else {
                    if (file.isFavorite) {
                        localHolder.favoriteSign?.visibility = View.VISIBLE
                    } else {
                        localHolder.favoriteSign?.visibility = View.GONE
                    }

                    // Video is checked first, so a file reported as both video and RAW shows only
                    // the video symbol.
                    if (file.isVideo()) {
                        localHolder.symbolBackground?.visibility = View.VISIBLE
                        localHolder.symbolVideo?.visibility = View.VISIBLE
                    } else if(file.isRAW()) {
                        localHolder.symbolBackground?.visibility = View.VISIBLE

                        // RAW+JPG pairs use their own symbol. Both RAW symbols are tinted on each
                        // bind with the theme's overlay colour, unlike the video symbol, which is
                        // tinted once in init.
                        if(file.isRAWJPG) {
                            localHolder.symbolRAWJPG?.visibility = View.VISIBLE
                            localHolder.symbolRAWJPG?.let { rawjpg -> DrawableCompat.setTint(rawjpg.drawable, ContextCompat.getColor(PhotoSyncApp.appContext, PhotoSyncApp.getResourceForTheme(R.color.TBThumbnailOverlayContentColorLight, R.color.TBThumbnailOverlayContentColorDark)))}
                        } else {
                            localHolder.symbolRAW?.visibility = View.VISIBLE
                            localHolder.symbolRAW?.let { raw -> DrawableCompat.setTint(raw.drawable, ContextCompat.getColor(PhotoSyncApp.appContext, PhotoSyncApp.getResourceForTheme(R.color.TBThumbnailOverlayContentColorLight, R.color.TBThumbnailOverlayContentColorDark)))}
                        }
                    }
                }

                // Media items show their display name here, whereas headers set the title from
                // their date in the branch above.
                localHolder.title?.text = file.displayName
                localHolder.title?.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.getResources(), PhotoSyncApp.getResourceForTheme(R.color.TBTextColorLight, R.color.TBTextColorDark), null));

                // A new formatter is created on each bind, with short date and time styles in the
                // current default locale.
                val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                // Produces the size from formattedFileSize, then " - ", then the short date and
                // time of file.taken, using positional arguments.
                localHolder.line1?.text = String.format("%1\$s - %2\$s", formattedFileSize(file.size), dateFormat.format(file.taken))

                if(file.isVideo()) {
                    // duration is in milliseconds. For example, 125000 gives 125 seconds, 2
                    // minutes and 5 seconds left over, passed to video_duration_format. Integer
                    // division truncates, so anything under 1000 ms gives 0 and hides line2.
                    val durationSeconds = file.duration / 1000
                    val durationMinutes = (durationSeconds / 60).toInt()
                    val durationLeftSeconds = (durationSeconds - (durationMinutes * 60)).toInt()
                    if(durationSeconds == 0L) {
                        localHolder.line2?.text = ""
                        localHolder.line2?.visibility = View.GONE
                    } else {
                        // Uses the adapter's context field, which starts as the application
                        // context.
                        localHolder.line2?.text = context.resources.getString(R.string.video_duration_format, durationMinutes, durationLeftSeconds)
                        localHolder.line2?.visibility = View.VISIBLE
                    }
                } else {
                    // Load the file details off the main thread
                    defaultScope.launch {
                        // Runs on the Default dispatcher and receives this adapter and the holder
                        // object itself. By the time it runs, that holder may already be bound to
                        // another position.
                        LoadMediaSize(file, this@AlbumContentAdapter, localHolder)()
                    }

                }

                // Both detail lines take the theme's detail colour on every bind, whichever branch
                // filled their text.
                localHolder.line1?.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.getResources(), PhotoSyncApp.getResourceForTheme(R.color.TBListViewDetailsColorLight, R.color.TBListViewDetailsColorDark), null));
                localHolder.line2?.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.getResources(), PhotoSyncApp.getResourceForTheme(R.color.TBListViewDetailsColorLight, R.color.TBListViewDetailsColorDark), null));
            }
        }
    }

    /**
     * Header label for a moments section, with the year test comparing calendar years in the
     * default time zone. For subtype 1 in the current year, it gives the weekday, abbreviated
     * month and day without a year; other years add the year. Subtype 3 gives only the four-digit
     * year. Every other subtype gives month and year, dropping the year in the current year.
     */
    fun getDisplayName(taken: Date): String {
        val cal = Calendar.getInstance()
        val calToday = Calendar.getInstance()
        cal.setTime(taken)
        if(bucketSubtype == 1) {
            if(cal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)) {
                return DateUtils.formatDateTime(PhotoSyncApp.appContext, taken.time, (DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY))
            } else {
                return DateUtils.formatDateTime(PhotoSyncApp.appContext, taken.time, (DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY))
            }
        } else if(bucketSubtype == 3) {
            // SimpleDateFormat created without a locale argument uses the default locale.
            return SimpleDateFormat("yyyy").format(taken)
        } else {
            if(cal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)) {
                return DateUtils.formatDateTime(PhotoSyncApp.appContext, taken.time, (DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR))
            } else {
                return DateUtils.formatDateTime(PhotoSyncApp.appContext, taken.time, (DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_SHOW_DATE))
            }
        }
    }

    /**
     * Matches by MediaStore id, then removes the file from this list, from VisualMediaStore and
     * from the sent-object record. Returns the removed position, or -1 with nothing changed if the
     * id is absent. No notify call is made, so the caller must inform the RecyclerView itself.
     */
    fun removeMediaFile(mediafile: MediaFile) : Int {
        val existingItemIndex: Int = getPositionOfMediaFile(mediafile)
        if(existingItemIndex >= 0) {
            _entries.removeAt(existingItemIndex)
            VisualMediaStore.removeMediaFile(mediafile)
            PhotoSyncApp.removeSentObject(mediafile.mediaStoreId.toString())
        }

        return existingItemIndex
    }

    /**
     * Same removal as removeMediaFile, followed by the notifications that animate it. The file
     * must be present, because the result of getPositionOfMediaFile is used directly as an index.
     */
    fun removeMediaFileAnimated(mediafile: MediaFile) {
        val existingItemIndex: Int = getPositionOfMediaFile(mediafile)
        _entries.removeAt(existingItemIndex)
        VisualMediaStore.removeMediaFile(mediafile)
        PhotoSyncApp.removeSentObject(mediafile.mediaStoreId.toString())
        notifyItemRemoved(existingItemIndex)
        // Rebinds every item from the removed position to the end, so shifted holders get new
        // captured positions. For example, removing index 3 of 10 leaves 9 entries and rebinds
        // positions 3 to 8, a count of 6.
        notifyItemRangeChanged(existingItemIndex, _entries.size-existingItemIndex)
    }

    /**
     * Linear scan by MediaStore id, not by object identity, so a different object with the same id
     * matches. Returns the first match or -1.
     */
    fun getPositionOfMediaFile(mediafile: MediaFile): Int {
        var i = 0
        for(mf in _entries) {
            if(mf.mediaStoreId == mediafile.mediaStoreId) return i
            i++
        }

        return -1
    }

    /**
     * Counts every entry, including the filter bar and moments headers.
     */
    override fun getItemCount(): Int {
        return _entries.size
    }

    /**
     * Header types depend only on the entry, while media types depend on the prefs. Changing
     * viewOptions or squareAspectViewMode therefore takes effect only when items are rebound.
     * grid_view with aspect gives the aspect grid, grid_view otherwise gives the square grid, and
     * any other option gives the list.
     */
    override fun getItemViewType(position: Int): Int {
        try {
            if(_entries[position] is MomentsSection) {
                return VIEW_TYPE_MOMENTS_HEADER
            } else if(_entries[position] is FilterSection) {
                return VIEW_TYPE_FILTERS
            }

            if (PhotoSyncPrefs.viewOptions == "grid_view") {
                if(PhotoSyncPrefs.squareAspectViewMode == "aspect") return VIEW_TYPE_GRID_ASPECT
                return VIEW_TYPE_GRID_SQUARE
            } else {
                return VIEW_TYPE_LIST
            }
        } catch(e: IndexOutOfBoundsException) {
            // An out-of-range position gets the list type instead of an exception.
            return VIEW_TYPE_LIST
        }
    }

    /**
     * Returns null instead of throwing for an out-of-range position, and logs the error under TAG.
     */
    fun getItemAt(position: Int): MediaFile? {
        try {
            return _entries[position]
        } catch(e: IndexOutOfBoundsException) {
            Log.e(TAG, PhotoSyncApp.getExceptionMessage(e, "Index of of bounds: "))
            return null
        }
    }

    /**
     * Header positions are ignored, so a whole section range can be passed without filtering. The
     * selection is stored in Selections, which is shared beyond this adapter. An out-of-range
     * position throws.
     */
    fun setFileSelected(position: Int, selected: Boolean) {
        val mediafile = _entries[position];
        if(mediafile is MomentsSection) return
        Selections.setSelected(mediafile, selected)
    }

    /**
     * Reports Selections.size() rather than counting over this adapter's entries.
     */
    fun getSelectedFileCount(): Int {
        return Selections.size()
    }

    /**
     * itemCount includes the filter and header entries. For example, 12 entries and 5 sent objects
     * give 7.
     */
    fun getNewCount(): Int {
        return itemCount - PhotoSyncApp.getSentObjectCount();
    }



    /**
     * Holds the filter bar's view switch, filter label, and sort label with its arrows. init reads
     * PhotoSyncPrefs once to set the initial icons and labels and wires the three click targets.
     * onBindViewHolder later refreshes the labels and arrows from the prefs on every bind.
     */
    class FilterSectionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var filterArea: androidx.appcompat.widget.LinearLayoutCompat? = null
        var viewSwitchContainer: androidx.appcompat.widget.LinearLayoutCompat? = null
        var viewSwitchImage: android.widget.ImageView? = null
        var filterContainer: androidx.appcompat.widget.LinearLayoutCompat? = null
        var filterText: android.widget.TextView? = null
        var orderContainer: androidx.appcompat.widget.LinearLayoutCompat? = null
        var orderText: android.widget.TextView? = null
        var orderSortUp: android.widget.ImageView? = null
        var orderSortDown: android.widget.ImageView? = null

        private val networkScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
        private val defaultScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
        /**
         * This holder's own main-thread scope runs the initial icon and label routines and the
         * icon change after a view-switch tap.
         */
        private val uiScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

        init {
            // These lookups cast to non-null types, so the filters layout must contain each id; a
            // missing one throws at the cast.
            this.filterArea = v.findViewById<View>(R.id.filter_area) as androidx.appcompat.widget.LinearLayoutCompat

            this.viewSwitchContainer = v.findViewById<View>(R.id.view_switch_container) as androidx.appcompat.widget.LinearLayoutCompat
            this.viewSwitchContainer?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.ripple_rounded_left_right_light, R.drawable.ripple_rounded_left_right_dark))

            this.viewSwitchImage = v.findViewById<View>(R.id.view_switch_image) as android.widget.ImageView
            this.viewSwitchImage?.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBFilterElementColorLight, R.color.TBFilterElementColorDark)
            // Picks the initial switch icon from viewOptions: grid_view, list_view and any other
            // value each launch a different routine on uiScope.
            if (PhotoSyncPrefs.viewOptions == "grid_view") {
                uiScope.launch {
                    FilterIconGridViewA(this@FilterSectionViewHolder.viewSwitchImage!!)(this)
                }
            } else if (PhotoSyncPrefs.viewOptions == "list_view") {
                uiScope.launch {
                    FilterIconListView(this@FilterSectionViewHolder.viewSwitchImage!!)(this)
                }
            } else {
                uiScope.launch {
                    FilterIconGridViewB(this@FilterSectionViewHolder.viewSwitchImage!!)(this)
                }
            }

            // A tap requests the other view mode by broadcast: grid_view asks for list_view, while
            // list_view or any other value asks for grid_view. The pref is not written here, so
            // the icon change below uses the value read before the broadcast.
            this.viewSwitchContainer?.setOnClickListener {
                val viewOptions = PhotoSyncPrefs.viewOptions
                val intent = Intent("com.elsavo.photosync.setviewoption-broadcast");
                if (viewOptions == "grid_view") {
                    intent.putExtra(
                        "pref_key_view_options",
                        "list_view"
                    );
                } else if (viewOptions == "list_view") {
                    intent.putExtra(
                        "pref_key_view_options",
                        "grid_view"
                    );
                } else {
                    intent.putExtra(
                        "pref_key_view_options",
                        "grid_view"
                    );
                }

                PhotoSyncApp.appContext.sendBroadcast(intent)

                // The icon then matches the requested mode: after grid_view it shows the list
                // icon, after list_view the grid icon, and any other value uses the separate grid
                // icon routine.
                if (viewOptions == "grid_view") {
                    uiScope.launch {
                        this@FilterSectionViewHolder.setViewSwitchListIcon()
                    }
                } else if (viewOptions == "list_view") {
                    uiScope.launch {
                        this@FilterSectionViewHolder.setViewSwitchGridIcon()
                    }
                } else {
                    uiScope.launch {
                        this@FilterSectionViewHolder.setViewSwitchGridIconCopy()
                    }
                }
            }

            this.filterContainer = v.findViewById<View>(R.id.filter_container) as androidx.appcompat.widget.LinearLayoutCompat
            this.filterContainer?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.ripple_rounded_left_right_light, R.drawable.ripple_rounded_left_right_dark))

            this.filterText = v.findViewById<View>(R.id.filter_text) as android.widget.TextView

            // Sets the initial label for the current viewFilter using the same bit values as
            // onBindViewHolder. 128 calls setFilterSyncedText directly rather than a callable
            // object.
            this.filterText?.let { filterText ->
                when(PhotoSyncPrefs.viewFilter) {
                    0 -> uiScope.launch { FilterAllTextA(filterText)(this) }
                    1 -> uiScope.launch { FilterPhotosText(filterText)(this) }
                    4 -> uiScope.launch { FilterVideosText(filterText)(this) }
                    2 -> uiScope.launch { FilterRawText(filterText)(this) }
                    8 -> uiScope.launch { FilterJpgText(filterText)(this) }
                    32 -> uiScope.launch { FilterHeicText(filterText)(this) }
                    16 -> uiScope.launch { FilterPngText(filterText)(this) }
                    64 -> uiScope.launch { FilterNewText(filterText)(this) }
                    128 -> uiScope.launch { setFilterSyncedText(filterText) }
                    else -> uiScope.launch { FilterAllTextB(filterText)(this) }
                }
            }

            this.filterContainer?.setOnClickListener {
                showFilterPopup(it)
            }

            this.orderContainer = v.findViewById<View>(R.id.order_container) as androidx.appcompat.widget.LinearLayoutCompat
            this.orderContainer?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.ripple_rounded_left_right_light, R.drawable.ripple_rounded_left_right_dark))

            this.orderText = v.findViewById<View>(R.id.order_text) as android.widget.TextView
            this.orderSortUp = v.findViewById<View>(R.id.order_up_arrow) as android.widget.ImageView
            this.orderSortUp?.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBFilterElementColorLight, R.color.TBFilterElementColorDark)
            this.orderSortDown = v.findViewById<View>(R.id.order_down_arrow) as android.widget.ImageView
            this.orderSortDown?.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBFilterElementColorLight, R.color.TBFilterElementColorDark)
            // Sets the initial label for sortOrder 1 to 10; 11, 12 and any other value take the
            // else routine. onBindViewHolder sets the text and arrows again on each bind.
            this.orderText?.let { orderText ->
                when(PhotoSyncPrefs.sortOrder) {
                    1 -> uiScope.launch { showAddedOrderUp(orderText, this@FilterSectionViewHolder) }
                    2 -> uiScope.launch { showAddedOrderDown(orderText, this@FilterSectionViewHolder) }
                    3 -> uiScope.launch { orderText.applyDateOrderUp(this@FilterSectionViewHolder)}
                    4 -> uiScope.launch { orderText.applyDateOrderDown(this@FilterSectionViewHolder) }
                    5 -> uiScope.launch { orderText.applyNameOrderUp(this@FilterSectionViewHolder) }
                    6 -> uiScope.launch { orderText.applyNameOrderDown(this@FilterSectionViewHolder) }
                    7 -> uiScope.launch { showKindOrderUp(orderText, this@FilterSectionViewHolder) }
                    8 -> uiScope.launch { orderText.applyKindOrderDown(this@FilterSectionViewHolder) }
                    9 -> uiScope.launch { showSizeOrderUp(orderText, this@FilterSectionViewHolder) }
                    10 -> uiScope.launch { showSizeOrderDown(orderText, this@FilterSectionViewHolder) }
                    else -> uiScope.launch { orderText.applyDateOrderDownSecond(this@FilterSectionViewHolder) }
                }
            }

            this.orderContainer?.setOnClickListener {
                showOrderPopup(it)
            }
        }

        /**
         * Builds the sort menu with one item per criterion. Each item is checked when sortOrder is
         * either value of its pair, and its extra icon shows ascending for the odd value and
         * descending for the even one. For example, sortOrder 10 checks the size item with a
         * descending arrow and leaves the others unchecked with a hidden arrow.
         */
        fun showOrderPopup(orderContainer: View) {
            val context = orderContainer.context
            // The popup is built with triggerOnAnchorClick(false), and it opens from the anchor's
            // own click listener set in init.
            val builder = CustomMenuPopup.Builder(context, orderContainer).triggerOnAnchorClick(false)

            val currentBucket = VisualMediaStore.getBucketWithId(PhotoSyncApp.activeAlbumID)
            val isEncrypted = currentBucket?.bucketType == 4

            val orderByDate = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.date_order_short))
            // Ids 15100 to 15105 identify the choice to SortOrderPopupClickCallback: date 15100,
            // name 15101, added 15102, size 15103, kind 15104 and modified 15105.
            orderByDate.setId(15100)
            orderByDate.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
            setMenuItemChecked(orderByDate, PhotoSyncPrefs.sortOrder == 3 || PhotoSyncPrefs.sortOrder == 4)
            setMenuItemOrder(orderByDate,
                if(PhotoSyncPrefs.sortOrder == 3)
                    SortOrder.Ascending
                else if(PhotoSyncPrefs.sortOrder == 4)
                    SortOrder.Descending
                else
                    SortOrder.None
            )

            val orderByName = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.name_order_short))
            orderByName.setId(15101)
            orderByName.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
            setMenuItemChecked(orderByName, PhotoSyncPrefs.sortOrder == 5 || PhotoSyncPrefs.sortOrder == 6)
            setMenuItemOrder(orderByName,
                if(PhotoSyncPrefs.sortOrder == 5)
                    SortOrder.Ascending
                else if(PhotoSyncPrefs.sortOrder == 6)
                    SortOrder.Descending
                else
                    SortOrder.None
            )

            val orderByLatest = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.added_order_short))
            orderByLatest.setId(15102)
            orderByLatest.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
            setMenuItemChecked(orderByLatest, PhotoSyncPrefs.sortOrder == 1 || PhotoSyncPrefs.sortOrder == 2)
            setMenuItemOrder(orderByLatest,
                if(PhotoSyncPrefs.sortOrder == 1)
                    SortOrder.Ascending
                else if(PhotoSyncPrefs.sortOrder == 2)
                    SortOrder.Descending
                else
                    SortOrder.None
            )

            val orderByModified = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.modified_order_short))
            orderByModified.setId(15105)
            orderByModified.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
            setMenuItemChecked(orderByModified, PhotoSyncPrefs.sortOrder == 11 || PhotoSyncPrefs.sortOrder == 12)
            setMenuItemOrder(orderByModified,
                if(PhotoSyncPrefs.sortOrder == 11)
                    SortOrder.Ascending
                else if(PhotoSyncPrefs.sortOrder == 12)
                    SortOrder.Descending
                else
                    SortOrder.None
            )

            val orderBySize = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.size_order_short))
            orderBySize.setId(15103)
            orderBySize.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
            setMenuItemChecked(orderBySize, PhotoSyncPrefs.sortOrder == 9 || PhotoSyncPrefs.sortOrder == 10)
            setMenuItemOrder(orderBySize,
                if(PhotoSyncPrefs.sortOrder == 9)
                    SortOrder.Ascending
                else if(PhotoSyncPrefs.sortOrder == 10)
                    SortOrder.Descending
                else
                    SortOrder.None
            )

            val orderByKind = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.kind_order_short))
            orderByKind.setId(15104)
            orderByKind.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
            setMenuItemChecked(orderByKind, PhotoSyncPrefs.sortOrder == 7 || PhotoSyncPrefs.sortOrder == 8)
            setMenuItemOrder(orderByKind,
                if(PhotoSyncPrefs.sortOrder == 7)
                    SortOrder.Ascending
                else if(PhotoSyncPrefs.sortOrder == 8)
                    SortOrder.Descending
                else
                    SortOrder.None
            )

            // Encrypted albums, bucket type 4, offer only date ordering. Otherwise the items
            // follow in the order date, name, size, kind, then added and modified with no
            // separator between those last two.
            builder.addMenuItem(orderByDate)
            if(!isEncrypted) {
                builder.addGroupSeparator()
                builder.addMenuItem(orderByName)
                builder.addGroupSeparator()
                builder.addMenuItem(orderBySize)
                builder.addGroupSeparator()
                builder.addMenuItem(orderByKind)
                builder.addGroupSeparator()
                builder.addMenuItem(orderByLatest)
                builder.addMenuItem(orderByModified)
            }

            // The callback handles the clicks; this method does not change sortOrder itself.
            builder.setOnClick(SortOrderPopupClickCallback())
            val popup: CustomMenuPopup = builder.build()
            popup.show()
        }

        /**
         * Unchecked items still get an icon, the invisible variant, so every row carries one; only
         * checked items are tinted.
         */
        fun setMenuItemChecked(item: CustomMenuItem, isChecked: Boolean) {
            if(isChecked) {
                item.setIconResource(R.drawable.menu_icon_checked)
                item.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
            } else {
                item.setIconResource(R.drawable.menu_icon_checked_invisible)
            }
        }

        /**
         * None reuses the descending icon with a transparent tint in both themes, so the arrow
         * slot stays filled but shows nothing.
         */
        fun setMenuItemOrder(item: CustomMenuItem, order: SortOrder) {
            when(order) {
                SortOrder.Ascending -> {
                    item.setAdditionalIconResource(R.drawable.sort_order_ascending)
                    item.setAdditionalIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
                }
                SortOrder.Descending -> {
                    item.setAdditionalIconResource(R.drawable.sort_order_descending)
                    item.setAdditionalIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
                }
                SortOrder.None -> {
                    item.setAdditionalIconResource(R.drawable.sort_order_descending)
                    item.setAdditionalIconTint(PhotoSyncApp.getResourceForTheme(android.R.color.transparent, android.R.color.transparent))
                }
            }
        }

        /**
         * Builds the filter menu; ids 15000 to 15008 go to FilterPopupClickCallback, and the
         * checked item is the one whose bit value equals viewFilter. The display order is all,
         * photos, videos, RAW, JPG, PNG, HEIC, new, synced, with a separator between each. This
         * differs from the id order, where RAW is 15002 and videos 15003.
         */
        fun showFilterPopup(viewContainer: View) {
            val context = viewContainer.context
            val builder = CustomMenuPopup.Builder(context, viewContainer).triggerOnAnchorClick(false)

            val showAll = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_all))
            showAll.setId(15000)
            setMenuItemChecked(showAll, PhotoSyncPrefs.viewFilter == 0)

            val showPhotos = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_photos))
            showPhotos.setId(15001)
            setMenuItemChecked(showPhotos, PhotoSyncPrefs.viewFilter == 1)

            val showRaw = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_raw))
            showRaw.setId(15002)
            setMenuItemChecked(showRaw, PhotoSyncPrefs.viewFilter == 2)

            val showVideos = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_videos))
            showVideos.setId(15003)
            setMenuItemChecked(showVideos, PhotoSyncPrefs.viewFilter == 4)

            val showJpg = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_jpg))
            showJpg.setId(15004)
            setMenuItemChecked(showJpg, PhotoSyncPrefs.viewFilter == 8)

            val showPng = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_png))
            showPng.setId(15005)
            setMenuItemChecked(showPng, PhotoSyncPrefs.viewFilter == 16)

            val showHeic = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_heic))
            showHeic.setId(15006)
            setMenuItemChecked(showHeic, PhotoSyncPrefs.viewFilter == 32)

            val showNew = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_new))
            showNew.setId(15007)
            setMenuItemChecked(showNew, PhotoSyncPrefs.viewFilter == 64)

            val showSynced = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_synced))
            showSynced.setId(15008)
            setMenuItemChecked(showSynced, PhotoSyncPrefs.viewFilter == 128)

            builder.addMenuItem(showAll)
            builder.addGroupSeparator()
            builder.addMenuItem(showPhotos)
            builder.addGroupSeparator()
            builder.addMenuItem(showVideos)
            builder.addGroupSeparator()
            builder.addMenuItem(showRaw)
            builder.addGroupSeparator()
            builder.addMenuItem(showJpg)
            builder.addGroupSeparator()
            builder.addMenuItem(showPng)
            builder.addGroupSeparator()
            builder.addMenuItem(showHeic)
            builder.addGroupSeparator()
            builder.addMenuItem(showNew)
            builder.addGroupSeparator()
            builder.addMenuItem(showSynced)

            builder.setOnClick(FilterPopupClickCallback())
            val popup: CustomMenuPopup = builder.build()
            popup.show()
        }
    }


    /**
     * View type values returned by getItemViewType and matched in onCreateViewHolder;
     * getItemViewType never returns VIEW_TYPE_UNKNOWN.
     */
    companion object {
        private const val TAG = "AlbumContentAdapter"
        const val VIEW_TYPE_UNKNOWN = 0
        const val VIEW_TYPE_GRID_SQUARE = 1
        const val VIEW_TYPE_GRID_ASPECT = 2
        const val VIEW_TYPE_LIST = 3
        const val VIEW_TYPE_MOMENTS_HEADER = 4
        const val VIEW_TYPE_FILTERS = 5

        /**
         * Names threads "AsyncTask #1", "AsyncTask #2" and so on; the AtomicInteger keeps the
         * numbers distinct when threads are created concurrently.
         */
        private val sThreadFactory: ThreadFactory = object : ThreadFactory {
            private val mCount = AtomicInteger(1)
            override fun newThread(r: Runnable): Thread {
                return Thread(r, "AsyncTask #" + mCount.getAndIncrement())
            }
        }
    }

    /**
     * Source of resource strings in onBindViewHolder. It starts as the application context and,
     * being a var, can be replaced.
     */
    internal var context: Context = PhotoSyncApp.appContext
}
