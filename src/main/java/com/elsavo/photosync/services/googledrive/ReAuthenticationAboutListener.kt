/*
 * Handles the Drive about call that follows a successful re-authentication. Success follows the
 * login path: it stores the display name and the "root" folder, and marks and saves the
 * configuration as configured. It then shows the disabled-configuration dialog, or refreshes and
 * starts a pending transfer. Any failure, with or without an exception, is final: it is logged to
 * both the Android log and log4j, and the configuration is reset to unconfigured with no further
 * re-authentication attempt.
 */
package com.elsavo.photosync.services.googledrive

import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.model.About
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

class ReAuthenticationAboutListener(
    private val config: ServiceConfiguration,
    private val fragment: GoogleDriveSettingsFragment,
    private val attachedActivity: FragmentActivity
) : GoogleDriveRESTClient.GoogleDriveAboutListener {

    override fun onAboutSuccess(about: About) {
        PhotoSyncPrefs.setPreference(config, "pref-displayname", about.user.displayName)
        PhotoSyncPrefs.setPreference(config, "pref-rootfolder", "root")

        config.isConfigured = true
        config.save()

        val disabledConfig = config.disabledConfiguration()
        if (disabledConfig != null) {
            fragment.showPreviousConfigurationDialog()
        } else {
            fragment.hideProgressAndUpdate()

            val activity = attachedActivity as SettingsActivity
            if (activity.isInitiatingTransfer()) {
                activity.setCurrentServiceConfiguration(config)
                activity.startTransfer()
            }
        }
    }

    override fun onAboutFailure(e: UserRecoverableAuthIOException?) {
        // The exception is not inspected here, so even a recoverable error ends in the reset
        // below.
        Log.e(GoogleDriveSettingsFragment.TAG, "Could not reauthorize")
        Logger.getLogger(GoogleDriveSettingsFragment.TAG).error(PhotoSyncApp.logInfo.toString() + "Could not reauthorize")
        PhotoSyncPrefs.setPreference(config, "pref-displayname", "")
        PhotoSyncPrefs.setPreference(config, "pref-rootfolder", "root")

        config.isConfigured = false
        config.save()

        fragment.hideProgressAndUpdate()
    }
}
