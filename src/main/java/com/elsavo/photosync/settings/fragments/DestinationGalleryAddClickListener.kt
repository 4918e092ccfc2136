/*
 * Opens FolderBrowserActivity in gallery mode so the user can pick a destination gallery, and the
 * result returns through the fragment's emptyResultContract.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View

import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.activities.FolderBrowserActivity

/**
 * This listener is called when tapping the destination gallery setting.
 */
class DestinationGalleryAddClickListener(private val folderbrowserFragment: String, private val fragment: ServiceSettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val intent = Bundle()
        intent.putString("fragment", folderbrowserFragment)
        intent.putBoolean("isStartedForResult", true)
        // This string extra is the only one that differs from DestinationFolderAddClickListener's
        // launch.
        intent.putString("gallery", "1")

        // If the fragment is no longer attached to an activity, the tap starts nothing.
        val activity = fragment.getActivity()
        if (activity != null) {
            activity.startTabletAwareActivity(FolderBrowserActivity::class.java, fragment.emptyResultContract, intent)
        }
    }
}
