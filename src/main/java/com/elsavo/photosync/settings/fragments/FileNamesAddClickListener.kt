/*
 * Opens the file names settings fragment, ServiceSettingsFilenamesFragment, inside
 * SettingsActivity when tapped.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.settings.SettingsActivity

/**
 * Opens the file names settings fragment when clicked.
 */
class FileNamesAddClickListener(private val attachedActivity: FragmentActivity?) : View.OnClickListener {

    /**
     * This works only when attachedActivity is a non-null SettingsActivity, and no arguments are
     * passed.
     */
    override fun onClick(v: View?) {
        (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsFilenamesFragment::class.java.name, null)
    }
}
