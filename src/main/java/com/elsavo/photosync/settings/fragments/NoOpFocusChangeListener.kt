/*
 * Focus change listener whose callback ignores every focus change.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

class NoOpFocusChangeListener : View.OnFocusChangeListener {
    override fun onFocusChange(
        v: View?,
        hasFocus: Boolean
    ) {
    }
}
