/*
 * A CustomPreference whose row is a single action button. Each constructor turns off icon space,
 * sets hasActionButton and switches to the button layout. The preference title is copied into
 * actionButtonTitle, so the button's text follows setTitle.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.elsavo.photosync.R

open class CustomActionButtonPreference : CustomPreference {
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        isIconSpaceReserved = false
        hasActionButton = true
        layoutResource = R.layout.preference_custom_button
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        isIconSpaceReserved = false
        hasActionButton = true
        layoutResource = R.layout.preference_custom_button
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isIconSpaceReserved = false
        hasActionButton = true
        layoutResource = R.layout.preference_custom_button
    }

    constructor(context: Context) : super(context) {
        isIconSpaceReserved = false
        hasActionButton = true
        layoutResource = R.layout.preference_custom_button
    }

    constructor(context: Context, layoutOrientation: Int) : super(context) {
        isIconSpaceReserved = false
        hasActionButton = true
        layoutResource = R.layout.preference_custom_button
    }

    /**
     * A null title becomes the text "null", because Kotlin's toString on a nullable value returns
     * that string.
     */
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        actionButtonTitle = title.toString()
    }

    /**
     * The cast throws when actionButton is still null, so callers must wait until the button
     * exists.
     */
    override fun getView(): View {
        return actionButton as View
    }
}
