/*
 * Hosts the service passcode settings screen by pushing ServiceSettingsServicePasscodeFragment, by
 * class name, into the settings container once super.onCreate has set it up.
 */
package com.elsavo.photosync.activities

import android.os.Bundle
import com.elsavo.photosync.settings.fragments.ServiceSettingsServicePasscodeFragment

/**
 * PasscodeActivity
 * Activity hosting the service passcode settings fragment
 */

class PasscodeActivity : CustomSettingsActivity() {
    companion object {
        private val TAG = PasscodeActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        pushPreferenceFragmentWithClassname(ServiceSettingsServicePasscodeFragment::class.java.name, null)
    }
}
