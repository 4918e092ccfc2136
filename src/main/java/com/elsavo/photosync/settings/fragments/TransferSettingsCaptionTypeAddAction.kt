/*
 * Appends the stored caption-target CustomPreference to the given PreferenceScreen whenever this
 * object is invoked as a function.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.photosync.settings.views.CustomPreference
import androidx.preference.PreferenceScreen

class TransferSettingsCaptionTypeAddAction(private val screen: PreferenceScreen, private val captionTarget: CustomPreference) {

    operator fun invoke() {
        screen.addPreference(captionTarget)
    }

}
