package com.elsavo.photosync.settings.fragments

import android.text.Editable
import android.text.TextWatcher

class RClonePasswordTextWatcher(private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(editable: Editable?) {
        // Fields are reassigned first, so the check and the save button state see the text just
        // typed.
        fragment.assignFieldContents()
        fragment.checkrClonePassword(fragment.rClonePassword, fragment.rClonePasswordRevision)
        fragment.setSaveButtonState()
    }
}
