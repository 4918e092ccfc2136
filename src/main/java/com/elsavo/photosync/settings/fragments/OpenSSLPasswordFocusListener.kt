/*
 * Keeps the fragment's openSSLPassword in step with the password field. When the field loses
 * focus, its text is copied into the fragment. When it gains focus, the cursor moves to the
 * position equal to the stored password's length.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import android.view.View.OnFocusChangeListener

import com.google.android.material.textfield.TextInputEditText

internal class OpenSSLPasswordFocusListener(val fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment) :
    OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            val ed = v as TextInputEditText?
            fragment.openSSLPassword = ed?.text.toString()
        } else {
            v?.let {
                // Example: with an 8-character stored password and a field holding 5 characters,
                // setSelection(8) throws, and the cursor stays where it was.
                try {
                    (v as TextInputEditText).setSelection(fragment.openSSLPassword.length)
                } catch (e: IndexOutOfBoundsException) {
                    // Stored password may be longer than the field's current text
                }
            }
        }
    }
}
