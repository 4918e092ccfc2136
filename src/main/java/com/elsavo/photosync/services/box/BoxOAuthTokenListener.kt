/*
 * Handles the result of a Box OAuth login started from the settings screen. Both outcomes clear
 * the fragment's login flag. On success the fragment refreshes, and if the settings activity is
 * initiating a transfer it gets this configuration and starts it.
 */
package com.elsavo.photosync.services.box

import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.SettingsActivity

class BoxOAuthTokenListener(private val fragment: BoxSettingsFragment, private val config: ServiceConfiguration,
                             private val attachedActivity: FragmentActivity
) : AbstractPhotoSyncTransferClient.OAuthAccessTokenListener {

    override fun onReceivedAccessToken() {
        fragment.isLoginRunning = false
        val disabledConf = config.disabledConfiguration()
        // A disabled configuration takes precedence: only the dialog appears, with no refresh and
        // no transfer start.
        if (disabledConf != null) {
            fragment.showPreviousConfigurationDialog()
            return
        }
        fragment.hideProgressAndUpdate()
        (attachedActivity as SettingsActivity).let { activity ->
            if (activity.isInitiatingTransfer()) {
                activity.setCurrentServiceConfiguration(config)
                activity.startTransfer()
            }
        }
    }

    override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
        fragment.isLoginRunning = false
        fragment.hideProgressAndUpdate()
    }
}
