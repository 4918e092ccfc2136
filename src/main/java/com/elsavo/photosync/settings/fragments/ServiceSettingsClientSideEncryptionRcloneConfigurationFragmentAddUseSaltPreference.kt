/*
 * Adds the passed use-salt switch to the screen; a null switch adds nothing.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomSwitchPreference

fun addUseSaltPreference(
    useSalt: CustomSwitchPreference?,
    screen: PreferenceScreen
) {
    useSalt?.let {
        screen.addPreference(it)
    }
}
