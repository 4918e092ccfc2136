package com.elsavo.photosync.services.googledrive

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

/**
 * The target folder category is appended after the rows added before it.
 */
internal fun targetFolderCategoryTitle(screen: PreferenceScreen, targetFolderCat: CustomPreferenceCategory) {
    screen.addPreference(targetFolderCat)
}

/**
 * The transfer settings category is appended after the rows added before it.
 */
internal fun transferSettingsCategoryTitle(screen: PreferenceScreen, transferCat: CustomPreferenceCategory) {
    screen.addPreference(transferCat)
}
