/*
 * Shows a settings fragment chosen at launch: the intent's PARAM_FRAGMENT extra names a class,
 * PhotoSyncApp.createObject builds an instance, and onCreate puts it into R.id.settings with one
 * fragment transaction. Of the companion keys, only PARAM_FRAGMENT is read in this class; the
 * other PARAM_ and RESULT_ strings are extra names kept here as constants.
 */
package com.elsavo.photosync.activities

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentTransaction
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment

class AddNewFolderSettingsActivity : CustomSettingsActivity() {

    companion object {

        private val TAG = AddNewFolderSettingsActivity::class.java.simpleName

        /**
         * Keys for intent extras; the values are plain lowercase strings, so any code that sets or
         * reads these extras has to use the same strings.
         */
        const val PARAM_FRAGMENT_TITLE: String = "fragmenttitle"
        const val PARAM_FRAGMENT: String = "fragment"
        const val PARAM_FOLDERPREF_TITLE: String = "folderpreftitle"
        const val PARAM_FOLDERPREF_HINT: String = "folderprefhint"
        const val PARAM_FOLDERPREF_DEFAULT: String = "folderprefdefault"
        const val PARAM_SWITCH_TITLE: String = "switchtitle"
        const val PARAM_SWITCH_DEFAULT: String = "switchdefault"
        const val PARAM_SHOW_SWITCH: String = "showswitch"
        const val PARAM_SHOW_SECOND_SWITCH: String = "showsecondswitch"
        const val PARAM_SECOND_SWITCH_TITLE: String = "secondswitchtitle"
        const val PARAM_SECOND_SWITCH_DEFAULT: String = "secondswitchdefault"
        const val PARAM_FIRST_SWITCH_ENABLES_SECOND_SWITCH: String = "firstswitchenablessecondswitch"
        const val PARAM_SECTION_TITLE: String = "sectiontitle"
        const val PARAM_SAVE_BUTTON_TITLE: String = "savebuttontitle"
        const val RESULT_FOLDER_NAME: String = "result-foldername"
        const val RESULT_SWITCH: String = "result-switch"
        const val RESULT_SECOND_SWITCH: String = "result-secondswitch"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getIntent() is treated as nullable here, so a missing intent leaves the activity without
        // a fragment from this method.
        val intent: Intent? = getIntent()
        if (intent != null) {
            val fragmentName: String? = intent.getStringExtra(PARAM_FRAGMENT)
            if (fragmentName!=null && savedInstanceState == null) {
                // A null result adds no fragment, so R.id.settings stays as the superclass left
                // it.
                val fragment = PhotoSyncApp.createObject(fragmentName)
                if (fragment!=null) {
                    val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
                    // This runs only on first creation; after recreation the restored fragment
                    // stays in R.id.settings. The cast throws ClassCastException unless the named class
                    // is a PhotoSyncPreferenceFragment.
                    transaction.replace(R.id.settings, fragment as PhotoSyncPreferenceFragment).commit()
                }
            }
        }
    }
}
