/*
 * Asks the hosting settings activity to push the auto-transfer types preference fragment by class
 * name, logging the error instead of crashing when the call fails.
 */
package com.elsavo.photosync.settings.fragments

import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger

fun openAutoTransferTypesFragment(activity: FragmentActivity?) {
    // A null activity makes this cast throw NullPointerException, which the catch below logs.
    try {
        (activity as SettingsActivity).pushPreferenceFragmentWithClassname(AutoTransferTypesFragment::class.java.name, null)
    } catch (e: NullPointerException) {
        Logger.getLogger(MainSettingsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment AutoTransferTypesFragment: "))
    }
}
