/*
 * A ListPreference whose only change is the top-level layout. Each of its four constructors passes
 * its arguments to the matching superclass constructor and then sets layoutResource. The same
 * layout therefore applies whether the preference is inflated from XML or created in code.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import com.elsavo.photosync.R

class TopLevelListPreference : ListPreference {

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.preference_top_level
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        layoutResource = R.layout.preference_top_level
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.preference_top_level
    }

    constructor(context: Context?) : super(context) {
        layoutResource = R.layout.preference_top_level
    }
}
