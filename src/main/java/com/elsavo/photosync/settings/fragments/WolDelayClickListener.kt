/*
 * On click, focuses the wolDelay text input and then shows the soft keyboard for it; nothing
 * happens while either is null.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

class WolDelayClickListener(private val fragment: ExpertSettingsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.wolDelay?.textInputEditText?.requestFocus()
        fragment.wolDelay?.textInputEditText?.let { fragment.showSoftKeyboard(it) }
    }
}
