/*
 * Each salt edit rates the new text with setSaltQuality. It then assigns fields, checks salt
 * against saltRevision and updates the save button, in the same way as SaltRevisionTextWatcher.
 */
package com.elsavo.photosync.settings.fragments

import android.text.Editable
import android.text.TextWatcher

/**
 * Updates the salt quality and re-validates the salt whenever the text changes.
 */
class SaltTextWatcher(
    private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Only this call is skipped for a null Editable; the three calls below still run.
        s?.let { fragment.setSaltQuality(it.toString()) }
        fragment.assignFieldContents()
        fragment.checkSalt(fragment.salt, fragment.saltRevision)
        fragment.setSaveButtonState()
    }
}
