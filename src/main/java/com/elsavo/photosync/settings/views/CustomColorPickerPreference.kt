/*
 * Shows a fixed palette as round swatches in a grid and marks the current colour. onBindViewHolder
 * keeps the grid and fills it through buildSwatches. A tap sets pickedColor and rebuilds the grid
 * directly, without notifyChanged, so only the mark moves. setInitialColor does call
 * notifyChanged, which leads to a rebind; currentColor prefers the picked colour over the initial
 * one.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.GridLayout
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

/**
 * Preference showing a palette of colour swatches. Colours are "#AARRGGBB" strings: the initial
 * colour is marked, and a tap marks another one and keeps it in pickedColor.
 */
open class CustomColorPickerPreference : Preference {

    /** The colour chosen by the user, or null while none was tapped. */
    var pickedColor: String? = null
        /**
         * Only a swatch tap can set it, so it always holds a palette entry.
         */
        private set

    /**
     * Compared to the palette ignoring case; a colour that is not in the palette leaves every
     * swatch unmarked.
     */
    private var initialColor: String = "#FF000000"
    /**
     * Grid from the latest bind; the tap handlers rebuild this grid.
     */
    private var swatches: GridLayout? = null

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_color_picker
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_color_picker
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_color_picker
    }
    constructor(context: Context) : super(context) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_color_picker
    }

    fun setInitialColor(color: String) {
        initialColor = color
        notifyChanged()
    }

    private val currentColor: String
        get() = pickedColor ?: initialColor

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(R.id.colorSwatches)?.let {
            swatches = it as GridLayout
            buildSwatches()
        }
    }

    private fun buildSwatches() {
        val grid = swatches ?: return
        // Old swatches are cleared so that each rebuild does not append a second set.
        grid.removeAllViews()
        val size = PhotoSyncApp.px(36)
        val margin = PhotoSyncApp.px(6)
        for (color in PALETTE) {
            val swatch = View(context)
            val params = GridLayout.LayoutParams()
            params.width = size
            params.height = size
            params.setMargins(margin, margin, margin, margin)
            swatch.layoutParams = params
            // The mark goes to the swatch whose string equals currentColor, ignoring case.
            swatch.background = swatchDrawable(color, color.equals(currentColor, ignoreCase = true))
            // Accessibility services read the colour string.
            swatch.contentDescription = color
            swatch.setOnClickListener {
                pickedColor = color
                // Rebuilding redraws every swatch so the previous mark disappears.
                buildSwatches()
            }
            grid.addView(swatch)
        }
    }

    /** A filled circle; the chosen colour gets a ring in a contrasting grey. */
    private fun swatchDrawable(color: String, selected: Boolean): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.OVAL
        // Color.parseColor throws IllegalArgumentException on strings it cannot read, so only
        // well-formed entries may go into the palette.
        drawable.setColor(Color.parseColor(color))
        if (selected) {
            drawable.setStroke(PhotoSyncApp.px(3), Color.parseColor("#FF808080"))
        } else {
            // Swatches that are not chosen get a thinner, partly transparent outline.
            drawable.setStroke(PhotoSyncApp.px(1), Color.parseColor("#40808080"))
        }
        return drawable
    }

    companion object {
        /**
         * Sixteen colours, drawn in this order.
         */
        private val PALETTE = listOf(
            "#FF000000", "#FFFFFFFF", "#FF808080", "#FFC0C0C0",
            "#FFFF0000", "#FFFF8000", "#FFFFFF00", "#FF80FF00",
            "#FF00FF00", "#FF00FFFF", "#FF0080FF", "#FF0000FF",
            "#FF8000FF", "#FFFF00FF", "#FFFF0080", "#FF804000",
        )
    }
}
