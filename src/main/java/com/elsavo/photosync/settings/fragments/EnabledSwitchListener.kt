/*
 * Passes each checked-state change of a compound button straight to the fragment's
 * enabledSwitchChanged, which holds all the logic.
 */
package com.elsavo.photosync.settings.fragments

import android.widget.CompoundButton

class EnabledSwitchListener(private val fragment: AutoTransferFragment): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        fragment.enabledSwitchChanged(buttonView, isChecked)
    }
}
