package com.elsavo.photosync.fragments

import android.app.Activity
import android.view.View

import com.elsavo.photosync.activities.RemoteFileBrowserActivity

class OverflowMenuClickListener(private val activity: Activity, private val anchor: View) : View.OnClickListener {
    override fun onClick(v: View) {
        // The popup opens at the overflow button of the remote browser's toolbar.
        (activity as RemoteFileBrowserActivity).showPopupMenu(anchor)
    }
}
