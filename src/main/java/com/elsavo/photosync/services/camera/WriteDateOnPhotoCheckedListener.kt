/*
 * Stores the switch state in valueWriteDateOnPhoto, saves it, then rebuilds and refills the
 * entries.
 */
package com.elsavo.photosync.services.camera

import android.widget.CompoundButton

internal class WriteDateOnPhotoCheckedListener(private val fragment: CameraSettingsWriteOnPhotoFragment) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, enabled: Boolean) {
        fragment.valueWriteDateOnPhoto = enabled
        fragment.saveChanges()

        // Entries are rebuilt only while root is set; populateSettings runs either way.
        fragment.root?.let { root -> fragment.addEntries(root) }
        fragment.populateSettings()
    }

}
