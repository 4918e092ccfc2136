/*
 * Each edit of the salt revision field makes three fragment calls in a fixed order:
 * assignFieldContents, then checkSalt on salt and saltRevision, then setSaveButtonState.
 */
package com.elsavo.photosync.settings.fragments

import android.text.Editable
import android.text.TextWatcher

/**
 * Re-validates the salt against its revision whenever the text changes.
 */
class SaltRevisionTextWatcher(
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
        // Runs before checkSalt, so the check reads the fragment fields only after this call.
        fragment.assignFieldContents()
        fragment.checkSalt(fragment.salt, fragment.saltRevision)
        fragment.setSaveButtonState()
    }
}
