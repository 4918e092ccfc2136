/*
 * On click, moves focus to the password revision preference's text field and shows the soft
 * keyboard for it.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

internal class OpenSSLPasswordRevisionClickListener(private val fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // Focus is requested before the keyboard is shown. If the preference or its field is null,
        // nothing happens.
        fragment.openSSLPasswordRevisionPref?.textInputEditText?.requestFocus()
        fragment.openSSLPasswordRevisionPref?.textInputEditText?.let {
            fragment.showSoftKeyboard(
                it
            )
        }
    }

}
