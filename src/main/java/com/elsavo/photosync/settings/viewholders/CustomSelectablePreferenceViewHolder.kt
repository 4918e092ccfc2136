/*
 * Holds a selectable preference row whose end image serves as a check mark, and tells registered
 * listeners when the row is selected. Selecting shows that image with a checked drawable and,
 * unless suppressed, notifies each listener with groupId and this holder; deselecting only hides
 * the image.
 */
package com.elsavo.photosync.settings.viewholders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

import java.util.ArrayList

public class CustomSelectablePreferenceViewHolder : PreferenceViewHolder {

    public var icon: AppCompatImageView
    public var iconFrame: LinearLayout
    public var iconEnd: AppCompatImageView
    public var title: TextView
    public var summary: TextView
    public var widgetFrame: LinearLayout
    public var itemLayout: LinearLayout
    /**
     * Stays 0 until a caller assigns it, so set it before any notifying select.
     */
    public var groupId: Int = 0
    /**
     * A plain list, so registering one listener twice makes it hear each selection twice, in
     * registration order.
     */
    private var listeners: ArrayList<PreferenceSelectionListener>

    public constructor(itemView: View) : super(itemView) {
        listeners = ArrayList()
        icon = itemView.findViewById(android.R.id.icon)
        iconFrame = itemView.findViewById(R.id.icon_frame)
        iconEnd = itemView.findViewById(R.id.icon_end)
        title = itemView.findViewById(android.R.id.title)
        summary = itemView.findViewById(android.R.id.summary)
        widgetFrame = itemView.findViewById(android.R.id.widget_frame)
        itemLayout = iconFrame.getParent() as LinearLayout
    }

    override fun viewtype(): Int {
        return VIEWHOLDER_PREFERENCE_SELECTABLE
    }

    public fun addPreferenceSelectionListener(listener: PreferenceSelectionListener) {
        listeners.add(listener)
    }

    public fun hideSummary() {
        // GONE rather than INVISIBLE, so the summary gives up its space in the row.
        summary.setVisibility(View.GONE)
    }

    /**
     * With false only the check mark changes and no listener is called.
     */
    public fun select(withNotification: Boolean) {
        if (iconEnd != null) {
            iconEnd.setVisibility(View.VISIBLE)
            // Passes both the light and dark checked drawables to getResourceForTheme and uses the
            // one it returns.
            iconEnd.setBackgroundResource(PhotoSyncApp.INSTANCE.getResourceForTheme(R.drawable.listview_checked_light,
                    R.drawable.listview_checked_dark))

            if (withNotification) {
                for (listener in listeners) {
                    listener.onPreferenceSelected(groupId, this)
                }
            }
        }
    }

    /**
     * Behaves like select(true): listeners are always notified.
     */
    public fun select() {
        if (iconEnd != null) {
            iconEnd.setVisibility(View.VISIBLE)
            iconEnd.setBackgroundResource(PhotoSyncApp.INSTANCE.getResourceForTheme(R.drawable.listview_checked_light,
                    R.drawable.listview_checked_dark))

            for (listener in listeners) {
                listener.onPreferenceSelected(groupId, this)
            }
        }
    }

    /**
     * Calls no listener; the checked background stays set until the next select.
     */
    public fun deselect() {
        if (iconEnd != null) {
            iconEnd.setVisibility(View.GONE)
        }
    }
}
