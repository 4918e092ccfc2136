/*
 * Handles a view click by reading the support ID from the app preferences and copying it to the
 * clipboard.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.PhotoSyncPrefs

class CopySupportIdClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        val supportId = PhotoSyncPrefs.supportID()
        PhotoSyncApp.copyToClipboard(supportId)
    }

}
