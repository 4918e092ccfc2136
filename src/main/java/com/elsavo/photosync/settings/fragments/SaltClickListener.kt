package com.elsavo.photosync.settings.fragments

import android.view.View

/**
 * Focuses the salt input field and shows the soft keyboard for it.
 */
class SaltClickListener(
    private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment
) : View.OnClickListener {
    /**
     * Focus is requested before the keyboard is shown. A null salt field makes both steps do
     * nothing.
     */
    override fun onClick(v: View?) {
        fragment.saltPref?.textInputEditText?.requestFocus()
        fragment.saltPref?.textInputEditText?.let { fragment.showSoftKeyboard(it) }
    }
}
