/*
 * Builds a small themed action menu for a selection of media items, shown as a RecyclerView list
 * of rows. The constructor's remote flag fixes the ordered list of action codes in init.
 * getItemCount returns the size of that list, and onBindViewHolder turns each code into a title,
 * icon, tint, ripple background and click handler that forwards to the optional listener. Every
 * themed resource is picked from a light/dark pair through PhotoSyncApp.getResourceForTheme. The
 * callbacks carry no arguments, so the caller has to remember which items the menu was opened for.
 */
package com.elsavo.photosync.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

/**
 * mediaItems is read only for its size, which is appended to most titles; the element type T is
 * never inspected.
 */
class MediaContextActionAdapter<T> (private val context: Context, private val mediaItems: List<T>, private val listener: MediaContextActionListener?, remote:Boolean) : RecyclerView.Adapter<MediaContextActionAdapter.ViewHolder>() {

    /**
     * Holds action codes in display order, so an adapter position is used directly as an index
     * here. Remote gives VIEW, MARK_UNSYNCED, MARK_SYNCED, DELETE (4 rows). Local inserts MOVE and
     * COPY after VIEW (6 rows).
     */
    private val menuItems = ArrayList<Int>()
    private var isRemote = remote

    /**
     * VIEW is always first and DELETE always last, which matches the top and bottom ripple
     * backgrounds those two branches assign.
     */
    init {
        if (remote) {
            menuItems.clear()
            menuItems.add(BUTTON_VIEW)
            menuItems.add(BUTTON_MARK_UNSYNCED)
            menuItems.add(BUTTON_MARK_SYNCED)
            menuItems.add(BUTTON_DELETE)
        } else {
            menuItems.clear()
            menuItems.add(BUTTON_VIEW)
            menuItems.add(BUTTON_MOVE)
            menuItems.add(BUTTON_COPY)
            menuItems.add(BUTTON_MARK_UNSYNCED)
            menuItems.add(BUTTON_MARK_SYNCED)
            menuItems.add(BUTTON_DELETE)
        }
    }

    /**
     * Each row's click calls exactly one of these methods. Because the listener is nullable,
     * clicks do nothing when none was supplied. onMove and onCopy can only fire for a non-remote
     * adapter, since only that list contains those codes.
     */
    interface MediaContextActionListener {
        fun onViewItem()
        fun onMove()
        fun onCopy()
        fun onMarkUnsynced()
        fun onMarkSynced()
        fun onDelete()
    }

    /**
     * Every row inflates the same theme-selected layout, so viewType is ignored. attachToRoot is
     * false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MediaContextActionAdapter.ViewHolder {
        val inflater = LayoutInflater.from (context)
        val viewHolder = inflater.inflate(PhotoSyncApp.getResourceForTheme(R.layout.custom_menu_item_media_context_light,R.layout.custom_menu_item_media_context_dark), viewGroup, false)

        return ViewHolder(viewHolder)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // The code at this position selects the branch. Each branch sets the title, icon, tint,
        // background and click handler for that one action.
        val action = menuItems[position]
        when (action) {
            // VIEW is the only title without a count suffix, so it reads the same for one item or
            // many.
            BUTTON_VIEW -> {
                viewHolder.title.setText(R.string.viewer)
                viewHolder.icon.setImageResource(R.drawable.icon_media_view)
                ImageViewCompat.setImageTintList(viewHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(context, PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight,R.color.TBCustomMenuItemIconColorDark))))
                viewHolder.container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_top_menu_item_light,R.drawable.custom_menu_ripple_top_menu_item_dark))
                viewHolder.container.setOnClickListener {
                    this.listener?.onViewItem()
                }
            }
            BUTTON_MOVE -> {
                var buttonTitle = PhotoSyncApp.appContext.getString(R.string.move)
                // A count suffix is added only for multiple items. For example, three items give
                // the move string followed by " (3)". A single item, or an empty list, keeps the
                // plain string.
                if (mediaItems.count() > 1) {
                    buttonTitle = buttonTitle.plus(" (" + mediaItems.count() + ")")
                }
                viewHolder.title.setText(buttonTitle)
                viewHolder.icon.setImageResource(R.drawable.icon_media_move)
                ImageViewCompat.setImageTintList(viewHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(context,PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight,R.color.TBCustomMenuItemIconColorDark))))
                viewHolder.container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_menu_item_light,R.drawable.custom_menu_ripple_menu_item_dark))
                viewHolder.container.setOnClickListener {
                    this.listener?.onMove()
                }
            }
            // COPY deliberately shares the move icon and the normal tint. Only the title and the
            // onCopy callback distinguish it from MOVE.
            BUTTON_COPY -> {
                var buttonTitle = PhotoSyncApp.appContext.getString(R.string.copy)
                if (mediaItems.count() > 1) {
                    buttonTitle = buttonTitle.plus(" (" + mediaItems.count() + ")")
                }
                viewHolder.title.setText(buttonTitle)
                viewHolder.icon.setImageResource(R.drawable.icon_media_move)
                ImageViewCompat.setImageTintList(viewHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(context,PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight,R.color.TBCustomMenuItemIconColorDark))))
                viewHolder.container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_menu_item_light,R.drawable.custom_menu_ripple_menu_item_dark))
                viewHolder.container.setOnClickListener {
                    this.listener?.onCopy()
                }
            }
            // Mark-unsynced shares the mark icon with mark-synced but uses its own MarkNew tint
            // pair, so the two rows are told apart by colour as well as by text.
            BUTTON_MARK_UNSYNCED -> {
                var buttonTitle = PhotoSyncApp.appContext.getString(R.string.mark_as_new)
                if (mediaItems.count() > 1) {
                    buttonTitle = buttonTitle.plus(" (" + mediaItems.count() + ")")
                }
                viewHolder.title.setText(buttonTitle)
                viewHolder.icon.setImageResource(R.drawable.icon_media_mark)
                ImageViewCompat.setImageTintList(viewHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(context,PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorMarkNewLight,R.color.TBCustomMenuItemIconColorMarkNewDark))))
                viewHolder.container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_menu_item_light,R.drawable.custom_menu_ripple_menu_item_dark))
                viewHolder.container.setOnClickListener {
                    this.listener?.onMarkUnsynced()
                }
            }
            // Same layout as mark-unsynced, but with the standard icon tint and the onMarkSynced
            // callback.
            BUTTON_MARK_SYNCED -> {
                var buttonTitle = PhotoSyncApp.appContext.getString(R.string.mark_as_synced)
                if (mediaItems.count() > 1) {
                    buttonTitle = buttonTitle.plus(" (" + mediaItems.count() + ")")
                }
                viewHolder.title.setText(buttonTitle)
                viewHolder.icon.setImageResource(R.drawable.icon_media_mark)
                ImageViewCompat.setImageTintList(viewHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(context,PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight,R.color.TBCustomMenuItemIconColorDark))))
                viewHolder.container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_menu_item_light,R.drawable.custom_menu_ripple_menu_item_dark))
                viewHolder.container.setOnClickListener {
                    this.listener?.onMarkSynced()
                }
            }
            // DELETE is the only branch that changes the title's text appearance. It also uses its
            // own delete icon tint and the bottom ripple background.
            BUTTON_DELETE -> {
                var buttonTitle = PhotoSyncApp.appContext.getString(R.string.delete)
                if (mediaItems.count() > 1) {
                    buttonTitle = buttonTitle.plus(" (" + mediaItems.count() + ")")
                }
                viewHolder.title.setText(buttonTitle)
                TextViewCompat.setTextAppearance(viewHolder.title, PhotoSyncApp.getResourceForTheme(R.style.CustomMenuItemMediaContextDeleteLight,R.style.CustomMenuItemMediaContextDeleteDark))
                viewHolder.icon.setImageResource(R.drawable.icon_media_delete)
                ImageViewCompat.setImageTintList(viewHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(context,PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorDeleteLight,R.color.TBCustomMenuItemIconColorDeleteDark))))
                viewHolder.container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_bottom_menu_item_light,R.drawable.custom_menu_ripple_bottom_menu_item_dark))
                viewHolder.container.setOnClickListener {
                    this.listener?.onDelete()
                }
            }
        }
    }

    /**
     * Returns 4 for a remote adapter and 6 for a local one. The list never changes after init.
     */
    override fun getItemCount(): Int {
        return menuItems.size
    }

    /**
     * Looks up the three views once per inflated row. Both the light and the dark layout must
     * define the ids title, additionalIcon and container.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        var title: AppCompatTextView = v.findViewById(R.id.title)
        var icon: AppCompatImageView = v.findViewById(R.id.additionalIcon)
        var container: LinearLayoutCompat = v.findViewById(R.id.container)
        var viewType = 0

    }

    /**
     * These codes are identifiers, not positions. COPY is 5 yet appears second-to-third in the
     * local list, because placement comes only from the order of the adds in init.
     */
    companion object {
        private const val TAG = "MediaContextActionAdapter"
        private const val BUTTON_VIEW = 0
        private const val BUTTON_MOVE = 1
        private const val BUTTON_MARK_UNSYNCED = 2
        private const val BUTTON_MARK_SYNCED = 3
        private const val BUTTON_DELETE = 4
        private const val BUTTON_COPY = 5
    }
}
