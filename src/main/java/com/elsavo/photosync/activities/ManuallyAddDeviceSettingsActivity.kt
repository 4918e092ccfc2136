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
       // replace, not add, so a fragment restored after recreation is swapped out rather than
       // stacked under a new one.
       supportFragmentManager.beginTransaction()
            .replace(R.id.settings, AddDeviceManuallyFragment())
            .commit()
    }
}
