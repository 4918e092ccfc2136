/*
 * On click, focuses the edit text of rClonePasswordPref and shows the soft keyboard; nothing
 * happens if either is null.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

class RClonePasswordClickListener(private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.rClonePasswordPref?.textInputEditText?.requestFocus()
        fragment.rClonePasswordPref?.textInputEditText?.let { fragment.showSoftKeyboard(it) }
    }
}
