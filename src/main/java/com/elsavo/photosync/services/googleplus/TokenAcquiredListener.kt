/*
 * Handles the access-token result after an account token has been obtained for the settings
 * fragment. Unlike the OAuth login path, success neither saves the configuration nor clears the
 * login-running flag. Instead it shows the previous-configuration dialog when a disabled
 * configuration exists, or hides progress and continues a transfer the SettingsActivity was
 * initiating. Failure logs the error, then resets the flag and progress.
 */
package com.elsavo.photosync.services.googleplus

import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger

/**
 * Access token listener used once the AccountManager token was acquired.
 * Starts a pending transfer on success and logs the error on failure.
 */
internal class TokenAcquiredListener constructor(
    private val config: ServiceConfiguration,
    private val fragment: GooglePlusSettingsFragment,
    private val attachedActivity: FragmentActivity
) : AbstractPhotoSyncTransferClient.OAuthAccessTokenListener {
    override fun onReceivedAccessToken() {
        // hideProgressAndUpdate is skipped on this path, so any progress already shown is not
        // hidden here.
        if (config.disabledConfiguration() != null) {
            fragment.showPreviousConfigurationDialog()
            return
        }

        fragment.hideProgressAndUpdate()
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
