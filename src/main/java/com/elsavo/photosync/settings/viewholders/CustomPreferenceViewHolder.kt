/*
 * Holds a plain preference row's icon, title, summary and frame views, found once by id at
 * construction, and reports the basic preference kind through viewtype.
 */
package com.elsavo.photosync.settings.viewholders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.elsavo.photosync.R

public class CustomPreferenceViewHolder : PreferenceViewHolder {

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
        // itemLayout is not looked up by id but taken as icon_frame's parent, so the layout must
        // nest the icon frame directly inside a LinearLayout or this cast throws.
        itemLayout = iconFrame.getParent() as LinearLayout
    }

    override fun viewtype(): Int {
        return VIEWHOLDER_PREFERENCE
    }
}
