/*
 * Image button that dims itself while disabled by tinting both its background and its icon with a
 * theme-dependent gray in multiply mode, and removes that tint again when it is enabled.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageButton

import com.elsavo.photosync.PhotoSyncApp

class AdvancedImageButton : AppCompatImageButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            val background = background
            background?.clearColorFilter()
            val icon = drawable
            icon?.clearColorFilter()
        } else {
            // MULTIPLY scales each color channel by the filter's channel divided by 255, so the
            // dark-theme gray of 98 keeps about 38% of each channel and the light-theme gray of
            // 206 keeps about 81%.
            val disabledColor =
                if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) Color.rgb(98, 98, 98) else Color.rgb(
                    206,
                    206,
                    206
                )
            val background = background
            background?.setColorFilter(disabledColor, PorterDuff.Mode.MULTIPLY)
            val icon = drawable
            icon?.setColorFilter(disabledColor, PorterDuff.Mode.MULTIPLY)
        }
    }
}
