/*
 * Shows an error alert about settings that could not be decrypted by putting translated title,
 * message and cancel-button texts into a bundle and starting an alert dialog through the
 * fragment's activity.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R

class ImportErrorAlert(private val fragment: ServiceSupportFragment) {
    fun show() {
        // show as dialog
        val alertbundle = Bundle()
        alertbundle.putString("ttitle", resourceTranslation(R.string.error))
        alertbundle.putString("tmessage", resourceTranslation(R.string.error_decrypting_settings))
        alertbundle.putString("tnegative", resourceTranslation(R.string.cancel))
        alertbundle.putInt("dialogtype", 2)
        val parentActivity = fragment.activity
        // If the fragment is not attached to an activity, no alert is shown.
        parentActivity?.startAlertDialogFor(fragment.emptyResultContract, alertbundle)
    }
}
