/*
 * Handles the outcome of a trial activation for AlbumContentFragment in the send flow, using the
 * active service. On success with a valid active service, it sets the fragment's
 * sendUnconfiguredActive flag and opens an authentication dialog. The dialog's title and text are
 * translated from keys built from the lowercased service title. "GooglePlus" reports to
 * authenticationWithGooglePhotosResultContract without an icon. Every other service adds its
 * action menu icon and reports to authenticationWithServiceResultContract. On failure, a fixed
 * error dialog reports to emptyResultContract.
 */
package com.elsavo.photosync.fragments

import android.os.Bundle

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.settings.PhotoSyncPrefs

class SendUnconfiguredTrialActivationListener(private val fragment: AlbumContentFragment) : TrialActivationListener {

    override fun onTrialActivationSuccess() {
        // Ask the user to authenticate the active service
        val photoSyncService = PhotoSyncApp.getActiveService()
        // A missing or invalid active service leaves the flag unchanged and shows no dialog.
        if (photoSyncService != null) {
            if (PhotoSyncPrefs.isValidService(photoSyncService)) {
                // The flag is set before any dialog is launched, so it stays true even if the
                // fragment is detached or the user cancels.
                fragment.sendUnconfiguredActive = true
                // This is an exact, case-sensitive comparison with the title.
                if (photoSyncService.title == "GooglePlus") {
                    val extras = Bundle()
                    // For example, a title "Abc" produces the keys abc_authentication_title and
                    // abc_authentication_text.
                    extras.putString("ttitle", PhotoSyncPrefs.translateString("${photoSyncService.title.lowercase()}_authentication_title"))
                    extras.putString("tmessage", PhotoSyncPrefs.translateString("${photoSyncService.title.lowercase()}_authentication_text"))
                    extras.putString("tpositive",  resourceTranslation(R.string.ok))
                    extras.putString("tnegative",  resourceTranslation(R.string.cancel))
                    extras.putInt("dialogtype", 0)
                    fragment.activity?.let {
                        it.startAlertDialogFor(fragment.authenticationWithGooglePhotosResultContract, extras)
                    }
                }
                else {
                    val extras = Bundle()
                    extras.putString("ttitle", PhotoSyncPrefs.translateString("${photoSyncService.title.lowercase()}_authentication_title"))
                    extras.putString("tmessage", PhotoSyncPrefs.translateString("${photoSyncService.title.lowercase()}_authentication_text"))
                    extras.putString("tpositive",  resourceTranslation(R.string.ok))
                    extras.putString("tnegative",  resourceTranslation(R.string.cancel))
                    extras.putInt("dialogtype", 0)
                    // Only this branch adds an icon, taken from the service's action menu icon
                    // resource.
                    extras.putInt("iimage", PhotoSyncPrefs.getServiceActionMenuIconResource(photoSyncService))
                    fragment.activity?.let {
                        it.startAlertDialogFor(fragment.authenticationWithServiceResultContract, extras)
                    }
                }
            }
        }
    }

    /**
     * The error dialog shows the fixed trial_activation_failure text with only a cancel label and
     * bforcelight set to true.
     */
    override fun onTrialActivationFailure(error: String) {
        val extras = Bundle()
        extras.putString("ttitle", resourceTranslation(R.string.error))
        extras.putString("tmessage", resourceTranslation(R.string.trial_activation_failure))
        extras.putString("tnegative",  resourceTranslation(R.string.cancel))
        extras.putInt("dialogtype", 2)
        extras.putBoolean("bforcelight",  true)
        fragment.activity?.let {
            it.startAlertDialogFor(fragment.emptyResultContract, extras)
        }
    }

}
