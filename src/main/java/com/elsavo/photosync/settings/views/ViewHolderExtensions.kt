/*
 * Finds a child view by id in any view holder. PreferenceViewHolder's own member lookup takes
 * precedence over this extension, so the call doesn't recurse.
 */
package com.elsavo.photosync.settings.views

import android.view.View

import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.ViewHolder.findViewById(id: Int): View? {
    return if(this is PreferenceViewHolder) {
        this.findViewById(id)
    } else {
        itemView.findViewById<View>(id)
    }
}
