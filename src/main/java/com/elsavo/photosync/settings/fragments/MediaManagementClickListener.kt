/*
 * Handles a click on the media management item. Without media management rights it hands off to
 * the fragment's own check; otherwise it opens the system media management settings screen for
 * this app.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.fragments.AlbumContentFragment
import org.apache.log4j.Logger

internal class MediaManagementClickListener(private val expertSettingsFragment: ExpertSettingsFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        // When canManageMedia reports false, checkForMediaManagement runs and the return stops the
        // settings intent from opening.
        if (!MediaStore.canManageMedia(PhotoSyncApp.appContext)) {
            expertSettingsFragment.checkForMediaManagement()
            return
        }
        try {
            //create intent for media management setting access
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_MANAGE_MEDIA
            // Aims the request at this app's package.
            intent.data = Uri.parse("package:" + PhotoSyncApp.appContext.packageName)
            expertSettingsFragment.startActivity(intent)
        } catch (e: Exception) {
            // Errors from starting the activity are logged and swallowed.
            Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Unable to open media management intent: "))
        }
    }

}
