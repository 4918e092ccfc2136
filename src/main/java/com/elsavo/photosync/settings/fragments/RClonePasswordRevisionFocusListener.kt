/*
 * Leaving the field saves its text into fragment.rClonePasswordRevision, and entering it moves the
 * cursor to just after that saved value.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import com.google.android.material.textfield.TextInputEditText

class RClonePasswordRevisionFocusListener(
    private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment
) : View.OnFocusChangeListener {
    override fun onFocusChange(
        v: View?,
        hasFocus: Boolean
    ) {
        if (!hasFocus) {
            fragment.rClonePasswordRevision = (v as TextInputEditText?)?.text.toString()
        } else {
            // If the saved value is longer than the field text (for example 6 characters against
            // 4), setSelection throws and the error is ignored.
            try {
                (v as TextInputEditText?)?.setSelection(fragment.rClonePasswordRevision.length)
            } catch (ex: IndexOutOfBoundsException) {
            }
        }
    }
}
