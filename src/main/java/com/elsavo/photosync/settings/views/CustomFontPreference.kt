/*
 * Shows a preference whose title and summary can be drawn in a font loaded from a resource ID.
 * Changing fontID or fontStyle runs applyFontSettings, and so does each bind of the view holder.
 * applyFontSettings posts its work to uiScope and sets the typeface on titleView and summaryView
 * when those views exist. The applyToTitle and applyToSummary flags pick which of the two gets the
 * font, and the other is reset to the default typeface. Changing a flag alone restyles nothing
 * until the next bind or font change.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.R

import kotlinx.coroutines.launch

class CustomFontPreference : CustomPreference {

    private var applyToTitle: Boolean = true
    private var applyToSummary: Boolean = false

    /**
     * -1 is the unset value; any ID that names no font resource becomes a null typeface in
     * applyFontSettings.
     */
    var fontID: Int = -1
        set(value) {
            field = value
            applyFontSettings()
        }

    var fontStyle: Int = Typeface.NORMAL
        set(value) {
            field = value
            applyFontSettings()
        }

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_font
    }

    private fun applyFontSettings() {
        // The coroutine reads fontID, fontStyle and the flags when it runs, not when it is
        // launched, so several quick changes all apply the latest values.
        uiScope.launch {
            // Falls back to the default typeface when the font resource cannot be found.
            val fontFamily: Typeface? = try {
                ResourcesCompat.getFont(context, fontID)
            } catch (e: Resources.NotFoundException) {
                null
            }
            if (applyToTitle) {
                titleView?.setTypeface(fontFamily, fontStyle)
            } else {
                titleView?.setTypeface(null, Typeface.NORMAL)
            }
            if (applyToSummary) {
                summaryView?.setTypeface(fontFamily, fontStyle)
            } else {
                summaryView?.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    override fun internalOnBindViewHolder(holder: RecyclerView.ViewHolder) {
        super.internalOnBindViewHolder(holder)

        applyFontSettings()
    }

    fun getApplyToTitle(): Boolean {
        return this.applyToTitle
    }

    fun setApplyToTitle(value: Boolean) {
        this.applyToTitle = value
    }

    fun getApplyToSummary(): Boolean {
        return this.applyToSummary
    }

    fun setApplyToSummary(value: Boolean) {
        this.applyToSummary = value
    }
}
