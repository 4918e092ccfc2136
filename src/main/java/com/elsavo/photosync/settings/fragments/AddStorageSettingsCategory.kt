/*
 * Appends the supplied storage settings category to the given preference screen each time run is
 * called, with no condition.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

internal class AddStorageSettingsCategory(private val screen: PreferenceScreen, private val storageSettings: CustomPreferenceCategory) {

    fun run() {
        screen.addPreference(storageSettings)
    }

}
