/*
 * After each edit of the password field, updates the password quality from the new text. It then
 * runs assignFieldContents, checks the password against its revision, and refreshes the save
 * button state.
 */
package com.elsavo.photosync.settings.fragments

import android.text.Editable
import android.text.TextWatcher

internal class OpenSSLPasswordQualityWatcher(private val fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment) :
    TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {
        s?.let {
            // Quality comes from the edited text itself. A null Editable skips only this step, and
            // the later steps still run.
            fragment.setOpenSSLPasswordQuality(s.toString())
        }
        // This runs before the check, which reads openSSLPassword and openSSLPasswordRevision from
        // the fragment.
        fragment.assignFieldContents()
        fragment.checkOpenSSLPassword(
            fragment.openSSLPassword,
            fragment.openSSLPasswordRevision
        )
        fragment.setSaveButtonState()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
