package com.elsavo.photosync.settings

import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment

open class PhotoSyncMainSettingsFragment : PhotoSyncPreferenceFragment() {

    /**
     * Whether the Features menu is shown in the main settings
     */
    val showFeaturesMenu = true

}
