/*
 * Reacts to the outcome of the OAuth access-token request started from the settings fragment. Both
 * callbacks clear the fragment's login-running flag and refresh it. Success also saves the
 * configuration, then either asks about a disabled older configuration or starts a transfer the
 * settings activity was waiting for.
 */
package com.elsavo.photosync.services.googledrive

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

class OAuthLoginListener(private val fragment: GoogleDriveSettingsFragment,
                         private val config: ServiceConfiguration,
                         private val attachedActivity: FragmentActivity
) : GoogleDriveRESTClient.OAuthAccessTokenListener {

    override fun onReceivedAccessToken() {
        // Cleared on both the success and the failure path, so the fragment does not stay in its
        // running state after either outcome.
        fragment.isLoginRunning = false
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

    override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
        Logger.getLogger(GoogleDriveSettingsFragment.TAG).error(
            PhotoSyncApp.logInfo.toString() + "Google Drive: Error " + statusCode + " receiving access token: " + statusText)
        fragment.isLoginRunning = false
        fragment.hideProgressAndUpdate()
    }
}
