/*
 * Shows a list of PhotoSyncPreference objects in a RecyclerView, using one of four row layouts
 * chosen from each item's class and its layoutOrientation. getItemViewType maps each item to a
 * view-type constant, and onCreateViewHolder inflates the matching layout into a
 * MaterialViewHolder. onBindViewHolder lets the preference bind itself first, then writes the
 * title, the summary and the icon-frame visibility. Callers of getItems share the backing list by
 * reference, and the list can be replaced with setData or reordered with swapItems.
 */
package com.elsavo.photosync.settings.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.R
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.PhotoSyncPreference

import java.util.Collections

class CustomPreferenceAdapter(
    private var preferences: ArrayList<PhotoSyncPreference>,
    val parent: FragmentActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View-type ids that getItemViewType returns and onCreateViewHolder matches; any value other
     * than 1, 2 or 3, including VIEWTYPE_CUSTOM_PREFERENCE, falls through to the horizontal custom
     * layout.
     */
    companion object {
        val VIEWTYPE_CUSTOM_PREFERENCE = 0
        val VIEWTYPE_CUSTOM_PREFERENCE_VERTICAL = 1
        val VIEWTYPE_EDITABLE_PREFERENCE = 2
        val VIEWTYPE_EDITABLE_PREFERENCE_VERTICAL = 3
        val TAG = "CustomPreferenceAdapter"
    }

    /**
     * All four layouts share this holder, so each one has to supply views with these five ids; the
     * lookups run once per holder, and later binds reuse the stored references.
     */
    class MaterialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var icon: AppCompatImageView
        var iconFrame: LinearLayout
        var title: TextView
        var summary: TextView
        var widgetFrame: LinearLayout

        init {
            icon = itemView.findViewById(android.R.id.icon)
            iconFrame = itemView.findViewById(R.id.icon_frame)
            title = itemView.findViewById(android.R.id.title)
            summary = itemView.findViewById(android.R.id.summary)
            widgetFrame = itemView.findViewById(android.R.id.widget_frame)
        }
    }

    /**
     * Unmatched types take the last branch, so both 0 and any unknown value inflate
     * preference_custom_material. Passing attachToRoot false lets RecyclerView attach the row
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == VIEWTYPE_EDITABLE_PREFERENCE) {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.preference_custom_editable, parent, false)
            holder = MaterialViewHolder(v)
        }
        else if (viewType == VIEWTYPE_EDITABLE_PREFERENCE_VERTICAL) {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.preference_custom_editable_vertical, parent, false)
            holder = MaterialViewHolder(v)
        }
        else if (viewType == VIEWTYPE_CUSTOM_PREFERENCE_VERTICAL) {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.preference_custom_material_vertical, parent, false)
            holder = MaterialViewHolder(v)
        }
        else {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.preference_custom_material, parent, false)
            holder = MaterialViewHolder(v)
        }
        return holder
    }

    /**
     * Editable preferences are tested first, and every other item is cast to CustomPreference; any
     * orientation other than LinearLayout.HORIZONTAL selects the vertical variant. For example, an
     * editable item with VERTICAL orientation gives 3.
     */
    override fun getItemViewType(position: Int): Int {
        if (preferences[position] is CustomEditablePreference) {
            if ((preferences[position] as CustomEditablePreference).layoutOrientation == LinearLayout.HORIZONTAL) {
                return VIEWTYPE_EDITABLE_PREFERENCE
            } else {
                return VIEWTYPE_EDITABLE_PREFERENCE_VERTICAL
            }
        } else {
            if ((preferences[position] as CustomPreference).layoutOrientation == LinearLayout.HORIZONTAL) {
                return VIEWTYPE_CUSTOM_PREFERENCE
            } else {
                return VIEWTYPE_CUSTOM_PREFERENCE_VERTICAL
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Instructions for setting the view contents if the PhotoSyncPreference class is used
        preferences[position].internalOnBindViewHolder(holder)
        // The cast holds because onCreateViewHolder builds only MaterialViewHolder.
        // internalOnBindViewHolder has already run, so the title text, summary visibility and
        // icon-frame visibility set below replace anything it wrote to those views.
        val materialViewHolder = holder as MaterialViewHolder
        materialViewHolder.title.text = preferences[position].title
        // A null or empty summary sets the view to GONE so the row collapses to the title. For
        // example, "" hides it, while "Daily" is shown.
        val summary = preferences[position].summary
        if (summary != null) {
            if (summary.isNotEmpty()) {
                materialViewHolder.summary.text = summary
                materialViewHolder.summary.visibility = View.VISIBLE
            } else {
                materialViewHolder.summary.visibility = View.GONE
            }
        } else {
            materialViewHolder.summary.visibility = View.GONE
        }

        // Only the frame's visibility depends on the icon; no drawable is assigned here.
        if (preferences[position].icon != null) {
            materialViewHolder.iconFrame.visibility = View.VISIBLE
        } else {
            materialViewHolder.iconFrame.visibility = View.GONE
        }
    }

    /**
     * Keeps the caller's list reference without copying it, so later changes the caller makes to
     * prefs show up here; notifyDataSetChanged rebinds every row.
     */
    fun setData(prefs: ArrayList<PhotoSyncPreference>) {
        preferences = prefs
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return preferences.size
    }

    override fun getItemId(position: Int): Long {
        return -1
    }

    /**
     * Swaps the entries in the backing list only and sends no notification, so the caller has to
     * report the move (for example with notifyItemMoved) before the rows redraw. For example,
     * swapItems(0, 2) on [a, b, c] gives [c, b, a]. Out-of-range indices make Collections.swap
     * throw IndexOutOfBoundsException.
     */
    fun swapItems(itemFrom: Int, itemTo: Int) {
        Collections.swap(preferences, itemFrom, itemTo)
    }

    /**
     * Returns the backing list itself, so the caller sees every swap and every list replaced
     * through setData.
     */
    fun getItems(): List<Preference> {
        return preferences
    }


    /**
     * A property named items would compile to a JVM getter called getItems, which would clash with
     * the function above; JvmName renames that getter to itemsValue.
     */
    val items: List<Preference>
        @JvmName("itemsValue") get() = getItems()
}
