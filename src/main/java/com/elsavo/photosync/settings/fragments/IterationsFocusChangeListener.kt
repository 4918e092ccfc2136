package com.elsavo.photosync.settings.fragments

import android.view.View
import com.google.android.material.textfield.TextInputEditText

/**
 * Losing focus stores the typed count; gaining focus puts the cursor after the text.
 */
class IterationsFocusChangeListener(private val fragment: ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val editText = v as TextInputEditText?
        if (!hasFocus) {
            fragment.assignFieldContents()
        } else {
            try {
                editText?.setSelection(editText.text?.length ?: 0)
            } catch (e: IndexOutOfBoundsException) {
            }
        }
    }
}
