/*
 * Reacts to a successful store from the WebDAV settings fragment inside a SettingsActivity. When a
 * transfer is being started, it hands back the fragment's configuration with RESULT_OK; otherwise
 * it only leaves the screen.
 */
package com.elsavo.photosync.services.webdav

import android.app.Activity.RESULT_OK
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.settings.SettingsActivity

class WebDAVStoreLoginListener(
    private val attachedActivity: FragmentActivity,
    private val fragment: WebDAVConnectionFragment
) : WebDAVSettingsFragment.StoreLoginListener {

    override fun onStoreSuccess() {
        (attachedActivity as SettingsActivity).let { settingsActivity ->
            if (settingsActivity.isInitiatingTransfer()) {
                // The configuration is set before the result and popOrClose, so it is in place
                // when the screen is left.
                settingsActivity.setCurrentServiceConfiguration(fragment.serviceConfiguration)
                settingsActivity.setResult(RESULT_OK)
                settingsActivity.popOrClose()
            } else {
                settingsActivity.popOrClose()
            }
        }
    }
}
