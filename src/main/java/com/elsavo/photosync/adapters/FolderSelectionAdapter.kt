/*
 * Shows a list of DeviceAlbum items in a RecyclerView, choosing one of three row layouts from each
 * item's exact runtime class and marking the active item with a checkmark. getItemViewType picks
 * the layout, onCreateViewHolder inflates it, ViewHolder looks up the row's optional views, and
 * onBindViewHolder fills them based on the item's class and on whether newFolder is set. The
 * selection is stored in each album's isActive flag. setActiveFolder rewrites that flag across the
 * list and getActiveFolder reads it back, but neither redraws rows, so callers must notify the
 * adapter afterwards.
 */
package com.elsavo.photosync.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.services.ComputerFolder
import com.elsavo.photosync.services.DeviceAlbum
import com.elsavo.photosync.services.IOSAlbum

/**
 * albums is a public var that every method reads directly, so replacing or editing it only shows
 * on screen after the caller notifies the adapter.
 */
class FolderSelectionAdapter(private val context: Context, var albums:ArrayList<DeviceAlbum>) : RecyclerView.Adapter<FolderSelectionAdapter.ViewHolder>() {

    /**
     * These values are returned by getItemViewType, and RecyclerView passes the same value back to
     * onCreateViewHolder as viewType.
     */
    companion object {
        val VIEWTYPE_MULTILINE = 0
        val VIEWTYPE_SINGLELINE = 1
        val VIEWTYPE_ALBUM = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view: View
        val viewHolder: ViewHolder
        // Any value other than MULTILINE or ALBUM, including SINGLELINE, falls through to the
        // single-line layout.
        if(viewType == VIEWTYPE_MULTILINE) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.folderselection_row, parent, false)
            viewHolder = ViewHolder(view)
        }
        else if(viewType == VIEWTYPE_ALBUM){
            view = LayoutInflater.from(parent.context).inflate(R.layout.albumlist_phone_row, parent, false)
            viewHolder = ViewHolder(view)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.folderselection_row_singleline, parent, false)
            viewHolder = ViewHolder(view)
        }
        return viewHolder
    }

    /**
     * Both checks compare the exact javaClass, so a subclass of ComputerFolder or IOSAlbum matches
     * neither branch and gets SINGLELINE. For example, a ComputerFolder whose path is "" gets
     * SINGLELINE, while one whose path is "a/b" gets MULTILINE.
     */
    override fun getItemViewType(position: Int): Int {
        var item = getItemAtPosition(position)
        if(item.javaClass == ComputerFolder::class.java) {
            if ((item as ComputerFolder).path != null && item.path.length > 0) {
                return VIEWTYPE_MULTILINE
            }
            return VIEWTYPE_SINGLELINE
        } else if(item.javaClass == IOSAlbum::class.java) {
            return VIEWTYPE_ALBUM
        }
        return VIEWTYPE_SINGLELINE
    }

    override fun getItemCount() = albums.size

    fun getItemAtPosition(position: Int): DeviceAlbum {
        return albums[position]
    }

    /**
     * Returns the first album with isActive set, or null when none is set or the list is empty.
     */
    fun getActiveFolder(): DeviceAlbum? {
        for (album in albums) {
            if (album.isActive) {
                return album
            }
        }
        return null
    }

    /**
     * Matching uses ==, so every album equal to folder becomes active. If folder is not in the
     * list, every album is cleared.
     */
    fun setActiveFolder(folder: DeviceAlbum) {
        for (album in albums) {
            if (album == folder) {
                album.isActive = true
            } else {
                album.isActive = false
            }
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        var item = getItemAtPosition(position)
        // Colours are set again on every bind because recycled rows may carry state from an
        // earlier item.
        viewHolder.title?.setTextColor(ResourcesCompat.getColor(context.resources, PhotoSyncApp.getResourceForTheme(R.color.TBTextColorLight, R.color.TBTextColorDark), null))
        viewHolder.path?.setTextColor(ResourcesCompat.getColor(context.resources, PhotoSyncApp.getResourceForTheme(R.color.TBTextColorLight, R.color.TBTextColorDark), null))

        if(item.javaClass == ComputerFolder::class.java) {
            // When newFolder has text it replaces the title, and the path is not written.
            if (item.newFolder.isNullOrEmpty()) {
                val folder = item as ComputerFolder
                viewHolder.title?.text = folder.title
                // The path is written only when it is non-empty, the same test getItemViewType
                // uses to choose the multiline layout.
                if (folder.path != null && folder.path.length > 0) {
                    viewHolder.path?.text = folder.path
                }
                if (folder.isAlbum) {
                    viewHolder.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.album_settings_light,R.drawable.album_settings_dark))
                }
                // If an item is both an album and a folder, the folder icon wins because it is set
                // last.
                if (folder.isFolder) {
                    viewHolder.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.folder_settings_light,R.drawable.folder_settings_dark))
                }
            } else {
                viewHolder.title?.text = item.newFolder
                val folder = item as ComputerFolder
                if (folder.isAlbum) {
                    viewHolder.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.album_settings_light,R.drawable.album_settings_dark))
                }
                if (folder.isFolder) {
                    viewHolder.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.folder_settings_light,R.drawable.folder_settings_dark))
                }
            }
        }
        else if(item.javaClass == IOSAlbum::class.java) {
            if (item.newFolder.isNullOrEmpty()) {
                val album = item as IOSAlbum
                viewHolder.title?.text = album.name
                if (album.isAlbum) {

                    // The border is applied before the poster load so it frames both the
                    // placeholder and the loaded image.
                    viewHolder.thumbnail?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.albumlist_icon_border_light,R.drawable.albumlist_icon_border_dark))
                    val thumbnail = viewHolder.thumbnail
                    val sendProvider = PhotoSyncApp.sendProvider
                    // Without a sendProvider no image is requested, and the thumbnail keeps
                    // whatever image it already had.
                    if(thumbnail != null && sendProvider != null) {
                        // For example, basePath B and id 7 give "B/posterImageRemote/7".
                        val posterUrl = String.format(
                            "%1\$s/posterImageRemote/%2\$s",
                            sendProvider.basePath,
                            album.id
                        )
                        // Glide is given the application context, so the request is not bound to
                        // this view's screen lifecycle. The placeholder shows until the bitmap
                        // arrives, and the bitmap is centre-cropped into the thumbnail.
                        Glide.with(PhotoSyncApp.appContext)
                            .asBitmap()
                            .load(posterUrl)
                            .placeholder(PhotoSyncApp.getResourceForTheme(
                                    R.drawable.album_list_light, R.drawable.album_list_dark))
                            .centerCrop()
                            .into(thumbnail)
                    }
                }
                // Only folders get the child indicator. Every other case hides it with GONE so a
                // recycled row does not keep a stale arrow.
                if (album.isFolder) {
                    viewHolder.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.folder_list_light,R.drawable.folder_list_dark))
                    viewHolder.thumbnail?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.albumlist_icon_border_light,R.drawable.albumlist_icon_border_dark))
                    viewHolder.childIndicator?.imageTintList = PhotoSyncApp.buttonImageColorStateList(
                        R.color.TBChangeLevelIndicatorColorLight,
                        R.color.TBChangeLevelIndicatorColorDark
                    )
                    viewHolder.childIndicator?.visibility = View.VISIBLE
                } else {
                    viewHolder.childIndicator?.visibility = View.GONE
                }
            } else {
                // Rows that carry a newFolder name use fixed icons and never load a remote poster.
                viewHolder.title?.text = item.newFolder
                val album = item as IOSAlbum
                if (album.isAlbum) {
                    viewHolder.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.album_list_light,R.drawable.album_list_dark))
                    viewHolder.childIndicator?.visibility = View.GONE
                } else if (album.isFolder) {
                    viewHolder.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.folder_list_light,R.drawable.folder_list_dark))
                    viewHolder.thumbnail?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.albumlist_icon_border_light,R.drawable.albumlist_icon_border_dark))
                    viewHolder.childIndicator?.imageTintList = PhotoSyncApp.buttonImageColorStateList(
                        R.color.TBChangeLevelIndicatorColorLight,
                        R.color.TBChangeLevelIndicatorColorDark
                    )
                    viewHolder.childIndicator?.visibility = View.VISIBLE
                } else {
                    viewHolder.childIndicator?.visibility = View.GONE
                }
            }
        }
        else {
            // Items of any other class show newFolder as the title with the album-settings icon.
            viewHolder.title?.text = item.newFolder
            viewHolder.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.album_settings_light,R.drawable.album_settings_dark))
        }
        // INVISIBLE, unlike GONE, keeps the checkmark's space in the layout, so row content does
        // not shift as the selection changes.
        if (item.isActive) {
            viewHolder.checkmark?.visibility = View.VISIBLE
        } else {
            viewHolder.checkmark?.visibility = View.INVISIBLE
        }
    }


    /**
     * Ids follow position, so an item's id changes whenever it moves in albums.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each view is nullable because the three layouts do not all contain the same views.
     * onBindViewHolder therefore uses ?. on each one.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var thumbnail: AppCompatImageView? = null
        var title: AppCompatTextView? = null
        var path: AppCompatTextView? = null
        var checkmark: AppCompatImageView? = null
        var childIndicator: AppCompatImageView? = null

        /**
         * The checkmark image is chosen once when the holder is created, not on each bind.
         */
        init {
            // Find all views ids
            thumbnail = v.findViewById(R.id.list_image) as AppCompatImageView?
            title = v.findViewById(R.id.title) as AppCompatTextView?
            path = v.findViewById(R.id.path) as AppCompatTextView?
            checkmark = v.findViewById(R.id.checkmark) as AppCompatImageView?
            checkmark?.setImageResource(
                PhotoSyncApp.getResourceForTheme(R.drawable.listview_checked_light,R.drawable.listview_checked_dark))

            childIndicator = v.findViewById(R.id.child_indicator) as AppCompatImageView?
        }
    }
}
