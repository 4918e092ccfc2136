/*
 * On click, focuses the edit text of rClonePasswordRevisionPref and shows the soft keyboard,
 * skipping both when either is null.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

class RClonePasswordRevisionClickListener(private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.rClonePasswordRevisionPref?.textInputEditText?.requestFocus()
        fragment.rClonePasswordRevisionPref?.textInputEditText?.let { fragment.showSoftKeyboard(it) }
    }
}
