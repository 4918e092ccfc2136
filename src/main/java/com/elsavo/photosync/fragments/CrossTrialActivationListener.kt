/*
 * Handles the outcome of a trial activation for AlbumContentFragment by prompting for the cross
 * target service. On success, a valid cross target service gets an authentication dialog whose
 * title and text are translated from keys built from the service title. The service titled
 * "GooglePlus" reports to its own result contract and carries no icon. Every other service adds
 * its action menu icon and reports to the generic cross contract. On failure, a fixed error dialog
 * reports to emptyResultContract.
 */
package com.elsavo.photosync.fragments

import android.os.Bundle

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.settings.PhotoSyncPrefs

class CrossTrialActivationListener(private val fragment: AlbumContentFragment) : TrialActivationListener {

    override fun onTrialActivationSuccess() {
        // Ask the user to authenticate the cross target service
        val photoSyncService = PhotoSyncApp.getCrossTargetService()
        // If there is no cross target service, or it is not valid, success shows nothing.
        if (photoSyncService != null) {
            if (PhotoSyncPrefs.isValidService(photoSyncService)) {
                // This is an exact, case-sensitive match on the title.
                if (photoSyncService.title == "GooglePlus") {
                    val extras = Bundle()
                    // The key is the lowercased title plus a suffix, so a title "Abc" gives
                    // abc_authentication_title and abc_authentication_text.
                    extras.putString("ttitle", PhotoSyncPrefs.translateString("${photoSyncService.title.lowercase()}_authentication_title"))
                    extras.putString("tmessage", PhotoSyncPrefs.translateString("${photoSyncService.title.lowercase()}_authentication_text"))
                    extras.putString("tpositive",  resourceTranslation(R.string.ok))
                    extras.putString("tnegative",  resourceTranslation(R.string.cancel))
                    extras.putInt("dialogtype", 0)
                    fragment.activity?.let {
                        it.startAlertDialogFor(fragment.authenticationCrossWithGooglePhotosResultContract, extras)
                    }
                }
                else {
                    val extras = Bundle()
                    extras.putString("ttitle", PhotoSyncPrefs.translateString("${photoSyncService.title.lowercase()}_authentication_title"))
                    extras.putString("tmessage", PhotoSyncPrefs.translateString("${photoSyncService.title.lowercase()}_authentication_text"))
                    extras.putString("tpositive",  resourceTranslation(R.string.ok))
                    extras.putString("tnegative",  resourceTranslation(R.string.cancel))
                    extras.putInt("dialogtype", 0)
                    // Only this branch passes an icon, taken from the service's action menu icon
                    // resource.
                    extras.putInt("iimage", PhotoSyncPrefs.getServiceActionMenuIconResource(photoSyncService))
                    // If the fragment is detached, no dialog is shown and authentication is not
                    // requested.
                    fragment.activity?.let {
                        it.startAlertDialogFor(fragment.authenticationCrossWithServiceResultContract, extras)
                    }
                }
            }
        }
    }

    /**
     * The dialog text is the fixed trial_activation_failure string, with only a cancel label and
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
