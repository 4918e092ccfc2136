/*
 * Opens a settings screen whose preference fragment class name comes from the intent's fragment
 * extra. PhotoSyncApp.createObject builds the fragment, and it replaces the contents of
 * R.id.settings. The fragment is added only on a fresh start, since after recreation the fragment
 * manager restores it.
 */
package com.elsavo.photosync.activities

import android.os.Bundle

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment

class AddFontSettingsActivity : CustomSettingsActivity() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        if (intent != null) {
            val fragmentName = intent.getStringExtra(PARAM_FRAGMENT)
            if (fragmentName != null && savedInstanceState == null) {
                val `object`: Any? = PhotoSyncApp.createObject(fragmentName)
                if (`object` != null) {
                    val transaction = supportFragmentManager.beginTransaction()
                    // If the created object is not a PhotoSyncPreferenceFragment, this cast throws
                    // a ClassCastException.
                    transaction.replace(R.id.settings, `object` as PhotoSyncPreferenceFragment).commit()
                }
            }
        }
    }

    companion object {
        private const val TAG = "AddFontSettingsActivity"
        const val PARAM_FRAGMENT = "fragment"
        const val PARAM_FONT_ID = "fontid"
        const val PARAM_FONT_STYLE = "fontstyle"
    }
}
