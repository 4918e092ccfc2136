/*
 * Handles the end of a failed reauthentication call. It shows an error alert whose message
 * includes the app name and offers only a cancel button, then hides the fragment's progress
 * indicator.
 */
package com.elsavo.photosync.fragments

import android.app.Activity
import android.os.Bundle

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.PhotoSyncPrefs

class RemoteFileBrowserReauthFailedListener(private var fragment: RemoteFileBrowserFragment) :  AbstractPhotoSyncTransferClient.AsyncCallListener {
    override fun onAsyncCallFinished() {
        val bundle = Bundle()
        bundle.putString("ttitle", resourceTranslation(R.string.error))
        // The error_reauthentication_failed string must contain a format placeholder for the app
        // name.
        val message = String.format(fragment.resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName())
        bundle.putString("tmessage", message)
        bundle.putString("tpositive", resourceTranslation(R.string.cancel))
        bundle.putInt("dialogtype", 2)
        // The alert is shown only while the fragment is still attached to an activity.
        if (fragment.activity != null) {
            startAlertDialogFor(fragment.activity as Activity, fragment.emptyResultContract, bundle)
        }
        // Runs whether or not the dialog could be shown, so progress never stays visible after the
        // call ends.
        fragment.hideProgress()
    }
}
