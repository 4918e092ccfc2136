/*
 * Places the log action button on the screen; its body is the same as showLogButton in this
 * package.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomActionButtonPreference

internal fun addLogButton(screen: PreferenceScreen, logButton: CustomActionButtonPreference) {
    screen.addPreference(logButton)
}
