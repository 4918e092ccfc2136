package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

fun addPasswordCategory(
    screen: PreferenceScreen,
    category: CustomPreferenceCategory
) {
    // The category is non-null, so unlike the entry helpers it is always added.
    screen.addPreference(category)
}
