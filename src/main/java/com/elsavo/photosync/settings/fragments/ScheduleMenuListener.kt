/*
 * Handles the delete, edit and pause choices of the schedule edit menu for one autotransfer
 * setting. Each callback first dismisses the dialog when one is given, then works through the
 * fragment. Delete and resume rebuild the schedule list, edit hands the schedule to the fragment,
 * and pausing opens a separate pause fragment.
 */
package com.elsavo.photosync.settings.fragments

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.data.Schedule
import com.elsavo.photosync.receiver.AlarmReceiver
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.adapters.ScheduleEditmenuAdapter
import org.apache.log4j.Logger

/**
 * Callback behaviour from the ScheduleEditmenuAdapter
 */
class ScheduleMenuListener(
    private val currentAutotransferSetting: Autotransfer,
    private val fragment: AutoTransferFragment,
    private val screen: PreferenceScreen,
    private val attachedActivity: FragmentActivity
) : ScheduleEditmenuAdapter.ScheduleEditmenuListener {

    override fun onDelete(dialog: DialogInterface?, schedule: Schedule) {
        dialog?.dismiss()
        // Same steps as ScheduleDeleteClickListener: nothing happens unless transfertype is 4, and
        // the alarm is cancelled before the schedule is removed.
        if (currentAutotransferSetting.transfertype == 4) {
            AlarmReceiver.deleteAlarm(schedule)
            AppPreferences.removeSchedule(schedule)
            fragment.addSchedules(screen)
            AutotransferManager.autoTransferStateChanged()

            if (!fragment.hasEditableContent) {
                (attachedActivity as SettingsActivity).editMode = false
            }
            fragment.resumeEditableContent()
        }
    }

    override fun onEdit(dialog: DialogInterface?, schedule: Schedule) {
        dialog?.dismiss()
        fragment.editSchedule(schedule)
    }

    override fun onPause(dialog: DialogInterface?, schedule: Schedule) {
        dialog?.dismiss()
        // Acts as a toggle. A paused schedule is resumed and saved at once, while a null or false
        // paused flag leads to the pause screen.
        if (schedule.paused == true) {
            schedule.paused = false
            schedule.save()
            fragment.addSchedules(screen)
        } else {
            try {
                val activity = attachedActivity as SettingsActivity
                val bundle = Bundle()
                // The pause fragment receives the schedule serialized as JSON under the key
                // "schedule".
                bundle.putString("schedule", schedule.toJSON())
                activity.pushPreferenceFragmentWithClassname(
                    AutoTransferSchedulePauseFragment::class.java.name,
                    bundle
                )
            } catch (e: NullPointerException) {
                // Only a NullPointerException is caught here; it is logged rather than shown.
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
