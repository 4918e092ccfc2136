/*
 * Finishes a login by merging the previously disabled configuration into the current one and
 * deleting the old one. It then refreshes the fragment and starts a transfer if the settings
 * activity is waiting for one. Nothing happens if the fragment has no activity or no
 * configuration.
 */
package com.elsavo.photosync.services.googledrive

import com.elsavo.photosync.settings.SettingsActivity

internal class TakeOverDisabledConfiguration(
    private val fragment: GoogleDriveSettingsFragment
) {

    fun run() {
        val activity = fragment.activity
        if (activity != null) {
            val config = fragment.serviceConfiguration
            if (config != null) {
                // Adopt the settings of the previously disabled configuration and remove it
                val oldConfig = config.disabledConfiguration()
                if (oldConfig != null) {
                    config.takeOverConfiguration(oldConfig)
                    oldConfig.delete()
                }
                fragment.hideProgressAndUpdate()

                val settingsActivity = activity as SettingsActivity
                if (settingsActivity.isInitiatingTransfer()) {
                    settingsActivity.setCurrentServiceConfiguration(config)
                    settingsActivity.startTransfer()
                }
            }
        }
    }
}
