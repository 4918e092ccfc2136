/*
 * Tracks the password revision text across focus changes: losing focus copies the field's text
 * into the fragment, and gaining focus moves the cursor to the end of the stored text, ignoring
 * out-of-range positions.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

import com.google.android.material.textfield.TextInputEditText

class OpenSSLPasswordFocusChangeListener(private val fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment) :
    View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            fragment.openSSLPasswordRevision = (view as TextInputEditText?)?.text.toString()
        } else {
            try {
                (view as TextInputEditText?)?.setSelection(fragment.openSSLPasswordRevision.length)
            } catch (ex: IndexOutOfBoundsException) {
                /* don't respond to that */
            }
        }
    }
}
