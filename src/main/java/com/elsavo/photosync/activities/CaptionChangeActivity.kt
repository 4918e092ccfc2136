/*
 * Puts the CaptionChangeFragment named by the intent's "fragment" extra into R.id.settings, on
 * first creation only.
 */
package com.elsavo.photosync.activities

import android.os.Bundle
import androidx.fragment.app.FragmentTransaction
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.CaptionChangeFragment

class CaptionChangeActivity : CustomSettingsActivity() {

    companion object {

        private val TAG = CaptionChangeActivity::class.java.simpleName

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key is the literal "fragment", the same value as
        // AddNewFolderSettingsActivity.PARAM_FRAGMENT; getIntent() is not null-checked here.
        val fragmentName: String? = getIntent().getStringExtra("fragment")
        if (fragmentName!=null && savedInstanceState == null) {
            val fragment = PhotoSyncApp.createObject(fragmentName)
            if (fragment!=null) {
                val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
                // Throws ClassCastException if the created object is not a CaptionChangeFragment;
                // a null result adds nothing.
                transaction.replace(R.id.settings, fragment as CaptionChangeFragment).commit()
            }
        }
    }
}
