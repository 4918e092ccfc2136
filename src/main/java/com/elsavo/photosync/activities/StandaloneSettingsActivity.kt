/*
 * A settings screen that hosts one fragment, chosen by a class name passed in the intent and built
 * through PhotoSyncApp.createObject.
 */
package com.elsavo.photosync.activities

import android.content.Intent
import android.os.Bundle

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import androidx.fragment.app.Fragment
import com.elsavo.photosync.settings.SettingsActivity

class StandaloneSettingsActivity : SettingsActivity() {
    companion object {
        /**
         * Intent extra key whose value is the name handed to createObject.
         */
        const val PARAM_FRAGMENT: String = "fragment"
        private const val TAG = "StandaloneSettingsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent: Intent? = intent
        if (intent != null) {
            // get fragment from intent
            val name: String? = intent.getStringExtra(PARAM_FRAGMENT)
            // On recreation savedInstanceState is non-null and the fragment manager restores the
            // earlier fragment, so replacing it again would discard its state.
            if (name != null && savedInstanceState == null) {
                val frag: Any? = PhotoSyncApp.createObject(name)
                // If createObject returns null, no transaction is started.
                if (frag != null) {
                    val ft = supportFragmentManager.beginTransaction()
                    // Preference pages and custom layout pages (the place map) are both fragments.
                    ft.replace(R.id.settings, frag as Fragment).commit()
                }
            }
        }
    }
}
