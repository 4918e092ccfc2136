/*
 * Handles the result of the Drive about call made during login. On success it stores the account's
 * display name and the "root" folder and saves the configuration as configured. It then either
 * shows the dialog about an older disabled configuration or refreshes the fragment and starts a
 * transfer the settings activity is waiting for. A recoverable auth error that carries an intent
 * is passed to ReAuthenticationHandler; any other failure resets the login state.
 */
package com.elsavo.photosync.services.googledrive

import androidx.fragment.app.FragmentActivity

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.model.About
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

class AboutResultListener(
    private val config: ServiceConfiguration,
    private val fragment: GoogleDriveSettingsFragment,
    private val attachedActivity: FragmentActivity
) : GoogleDriveRESTClient.GoogleDriveAboutListener {

    override fun onAboutSuccess(about: About) {
        PhotoSyncPrefs.setPreference(config, "pref-displayname", about.user.displayName)
        PhotoSyncPrefs.setPreference(config, "pref-rootfolder", "root")

        // Set before save() so the stored configuration already carries the configured flag.
        config.isConfigured = true
        config.save()

        // A non-null result means an earlier configuration was disabled; on that path the choice
        // is left to the dialog and no transfer is started here.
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
        // Only an exception with a recovery intent can be resolved by asking the user. A null
        // exception, or one without an intent, falls to the reset branch.
        if (e != null && e.intent != null) {
            Logger.getLogger(GoogleDriveSettingsFragment.TAG).error(PhotoSyncApp.logInfo.toString() + PhotoSyncApp.getExceptionMessage(e, "Google Drive: About call did return an error during login: "))
            fragment.handleReAuthentication(
                ReAuthenticationHandler(config, fragment, attachedActivity),
                e.intent
            )
        } else {
            Logger.getLogger(GoogleDriveSettingsFragment.TAG).error(PhotoSyncApp.logInfo.toString() + "Google Drive: About call did return an unknown error during login")
            // Undoes what onAboutSuccess stores: empty display name, default root folder, not
            // configured.
            PhotoSyncPrefs.setPreference(config, "pref-displayname", "")
            PhotoSyncPrefs.setPreference(config, "pref-rootfolder", "root")

            config.isConfigured = false
            config.save()

            fragment.hideProgressAndUpdate()
        }
    }
}
