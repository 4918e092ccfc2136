/*
 * Builds a two-row menu for one Location, with an edit row followed by a delete row. The init
 * block fills menuItems with the button ids, and getItemCount reports its size. onBindViewHolder
 * styles each row from its id and wires the row's click to the matching LocationEditmenuListener
 * callback. Each layout, style, color and background comes from passing a light and a dark
 * resource to PhotoSyncApp.getResourceForTheme.
 */
package com.elsavo.photosync.settings.adapters

import android.content.Context
import android.content.DialogInterface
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
import com.elsavo.photosync.data.Location

class LocationEditmenuAdapter(private val context: Context, private val location: Location, private val listener: LocationEditmenuListener?) : RecyclerView.Adapter<LocationEditmenuAdapter.ViewHolder>() {

    /**
     * Callbacks for the two rows; this adapter always passes null for dialog, along with the
     * Location given to its constructor.
     */
    interface LocationEditmenuListener {
        fun onEdit(dialog: DialogInterface?, location: Location)
        fun onDelete(dialog: DialogInterface?, location: Location)
    }
    /**
     * Button ids stored in menuItems; onBindViewHolder switches on these values to decide how to
     * style and wire a row.
     */
    companion object {
        private const val TAG = "LocationEditmenuAdapter"
        private const val BUTTON_EDIT = 1
        private const val BUTTON_DELETE = 2
    }
    /**
     * Maps positions to buttons: index 0 is edit and index 1 is delete, so the list's order sets
     * both the row order and the row count.
     */
    private var menuItems: ArrayList<Int> = ArrayList()

    /**
     * Holds the three views that each bind touches; the lookups happen once, when the holder is
     * created.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var viewType: Int = 0
        lateinit var title: AppCompatTextView
        lateinit var icon: AppCompatImageView
        lateinit var container: LinearLayoutCompat
        init {
            title = v.findViewById(R.id.title)
            icon = v.findViewById(R.id.additionalIcon)
            container = v.findViewById(R.id.container)
        }
    }

    init {
        menuItems.clear()
        menuItems.add(BUTTON_EDIT)
        menuItems.add(BUTTON_DELETE)
    }

    /**
     * Every row uses the same layout, so viewType is ignored; inflation uses the constructor's
     * context rather than the context of viewGroup.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(context)
            .inflate(PhotoSyncApp.getResourceForTheme(R.layout.custom_menu_item_fullwidth_light, R.layout.custom_menu_item_fullwidth_dark), viewGroup, false)
        return ViewHolder(v)
    }

    /**
     * Rows are recycled, so each branch sets the text, style, icon, tint, background and click
     * listener again rather than relying on earlier values. Edit gets the top-row background and
     * delete the bottom-row one, which matches their positions 0 and 1.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        when (menuItems[position]) {
            BUTTON_EDIT -> {
                viewHolder.title.setText(R.string.edit)
                TextViewCompat.setTextAppearance(viewHolder.title, PhotoSyncApp.getResourceForTheme(R.style.CustomMenuItemMediaContextLight, R.style.CustomMenuItemMediaContextDark))
                viewHolder.icon.setImageResource(R.drawable.icon_schedule_edit)
                ImageViewCompat.setImageTintList(viewHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(context, PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))))
                viewHolder.container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_top_menu_item_light, R.drawable.custom_menu_ripple_top_menu_item_dark))
                // When listener is null, a click does nothing.
                viewHolder.container.setOnClickListener { listener?.onEdit(null, location) }
            }
            BUTTON_DELETE -> {
                viewHolder.title.setText(R.string.delete)
                TextViewCompat.setTextAppearance(viewHolder.title, PhotoSyncApp.getResourceForTheme(R.style.CustomMenuItemMediaContextDeleteLight, R.style.CustomMenuItemMediaContextDeleteDark))
                viewHolder.icon.setImageResource(R.drawable.icon_media_delete)
                ImageViewCompat.setImageTintList(viewHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(context, PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorDeleteLight, R.color.TBCustomMenuItemIconColorDeleteDark))))
                viewHolder.container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_bottom_menu_item_light, R.drawable.custom_menu_ripple_bottom_menu_item_dark))
                viewHolder.container.setOnClickListener { listener?.onDelete(null, location) }
            }
        }
    }

    /**
     * menuItems is private and only filled in init, so this is 2.
     */
    override fun getItemCount(): Int {
        return menuItems.size
    }

}
