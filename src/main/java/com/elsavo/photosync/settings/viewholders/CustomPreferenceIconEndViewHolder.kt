/*
 * Holds a preference row's views, including a second image at the row's end, found once by id at
 * construction, and reports the icon-end kind through viewtype.
 */
package com.elsavo.photosync.settings.viewholders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.elsavo.photosync.R

public class CustomPreferenceIconEndViewHolder : PreferenceViewHolder {

    public var icon: AppCompatImageView
    public var iconFrame: LinearLayout
    public var iconEnd: AppCompatImageView
    public var title: TextView
    public var summary: TextView
    public var widgetFrame: LinearLayout
    public var itemLayout: LinearLayout

    public constructor(itemView: View) : super(itemView) {
        icon = itemView.findViewById(android.R.id.icon)
        iconFrame = itemView.findViewById(R.id.icon_frame)
        // Like icon_frame, icon_end comes from the app's own R ids, so any layout passed in must
        // define both.
        iconEnd = itemView.findViewById(R.id.icon_end)
        title = itemView.findViewById(android.R.id.title)
        summary = itemView.findViewById(android.R.id.summary)
        widgetFrame = itemView.findViewById(android.R.id.widget_frame)
        itemLayout = iconFrame.getParent() as LinearLayout
    }

    override fun viewtype(): Int {
        return VIEWHOLDER_PREFERENCE_ICON_END
    }
}
