package com.elsavo.photosync.activities

import android.os.Bundle

import com.elsavo.photosync.R
import com.elsavo.photosync.settings.fragments.AddDeviceManuallyFragment

class ManuallyAddDeviceSettingsActivity : CustomSettingsActivity() {
    companion object {
        private const val TAG = "ManuallyAddDeviceSettingsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?)  {
        super.onCreate(savedInstanceState)
       // Only on first creation; after recreation the restored fragment stays with its input.
       if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .replace(R.id.settings, AddDeviceManuallyFragment())
            .commit()
    }
}
