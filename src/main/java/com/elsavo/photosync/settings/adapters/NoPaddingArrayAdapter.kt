package com.elsavo.photosync.settings.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

/**
 * Array adapter whose selected item is drawn without padding, so a spinner lines up with the
 * text of the rows around it. The drop-down rows keep their padding.
 */
class NoPaddingArrayAdapter<T>(context: Context, resource: Int, objects: List<T>) :
    ArrayAdapter<T>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        view.setPadding(0, view.paddingTop, 0, view.paddingBottom)
        return view
    }
}
