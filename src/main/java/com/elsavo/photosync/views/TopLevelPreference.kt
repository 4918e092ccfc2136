/*
 * A Preference using the top-level layout that attaches its stored long-click and click listeners
 * directly to the title and summary TextViews. The listeners are only stored when set and read in
 * onBindViewHolder, so one set after binding applies from the next bind onward. A long-click
 * listener also makes both texts wrap instead of ending in an ellipsis.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.elsavo.photosync.R

/**
 * Top level preference entry
 */
class TopLevelPreference : Preference {

    private var _listener: View.OnLongClickListener? = null
    private var _clickListener: View.OnClickListener? = null

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.preference_top_level
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.preference_top_level
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.preference_top_level
    }

    constructor(context: Context?) : super(context) {
        layoutResource = R.layout.preference_top_level
    }

    /**
     * Only stored. It is attached to the text views the next time the row is bound.
     */
    fun setOnLongClickListener(v: View.OnLongClickListener?) {
        _listener = v
    }

    fun setOnClickClistener(v: View.OnClickListener?) {
        _clickListener = v
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        _listener?.also {
            // Both the title and the summary get the long-click listener, so a long press on
            // either text reaches it.
            val textView1 = holder?.findViewById(android.R.id.title) as TextView
            textView1?.setOnLongClickListener(_listener)
            textView1?.isSingleLine = false
            textView1?.setEllipsize(null)

            val textView2 = holder?.findViewById(android.R.id.summary) as TextView
            textView2?.setOnLongClickListener(_listener)
            textView2?.isSingleLine = false
            textView2?.setEllipsize(null)
        }
        // The click listener goes on the two text views only. Taps on those texts reach it, while
        // the rest of the row keeps the base Preference's click handling.
        _clickListener?.also {
            (holder?.findViewById(android.R.id.title) as TextView)?.setOnClickListener(_clickListener)
            (holder?.findViewById(android.R.id.summary) as TextView)?.setOnClickListener(_clickListener)
        }

    }
}
