/*
 * On click, moves focus to the password preference's text field and shows the soft keyboard for
 * that field.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

internal class OpenSSLPasswordClickListener(private val fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // Focus is requested first. If the preference or its field is null, both steps are
        // skipped.
        fragment.openSSLPasswordPref?.textInputEditText?.requestFocus()
        fragment.openSSLPasswordPref?.textInputEditText?.let {
            fragment.showSoftKeyboard(
                it
            )
        }
    }
}
