package com.elsavo.photosync.settings.fragments

import android.text.Editable
import android.text.TextWatcher

/**
 * Every edit of the iteration count is copied into the fragment, which re-evaluates the save
 * button.
 */
class IterationsTextWatcher(private val fragment: ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        fragment.assignFieldContents()
        fragment.setSaveButtonState()
    }
}
