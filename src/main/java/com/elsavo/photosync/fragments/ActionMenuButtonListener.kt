/*
 * Click listener that opens the attached activity's popup menu, anchored on the stored button
 * rather than the clicked view.
 */
package com.elsavo.photosync.fragments

import android.view.View
import android.widget.ImageButton

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.activities.RemoteFileBrowserActivity

class ActionMenuButtonListener(var attachedActivity: FragmentActivity, var button: ImageButton) : View.OnClickListener {

    /**
     * attachedActivity must be a RemoteFileBrowserActivity, or the cast throws ClassCastException.
     */
    override fun onClick(v: View) {
        (attachedActivity as RemoteFileBrowserActivity).showPopupMenu(button)
    }

}
