/*
 * Click listener that deletes a schedule. It cancels the schedule's alarm, removes the schedule
 * from preferences, rebuilds the schedule list, signals the autotransfer state change, and leaves
 * edit mode when nothing editable remains.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.data.Schedule
import com.elsavo.photosync.receiver.AlarmReceiver
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.SettingsActivity

/**
 * Delete the schedule
 */

class ScheduleDeleteClickListener(
    private val currentAutotransferSetting: Autotransfer,
    private val scheduleObject: Schedule,
    private val fragment: AutoTransferFragment,
    private val screen: PreferenceScreen,
    private val attachedActivity: FragmentActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Only acts when transfertype is 4; for any other value the click does nothing.
        if (currentAutotransferSetting.transfertype == 4) {
            AlarmReceiver.deleteAlarm(scheduleObject)
            AppPreferences.removeSchedule(scheduleObject)
            fragment.addSchedules(screen)
            AutotransferManager.autoTransferStateChanged()

            // Checked after the list is rebuilt, so the removed schedule no longer counts.
            if (!fragment.hasEditableContent) {
                (attachedActivity as SettingsActivity).editMode = false
            }
            fragment.resumeEditableContent()
        }
    }
}
