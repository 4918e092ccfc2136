/*
 * After each edit, runs assignFieldContents, checks the password against its revision, and
 * refreshes the save button. Unlike the quality watcher, it never updates password quality.
 */
package com.elsavo.photosync.settings.fragments

import android.text.Editable
import android.text.TextWatcher

internal class OpenSSLPasswordWatcher(private val fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Only this callback does work. assignFieldContents must come before the check, which reads
     * the fragment's two password fields.
     */
    override fun afterTextChanged(s: Editable?) {
        fragment.assignFieldContents()
        fragment.checkOpenSSLPassword(
            fragment.openSSLPassword,
            fragment.openSSLPasswordRevision
        )
        fragment.setSaveButtonState()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
