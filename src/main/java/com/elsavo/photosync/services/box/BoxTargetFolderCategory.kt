/*
 * Adds the given target folder category to the settings screen, as an extension on the Box
 * settings fragment.
 */
package com.elsavo.photosync.services.box

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

internal fun BoxSettingsFragment.addTargetFolderCategory(screen: PreferenceScreen,
                                                         folderCat: CustomPreferenceCategory
) {
    screen.addPreference(folderCat)
}
