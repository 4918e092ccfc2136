/*
 * Syncs fragment.rClonePassword with the field: saves its text when focus leaves and puts the
 * cursor at the end on refocus.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

import com.google.android.material.textfield.TextInputEditText

class RClonePasswordFocusChangeListener(private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            val editText = view as TextInputEditText?
            fragment.rClonePassword = editText?.text.toString()
        } else {
            // The stored password can be longer than the field's text, so an out-of-range cursor
            // is ignored.
            try {
                (view as TextInputEditText?)?.setSelection(fragment.rClonePassword.length)
            } catch (ignore: IndexOutOfBoundsException) {}
        }
    }
}
