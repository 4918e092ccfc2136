/*
 * Click listener that pauses or resumes one schedule: a paused schedule is resumed immediately,
 * and any other is handed to the pause fragment.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.Schedule
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger

/**
 * Pause or resume the schedule
 */

class ScheduleResumeClickListener(
    private val scheduleObject: Schedule,
    private val fragment: AutoTransferFragment,
    private val screen: PreferenceScreen,
    private val attachedActivity: FragmentActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        // A null paused flag counts as not paused, so it opens the pause screen.
        if (scheduleObject.paused == true) {
            scheduleObject.paused = false
            // Saving before addSchedules means the rebuild runs after the change is stored.
            scheduleObject.save()
            fragment.addSchedules(screen)
        } else {
            try {
                val activity = attachedActivity as SettingsActivity
                val bundle = Bundle()
                // The schedule travels to the pause fragment as JSON under the key "schedule".
                bundle.putString("schedule", scheduleObject.toJSON())
                activity.pushPreferenceFragmentWithClassname(
                    AutoTransferSchedulePauseFragment::class.java.name,
                    bundle
                )
            } catch (e: NullPointerException) {
                // A NullPointerException while opening the fragment is logged with the app's log
                // info, and the screen stays as it is.
                Logger.getLogger(AutoTransferFragment.TAG).error(
                    PhotoSyncApp.getLogInfo()
                            + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Cannot open fragment AutoTransferSchedulePauseFragment: "
                    )
                )
            }

        }
    }
}
