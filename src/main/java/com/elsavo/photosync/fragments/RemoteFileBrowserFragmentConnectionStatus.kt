/*
 * Sets the hosting activity's toolbar title to a connection status message and colours it with
 * either an error colour or a normal colour, each picked for the light or dark theme.
 */
package com.elsavo.photosync.fragments

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.RemoteFileBrowserActivity

fun RemoteFileBrowserFragment.updateConnectionStatusText(attachedActivity: FragmentActivity, connectionText: String?, isError: Boolean) {
    (attachedActivity as RemoteFileBrowserActivity).toolbarTitle?.text = connectionText
    if (isError) {
        attachedActivity.toolbarTitle?.setTextColor(ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(R.color.TBRemoteFooterSubtitleErrorColorLight, R.color.TBRemoteFooterSubtitleErrorColorDark), null))
    } else {
        attachedActivity.toolbarTitle?.setTextColor(ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(R.color.TBRemoteFooterSubtitleColorLight, R.color.TBRemoteFooterSubtitleColorDark), null))
    }
}
