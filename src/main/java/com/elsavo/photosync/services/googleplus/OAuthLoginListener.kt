/*
 * Handles the outcome of the OAuth login for the settings fragment. Both callbacks clear the
 * fragment's login-running flag. Success also saves the configuration, then either defers to the
 * previous-configuration dialog or hides progress and resumes a transfer the SettingsActivity was
 * initiating. Failure logs the status code and text under the fragment's logger tag.
 */
package com.elsavo.photosync.services.googleplus

import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger

/**
 * Access token listener used after the OAuth login.
 * Saves the configuration, starts a pending transfer on success and logs the error on failure.
 */
internal class OAuthLoginListener(
        private val fragment: GooglePlusSettingsFragment,
        private val config: ServiceConfiguration,
        private val attachedActivity: FragmentActivity
) : AbstractPhotoSyncTransferClient.OAuthAccessTokenListener {
    override fun onReceivedAccessToken() {
        fragment.isLoginRunning = false
        // Saved before the disabled-configuration check, so the configuration is persisted even
        // when the dialog path returns early.
        config.save()

        if (config.disabledConfiguration() != null) {
            fragment.showPreviousConfigurationDialog()
            return
        }

        fragment.hideProgressAndUpdate()
        // Throws ClassCastException unless the attached activity is a SettingsActivity.
        val settingsActivity = attachedActivity as SettingsActivity
        if (settingsActivity.isInitiatingTransfer()) {
            settingsActivity.setCurrentServiceConfiguration(config)
            settingsActivity.startTransfer()
        }
    }

    override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
        Logger.getLogger(GooglePlusSettingsFragment.TAG)
                .error(PhotoSyncApp.INSTANCE.logInfo + "Google Photos: Error " + statusCode + " receiving access token: " + statusText)
        fragment.isLoginRunning = false
        fragment.hideProgressAndUpdate()
    }
 }
