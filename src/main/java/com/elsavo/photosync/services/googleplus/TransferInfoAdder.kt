/*
 * Appends the given text block preference to the given preference screen each time add is called.
 */
package com.elsavo.photosync.services.googleplus

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomTextblockPreference

class TransferInfoAdder(
    private val screen: PreferenceScreen,
    private val transferInfo: CustomTextblockPreference
) {

    fun add() {
        screen.addPreference(transferInfo)
    }
}
