/*
 * Opens PasscodeActivity on click with the fragment's current passcode, and the result comes back
 * through the fragment's changePasscodeContract.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.activities.PasscodeActivity

class ChangePasscodeClickListener(
    private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment,
    private val attachedActivity: FragmentActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Runs before passcode is read below, so whatever it assigns is in place when the bundle
        // is built.
        fragment.assignFieldContents()

        val bundle = Bundle()
        bundle.putBoolean("simpletoolbar", true)
        bundle.putString("passcode", fragment.passcode)
        // An existing passcode has to be entered first
        if (fragment.passcode.isNotEmpty()) {
            // With an empty passcode no mode key is put, so the activity receives none.
            bundle.putInt("mode", 2)
        }
        attachedActivity.startTabletAwareActivity(PasscodeActivity::class.java, fragment.changePasscodeContract, bundle)
    }
}
