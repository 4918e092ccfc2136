/*
 * LinearLayout that clips itself and its children to a rounded rectangle; every constructor
 * installs the same outline provider.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout

import com.elsavo.photosync.PhotoSyncApp

class RoundedLinearLayout : LinearLayout {
    val borderRadius: Int = PhotoSyncApp.px(8)

    constructor(context: Context) : super(context) {
        setOutline()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setOutline()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        setOutline()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    ) {
        setOutline()
    }

    private fun setOutline() {
        // The provider reads the view's width and height at the moment the outline is requested,
        // and it uses PhotoSyncApp.px(8) as the corner radius.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline?) {
                outline?.setRoundRect(0, 0, getWidth(), getHeight(), borderRadius.toFloat())
            }
        }
        // Without clipToOutline the outline shapes only the shadow; setting it clips all drawing
        // to the rounded shape.
        clipToOutline = true
    }
}
