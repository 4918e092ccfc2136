/*
 * Base preference for the app's settings rows. Each constructor applies the same custom layout and
 * drops the reserved icon space. internalOnBindViewHolder is an empty open hook that subclasses
 * override to bind their own views from a plain RecyclerView.ViewHolder.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet

import androidx.preference.Preference

import com.elsavo.photosync.R

open class PhotoSyncPreference : Preference {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs,  defStyle) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material
    }

    constructor(context: Context) : super(context) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material
    }

    /**
     * Takes the general ViewHolder type, so callers are not tied to PreferenceViewHolder.
     */
    open fun internalOnBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
    }
}
