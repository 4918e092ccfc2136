/*
 * Keeps the fragment's delayText in step with the wolDelay input: it saves the text when focus
 * leaves and moves the cursor to the saved length when focus returns.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

import com.google.android.material.textfield.TextInputEditText

class WolDelayFocusChangeListener(private val fragment: ExpertSettingsFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            fragment.delayText = (v as TextInputEditText?)?.text.toString()
        } else {
            // If the saved text is longer than the field's current text, setSelection throws and
            // the cursor stays where it was.
            try {
                (v as TextInputEditText?)?.setSelection(fragment.delayText.length)
            } catch (e: IndexOutOfBoundsException) {
                // no-op
            }
        }
    }
}
