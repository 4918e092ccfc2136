/*
 * Appends the stored sort-files CustomPreference to the given PreferenceScreen each time this
 * object is invoked.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.photosync.settings.views.CustomPreference
import androidx.preference.PreferenceScreen

class ViewSettingsSortFilesAddAction(private val screen: PreferenceScreen, private val sortFiles: CustomPreference) {

    operator fun invoke() {
        screen.addPreference(sortFiles)
    }

}
