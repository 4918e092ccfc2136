/*
 * Appends the stored Wi-Fi CustomPreference to the given PreferenceScreen each time this object is
 * invoked.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.photosync.settings.views.CustomPreference
import androidx.preference.PreferenceScreen

class WifiSettingsAddAction(private val screen: PreferenceScreen, private val wifiSettings: CustomPreference) {

    operator fun invoke() {
        screen.addPreference(wifiSettings)
    }

}
