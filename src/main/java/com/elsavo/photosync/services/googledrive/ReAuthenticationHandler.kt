/*
 * Continues the login after the user has gone through the re-authentication intent raised by
 * AboutResultListener. Success issues a fresh about call on the configuration's Drive client, and
 * its result goes to ReAuthenticationAboutListener. Failure logs the error, resets the display
 * name, root folder and configured flag, and then refreshes the fragment.
 */
package com.elsavo.photosync.services.googledrive

import android.content.Intent
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.PhotoSyncPrefs

import org.apache.log4j.Logger

class ReAuthenticationHandler(
    private val config: ServiceConfiguration,
    private val fragment: GoogleDriveSettingsFragment,
    private val attachedActivity: FragmentActivity
) : AbstractPhotoSyncTransferClient.ReAuthenticationListener {

    override fun onReAuthenticationSuccess(
        data: Intent,
        listener: AbstractPhotoSyncTransferClient.AsyncCallListener
    ) {
        // Nothing is stored yet; the display name and the configured state are set only once this
        // new about call answers.
        GoogleDriveRESTClient.getInstance(config)
            .about(ReAuthenticationAboutListener(config, fragment, attachedActivity))
    }

    override fun onReAuthenticationFailure(listener: AbstractPhotoSyncTransferClient.AsyncCallListener) {
        Log.e(GoogleDriveSettingsFragment.TAG, "Could not reauthorize")
        Logger.getLogger(GoogleDriveSettingsFragment.TAG).error(PhotoSyncApp.logInfo.toString() + "Could not reauthorize")
        PhotoSyncPrefs.setPreference(config, "pref-displayname", "")
        PhotoSyncPrefs.setPreference(config, "pref-rootfolder", "root")

        config.isConfigured = false
        config.save()

        fragment.hideProgressAndUpdate()
    }
}
