/*
 * Reacts to a logging switch being toggled by reconfiguring the app's logs; the checked value
 * itself is not read here.
 */
package com.elsavo.photosync.settings.fragments

import android.widget.CompoundButton
import com.elsavo.photosync.PhotoSyncApp

class LogsCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // enable/disable logging
        PhotoSyncApp.configureLogs()
    }
}
