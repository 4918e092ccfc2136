package com.elsavo.photosync.settings.fragments

import android.view.View

/**
 * Focuses the iterations field, then shows the keyboard for it.
 */
class IterationsClickListener(private val fragment: ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.iterationsPref?.textInputEditText?.requestFocus()
        fragment.iterationsPref?.textInputEditText?.let { fragment.showSoftKeyboard(it) }
    }
}
