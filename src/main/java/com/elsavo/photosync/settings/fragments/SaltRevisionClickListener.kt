package com.elsavo.photosync.settings.fragments

import android.view.View

/**
 * Click Listener for the SaltRevision - focus the field and show the soft keyboard
 */
class SaltRevisionClickListener(private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment) :
	View.OnClickListener {
	
	/**
	 * Does nothing while saltRevisionPref or its text field is still null.
	 */
	override fun onClick(v: View) {
		fragment.saltRevisionPref?.textInputEditText?.requestFocus()
		fragment.saltRevisionPref?.textInputEditText?.let { fragment.showSoftKeyboard(it) }
	}
}
