/*
 * Reuses the computer device scanner fragment for iOS: onCreate selects the service titled iOS and
 * then builds the preference hierarchy.
 */
package com.elsavo.photosync.services.ios

import android.os.Bundle
import com.elsavo.photosync.settings.AppPreferences

class DeviceScannerFragment : com.elsavo.photosync.services.computer.DeviceScannerFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        service = AppPreferences.serviceWithTitle("iOS")
        preferenceScreen = createPreferenceHierarchy()
    }
}
