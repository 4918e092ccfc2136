package com.elsavo.photosync.services.teracloud

import android.app.Activity.RESULT_OK
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.settings.SettingsActivity
import kotlinx.coroutines.launch

/**
 * Closes the connection screen once the login is stored; when a transfer is being started, the
 * configuration and RESULT_OK go back first. storeSettings calls it off the main thread, so the
 * screen work is posted to the UI scope.
 */
class StoreSuccessListener(
    private val attachedActivity: FragmentActivity,
    private val fragment: TeraCLOUDConnectionFragment
) : TeraCLOUDConnectionFragment.StoreLoginListener {
    override fun onStoreSuccess() {
        fragment.uiScope.launch {
            (attachedActivity as SettingsActivity).let { settingsActivity ->
                if (settingsActivity.isInitiatingTransfer()) {
                    settingsActivity.setCurrentServiceConfiguration(fragment.serviceConfiguration)
                    settingsActivity.setResult(RESULT_OK)
                }
                settingsActivity.popOrClose()
            }
        }
    }
}
