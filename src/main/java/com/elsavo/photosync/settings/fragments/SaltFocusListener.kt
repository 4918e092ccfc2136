/*
 * Leaving the salt field saves its text into fragment.salt, and entering it moves the cursor to
 * that saved value's length.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import com.google.android.material.textfield.TextInputEditText

class SaltFocusListener(
    private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment
) : View.OnFocusChangeListener {
    override fun onFocusChange(
        v: View?,
        hasFocus: Boolean
    ) {
        if (!hasFocus) {
            fragment.salt = (v as TextInputEditText?)?.text.toString()
        } else {
            // If fragment.salt is longer than the field text (for example 8 characters against 5),
            // this throws and the error is ignored.
            try {
                (v as TextInputEditText?)?.setSelection(fragment.salt.length)
            } catch (ex: IndexOutOfBoundsException) {
            }
        }
    }
}
