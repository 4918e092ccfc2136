/*
 * Camera settings screen. After base setup it shows the camera preferences by pushing the settings
 * fragment by its class name.
 */
package com.elsavo.photosync.camera.activities

import android.os.Bundle
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.camera.fragments.CameraSettingsFragment

class CameraSettingsActivity : CustomSettingsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pushPreferenceFragmentWithClassname(CameraSettingsFragment::class.java.name, null)
    }

    companion object {
        private const val TAG = "CameraSettingsActivity"
    }
}
