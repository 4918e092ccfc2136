/*
 * Opens the custom settings screen with the rclone config import fragment, pushed by class name
 * with null arguments once super.onCreate has set up the activity.
 */
package com.elsavo.photosync.activities

import android.os.Bundle

import com.elsavo.photosync.settings.fragments.ServiceSettingsServiceImportRcloneConfFragment

class ImportRcloneConfActivity: CustomSettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pushPreferenceFragmentWithClassname(ServiceSettingsServiceImportRcloneConfFragment::class.java.name, null)
    }

    companion object {
        private const val TAG = "ImportRcloneConfActivity"
    }

}
