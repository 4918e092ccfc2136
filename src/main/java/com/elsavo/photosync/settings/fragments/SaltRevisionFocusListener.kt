/*
 * Keeps the fragment's saltRevision in step with a text field: losing focus copies the field text
 * into it, and gaining focus moves the cursor to its end.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import com.google.android.material.textfield.TextInputEditText

class SaltRevisionFocusListener(private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment) :
	View.OnFocusChangeListener {
	override fun onFocusChange(v: View?, hasFocus: Boolean) {
		if (!hasFocus) {
			val etSaltRevision = v as TextInputEditText?
			fragment.saltRevision = etSaltRevision?.text.toString()
		} else {
			// position cursor at the end of the text
			try {
				// If saltRevision is longer than the field's text, setSelection throws and the
				// cursor stays put.
				val etSaltRevision = v as TextInputEditText?
				etSaltRevision?.setSelection(fragment.saltRevision.length)
			} catch (e: IndexOutOfBoundsException) {
			}
		}
	}
}
