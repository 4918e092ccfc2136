/*
 * Base for the preference row holders; each subclass's viewtype returns one of the numeric kinds
 * listed in the companion, so code can tell holder kinds apart by number.
 */
package com.elsavo.photosync.settings.viewholders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

public abstract class PreferenceViewHolder : RecyclerView.ViewHolder {

    public companion object {

        public val VIEWHOLDER_PREFERENCE: Int = 1
        public val VIEWHOLDER_PREFERENCE_CATEGORY: Int = 2
        public val VIEWHOLDER_PREFERENCE_SWITCH: Int = 3
        public val VIEWHOLDER_PREFERENCE_ICON_END: Int = 4
        public val VIEWHOLDER_PREFERENCE_SELECTABLE: Int = 5
    }

    public abstract fun viewtype(): Int

    public constructor(itemView: View) : super(itemView) {
    }
}
