/*
 * Runs after each edit of the watched text: non-null text is passed to setrClonePasswordQuality,
 * then field contents are stored, rClonePassword is checked against rClonePasswordRevision and the
 * save button state is refreshed.
 */
package com.elsavo.photosync.settings.fragments

import android.text.Editable
import android.text.TextWatcher

class RClonePasswordTextWatcher(private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment) : TextWatcher {
	override fun afterTextChanged(s: Editable?) {
		s?.toString()?.let { fragment.setrClonePasswordQuality(it) }
		fragment.assignFieldContents()
		fragment.checkrClonePassword(fragment.rClonePassword, fragment.rClonePasswordRevision)
		fragment.setSaveButtonState()
	}
	
	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
