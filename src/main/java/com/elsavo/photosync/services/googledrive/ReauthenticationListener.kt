/*
 * Reacts to the result of re-authentication for the Google Drive settings fragment. On success it
 * calls the fragment's hideProgressAndUpdate. On failure it only records an error.
 */
package com.elsavo.photosync.services.googledrive

import android.content.Intent
import android.util.Log

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import org.apache.log4j.Logger

class ReauthenticationListener(private val fragment: GoogleDriveSettingsFragment) :
    AbstractPhotoSyncTransferClient.ReAuthenticationListener {

    override fun onReAuthenticationSuccess(data: Intent, listener: AbstractPhotoSyncTransferClient.AsyncCallListener) {
        fragment.hideProgressAndUpdate()
    }

    override fun onReAuthenticationFailure(listener: AbstractPhotoSyncTransferClient.AsyncCallListener) {
        // The failure goes to logcat and to the log4j logger under the same tag, and the log4j
        // entry is prefixed with the app's logInfo text.
        Log.e(GoogleDriveSettingsFragment.TAG, "Could not reauthorize")
        val logger = Logger.getLogger(GoogleDriveSettingsFragment.TAG)
        logger.error(PhotoSyncApp.INSTANCE.logInfo + "Could not reauthorize")
    }
}
