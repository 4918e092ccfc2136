/*
 * Opens FolderBrowserActivity for picking a destination folder, telling it which folder browser
 * fragment to show.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View

import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.activities.FolderBrowserActivity

/**
 * onClick callback when the add setting button of destination folder has been clicked.
 */
class DestinationFolderAddClickListener(private val folderbrowserFragment: String, private val fragment: ServiceSettingsFragment) : View.OnClickListener {

    /**
     * The Bundle named intent carries only the extras for the launched activity.
     */
    override fun onClick(v: View?) {
        val intent = Bundle()
        intent.putString("fragment", folderbrowserFragment)
        // Marks the launch as one that expects a result, which returns through
        // fragment.emptyResultContract.
        intent.putBoolean("isStartedForResult", true)

        // A detached fragment has no activity, so the tap is ignored in that case.
        val activity = fragment.getActivity()
        if (activity != null) {
            activity.startTabletAwareActivity(FolderBrowserActivity::class.java, fragment.emptyResultContract, intent)
        }
    }
}
