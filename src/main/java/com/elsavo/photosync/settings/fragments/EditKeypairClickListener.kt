/*
 * Opens the keypair editor when a view is clicked. It puts edit mode and the keypair's id into a
 * Bundle, then asks the host SettingsActivity to push ExpertSettingsSecurityKeyPairEditFragment by
 * class name with those arguments.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.Keypair
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

class EditKeypairClickListener(private val keypair: Keypair,
                               private val attachedActivity: FragmentActivity
) : View.OnClickListener {

    override fun onClick(view : View) {
        try {
            val args = Bundle().apply {
                this.putInt(ExpertSettingsSecurityKeyPairEditFragment.FRAGMENT_MODE, ExpertSettingsSecurityKeyPairEditFragment.MODE_EDIT)
                this.putLong(ExpertSettingsSecurityKeyPairEditFragment.KEYPAIR_ID, keypair.id)
            }
            (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
                    ExpertSettingsSecurityKeyPairEditFragment::class.java.name, args)

        } catch (e: NullPointerException) {
            // A NullPointerException raised while building the arguments or pushing the fragment
            // is only logged, so the click then has no visible effect.
            Logger.getLogger(ExpertSettingsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ExpertSettingsSecurityKeyPairEditFragment: "))
        }
    }

}
