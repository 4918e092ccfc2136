/*
 * Holds a category row's views, found once by id when the holder is built so binding code can
 * reach them directly, and reports the category kind through viewtype.
 */
package com.elsavo.photosync.settings.viewholders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.elsavo.photosync.R

public class CustomPreferenceCategoryViewHolder : PreferenceViewHolder {

    public var icon: AppCompatImageView
    public var iconFrame: LinearLayout
    public var title: TextView
    public var summary: TextView
    public var widgetFrame: LinearLayout
    public var itemLayout: LinearLayout

    public constructor(itemView: View) : super(itemView) {
        icon = itemView.findViewById(android.R.id.icon)
        iconFrame = itemView.findViewById(R.id.icon_frame)
        title = itemView.findViewById(android.R.id.title)
        summary = itemView.findViewById(android.R.id.summary)
        widgetFrame = itemView.findViewById(android.R.id.widget_frame)
        // The icon frame's direct parent must be a LinearLayout, or this cast throws while the
        // holder is being built.
        itemLayout = iconFrame.getParent() as LinearLayout
    }

    override fun viewtype(): Int {
        return VIEWHOLDER_PREFERENCE_CATEGORY
    }
}
