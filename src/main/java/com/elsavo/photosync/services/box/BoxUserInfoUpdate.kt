/*
 * Fills the Box quota and available space preferences from an account JSON response, each update
 * launched on the fragment's UI scope.
 */
package com.elsavo.photosync.services.box

import androidx.preference.Preference
import com.elsavo.extensions.formattedFileSize
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun BoxSettingsFragment.updateUserInfo(response: JSONObject) {
    val quotaPreference: Preference? = findPreference<Preference>(customizeKey("PREF_KEY_BOX_QUOTA"))
    uiScope.launch {
        setSpaceSummary(quotaPreference, response)
    }
    val availablePreference: Preference? = findPreference<Preference>(customizeKey("PREF_KEY_BOX_AVAILABLE"))
    uiScope.launch {
        // Available space is space_amount minus space_used, so 10000 and 2500 show as 7500 bytes
        // formatted; optLong counts a missing key as 0.
        availablePreference?.summary = formattedFileSize(
            response.optLong("space_amount") - response.optLong("space_used")
        )
    }
}
