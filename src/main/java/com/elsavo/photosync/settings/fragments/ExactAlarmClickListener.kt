/*
 * Handles a click by opening the system screen where the user can allow this app to schedule exact
 * alarms, launched through the expert settings fragment.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.fragments.AlbumContentFragment
import org.apache.log4j.Logger

internal class ExactAlarmClickListener(private val expertSettingsFragment: ExpertSettingsFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        try {
            //create intent for exact alarm setting access
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
            // The package URI limits the settings screen to this app's own package.
            intent.data = Uri.parse("package:" + PhotoSyncApp.appContext.packageName)
            expertSettingsFragment.startActivity(intent)
        } catch (e: Exception) {
            // Any failure to start the activity is only logged, so the click ends quietly with no
            // message shown to the user.
            Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Unable to open exact alarm intent: "))
        }
    }

}
