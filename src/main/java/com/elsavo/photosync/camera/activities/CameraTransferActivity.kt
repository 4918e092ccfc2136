/*
 * Screen that reuses the custom settings activity but places a transfer fragment in its settings
 * container when created.
 */
package com.elsavo.photosync.camera.activities

import android.os.Bundle
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.camera.fragments.CameraTransferFragment

class CameraTransferActivity : CustomSettingsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including recreation, and replaces whatever fragment occupies
        // the container.
        supportFragmentManager.beginTransaction().replace(
            R.id.settings, CameraTransferFragment()
        )
            .commit()
    }

    companion object {
        private const val TAG = "CameraTransferActivity"
    }
}
