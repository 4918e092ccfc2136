/*
 * Renders a live preview of a date overlay inside a preference row. Each public style property
 * stores its value and calls setStyles, which rebuilds the text, its corner placement, color,
 * typeface, size and effects on the bound views. The views are captured only in onBindViewHolder,
 * so setStyles calls made before the first bind change nothing on screen. The bind itself ends
 * with setStyles, so earlier property values are applied then. Every setter launches its own
 * update in uiScope.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceViewHolder
import com.elsavo.extensions.darker
import com.elsavo.extensions.isColorLight
import com.elsavo.extensions.lighter
import com.elsavo.extensions.toColor
import com.elsavo.extensions.toShortDateString
import com.elsavo.extensions.toShortDateTimeString
import com.elsavo.extensions.toShortTimeString
import com.elsavo.extensions.withAlphaComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import java.util.Date
import kotlinx.coroutines.launch

class CustomDateOverlayPreference : CustomPreference {
    /**
     * Held from the last bind. All three stay null until onBindViewHolder runs, and every use in
     * setStyles goes through ?., so updates made before binding do nothing.
     */
    private var parentLayout: ConstraintLayout? = null
    private var overlayBackground: View? = null
    private var overlayText: StrokeTextView? = null

    var date: Date = Date()
        set(value) {
            field = value
            setStyles()
        }
    /**
     * Picks the corner: 0 is top leading, 1 top trailing, 2 bottom leading, and any other value
     * bottom trailing.
     */
    var position: Int = 0
        set(value) {
            field = value
            setStyles()
        }
    /**
     * 1 shows the date only and 2 the time only; any other value, including the default 0, shows
     * date and time.
     */
    var format: Int = 0
        set(value) {
            field = value
            setStyles()
        }
    /**
     * A font resource id. The default -1 makes getFont throw in setStyles, which leaves the
     * typeface null.
     */
    var font: Int = -1
        set(value) {
            field = value
            setStyles()
        }
    /**
     * Passed as the style argument of setTypeface, so it takes Typeface style constants such as
     * Typeface.BOLD.
     */
    var fontStyle: Int = 0
        set(value) {
            field = value
            setStyles()
        }
    /**
     * 0 to 3 select text sizes 10, 15, 20 or 25, and anything else, including negatives, gives 30.
     * The default 2 means 20.
     */
    var size: Int = 2
        set(value) {
            field = value
            setStyles()
        }
    /**
     * Bit flags: 1 is background, 2 shadow and 4 stroke. The default 4 enables only the stroke,
     * and 7 enables all three.
     */
    var effects: Int = 4
        set(value) {
            field = value
            setStyles()
        }
    /**
     * Converted with toColor on every update. Its isColorLight result also picks the stroke,
     * shadow and background colors.
     */
    var color: String = "#FFFF8000"
        set(value) {
            field = value
            setStyles()
        }

    /**
     * Rebuilds the whole appearance from the current values of all properties, not just the one
     * that changed, so after any setter the views match every property.
     */
    private fun setStyles() {
        uiScope.launch {
            val dateString = when (format) {
                1 -> {
                    date.toShortDateString()
                }
                2 -> {
                    date.toShortTimeString()
                }
                else -> {
                    date.toShortDateTimeString()
                }
            }

            overlayText?.text = dateString

            parentLayout?.apply {
                val constraintSet = ConstraintSet()
                // Starts from the layout's current constraints, so only the overlay text's anchors
                // are changed below.
                constraintSet.clone(parentLayout)

                // All four anchors are cleared first because each position connects only two.
                // Without this, moving from position 0 to 3 would keep START and TOP as well,
                // leaving the text constrained on opposite sides instead of sitting in one corner.
                constraintSet.clear(R.id.overlayText, ConstraintSet.START)
                constraintSet.clear(R.id.overlayText, ConstraintSet.END)
                constraintSet.clear(R.id.overlayText, ConstraintSet.TOP)
                constraintSet.clear(R.id.overlayText, ConstraintSet.BOTTOM)

                when (position) {
                    0 -> {
                        // leading top
                        constraintSet.connect(R.id.overlayText, ConstraintSet.START, R.id.overlayBackground, ConstraintSet.START, )
                        constraintSet.connect(R.id.overlayText, ConstraintSet.TOP, R.id.overlayBackground, ConstraintSet.TOP, )
                    }

                    1 -> {
                        // trailing top
                        constraintSet.connect(R.id.overlayText, ConstraintSet.END, R.id.overlayBackground, ConstraintSet.END, )
                        constraintSet.connect(R.id.overlayText, ConstraintSet.TOP, R.id.overlayBackground, ConstraintSet.TOP, )
                    }

                    2 -> {
                        // leading bottom
                        constraintSet.connect(R.id.overlayText, ConstraintSet.START, R.id.overlayBackground, ConstraintSet.START, )
                        constraintSet.connect(R.id.overlayText, ConstraintSet.BOTTOM, R.id.overlayBackground, ConstraintSet.BOTTOM, )
                    }

                    else -> {
                        // trailing bottom
                        constraintSet.connect(R.id.overlayText, ConstraintSet.END, R.id.overlayBackground, ConstraintSet.END, )
                        constraintSet.connect(R.id.overlayText, ConstraintSet.BOTTOM, R.id.overlayBackground, ConstraintSet.BOTTOM, )
                    }
                }

                // Margins are set on all four sides, but ConstraintLayout applies a margin only on
                // a connected side, so only the two anchored sides get the PhotoSyncApp.px(8)
                // inset.
                constraintSet.setMargin(R.id.overlayText, ConstraintSet.TOP, PhotoSyncApp.px(8))
                constraintSet.setMargin(R.id.overlayText, ConstraintSet.BOTTOM, PhotoSyncApp.px(8))
                constraintSet.setMargin(R.id.overlayText, ConstraintSet.START, PhotoSyncApp.px(8))
                constraintSet.setMargin(R.id.overlayText, ConstraintSet.END, PhotoSyncApp.px(8))

                constraintSet.applyTo(this)
            }

            overlayText?.setTextColor(color.toColor())

            // set typeface
            var typeFace: Typeface? = null
            // ResourcesCompat.getFont throws Resources.NotFoundException for an id with no font,
            // such as the default -1. The catch keeps typeFace null, and setTypeface with a null
            // typeface falls back to the default family with fontStyle applied.
            try {
                typeFace = ResourcesCompat.getFont(context, font)
            } catch (ignored: Resources.NotFoundException) {
            }
            overlayText?.setTypeface(typeFace, fontStyle)

            // set size
            when (size) {
                0 -> {
                    overlayText?.textSize = 10f
                }
                1 -> {
                    overlayText?.textSize = 15f
                }
                2 -> {
                    overlayText?.textSize = 20f
                }
                3 -> {
                    overlayText?.textSize = 25f
                }
                else -> {
                    overlayText?.textSize = 30f
                }
            }


            // For a light color the darker(0.4f) variant is picked, otherwise lighter(0.4f), so
            // the outline contrasts with the fill. The shadow below follows the same rule with
            // 0.6f.
            val strokeColor = if (color.toColor().isColorLight()) {
                color.toColor().darker(0.4f)
            } else {
                color.toColor().lighter(0.4f)
            }

            val shadowColor = if (color.toColor().isColorLight()) {
                color.toColor().darker(0.6f)
            } else {
                color.toColor().lighter(0.6f)
            }

            // The background is the opposite of the fill: half-transparent black behind light
            // colors and half-transparent white behind dark ones.
            val backgroundColor = if (color.toColor().isColorLight()) {
                Color.BLACK.withAlphaComponent(0.5f)
            } else {
                Color.WHITE.withAlphaComponent(0.5f)
            }


            // set effects
            if (effects and 1 == 1) {
                // effectBackground
                overlayText?.setBackgroundColor(backgroundColor)
            } else {
                // Cleared explicitly so that turning the flag off on a later update removes a
                // background set earlier. The shadow and stroke branches reset in the same way.
                overlayText?.setBackgroundColor(Color.TRANSPARENT)
            }

            // Each flag is tested on its own. For example, effects = 5 (1 + 4) gives the
            // background and the stroke but no shadow.
            if (effects and 2 == 2) {
                // effectShadow
                overlayText?.setShadowLayer(4f, 2f, 2f, shadowColor)
            } else {
                overlayText?.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
            }

            if (effects and 4 == 4) {
                // effectStroke
                overlayText?.strokeWidth = 2f
                overlayText?.setStrokeColor(strokeColor)
            } else {
                // set stroke color and width
                overlayText?.strokeWidth = 0f
                overlayText?.setStrokeColor(strokeColor)
            }
        }
    }

    constructor(context: Context) : super(context) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_date_overlay
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_date_overlay
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_date_overlay
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    ) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_date_overlay
    }

    /**
     * Captures the row's views and reapplies the styles. The item view must be a ConstraintLayout
     * and the overlayText view a StrokeTextView, or the casts throw.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        holder.itemView?.let {
            parentLayout = it as ConstraintLayout
        }

        (holder.findViewById(R.id.overlayBackground))?.let {
            overlayBackground = it
        }

        holder.findViewById(R.id.overlayText)?.let {
            overlayText = it as StrokeTextView
        }

        // Applies property values set before this bind, whose own setStyles calls found no views.
        this.setStyles()
    }
}
