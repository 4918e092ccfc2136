package com.elsavo.photosync.autotransfer

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens
import com.elsavo.photosync.UserSteps
import com.elsavo.photosync.data.AutotransferLog
import com.elsavo.photosync.data.AutotransferQueue
import com.elsavo.photosync.data.ObjectBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/**
 * D7: a daily schedule added in the auto-transfer's screens sets an exact alarm with the host's AlarmManager; when the
 * user takes the exact-alarm permission away, the app's permission-change receiver tells it; the alarm's time comes,
 * the files are queued and the next run is set as an inexact alarm.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferScheduleTest {
    @Test
    fun dailyScheduleSetsAnAlarmThatQueuesTheFiles() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val (settings, _) = AutoTransferSetup.configure("autotransfer_type_schedule")
        UserSteps.tapSettingsRow(settings, "Daily")
        println("schedule: " + Screens.texts(settings))
        UserSteps.tap(settings.window.decorView, "Add")
        HostDevice.settle(3_000) { alarms.scheduledAlarms.isNotEmpty() }
        println("auto-transfer: " + Screens.entries(settings))
        val first = alarms.scheduledAlarms.single()
        println("alarm at ${java.util.Date(first.triggerAtMs)} window ${first.windowLengthMs}")
        assertEquals(AlarmManager.RTC_WAKEUP, first.type)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, first.windowLengthMs)
        assertTrue(first.triggerAtMs > System.currentTimeMillis())
        assertTrue(Screens.entries(settings).toString(), Screens.entries(settings).any { it == "Daily" || it.startsWith("Next run") } ||
            Screens.page(settings).preferenceScreen.let { s -> (0 until s.preferenceCount).any { s.getPreference(it).summary?.startsWith("Next run") == true } })

        // the user takes the exact-alarm permission away in the system's settings
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        app.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setPackage(app.packageName))
        HostDevice.settle(1_000)
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence("android.text").toString() }
        println("notifications: $notes")
        assertTrue(notes.toString(), notes.any { it.startsWith("Scheduled autotransfers need the permission to set alarms.") })

        // the alarm's time comes
        alarms.fireAlarm(first)
        val queue = ObjectBox.boxStore.boxFor(AutotransferQueue::class.java)
        HostDevice.settle(20_000) { queue.count() > 0 && alarms.scheduledAlarms.isNotEmpty() }
        HostDevice.settle(1_000)
        val log = ObjectBox.boxStore.boxFor(AutotransferLog::class.java).all.map { it.message }
        println("log: $log queue: ${queue.all.map { it.filename }}")
        assertTrue(log.toString(), log.contains("Schedule triggered"))
        assertEquals(setOf("Camera/IMG_0001.jpg", "Camera/IMG_0002.jpg", "Camera/IMG_0003.jpg", "Holidays/IMG_0101.jpg",
            "Holidays/IMG_0102.jpg"), queue.all.map { it.filename.substringAfter("DCIM/") }.toSet())
        val next = alarms.scheduledAlarms.single()
        println("next alarm at ${java.util.Date(next.triggerAtMs)} window ${next.windowLengthMs}")
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, next.windowLengthMs)
    }
}

/**
 * The schedule screen shows Daily highlighted; the user presses Continue in the action bar without tapping a row and
 * adds the schedule: a daily schedule is stored, as shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferScheduleContinueTest {
    @Test
    fun continueWithTheHighlightedDailyRowAddsADailySchedule() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val (settings, _) = AutoTransferSetup.configure("autotransfer_type_schedule")
        println("schedule: " + Screens.texts(settings))
        UserSteps.tap((settings as androidx.appcompat.app.AppCompatActivity).supportActionBar!!.customView, "Continue")
        println("basis: ${Screens.texts(settings)}")
        UserSteps.tap(settings.window.decorView, "Add")
        HostDevice.settle(3_000)
        val schedules = ObjectBox.boxStore.boxFor(com.elsavo.photosync.data.Schedule::class.java).all
        println("schedules: ${schedules.map { it.periodUnit }}")
        assertEquals(listOf(com.elsavo.photosync.data.Schedule.PERIOD_UNIT_DAY), schedules.map { it.periodUnit })
    }
}

/**
 * A daily schedule's menu (pause, edit, delete) open while the settings are rebuilt (a configuration change, or the
 * app's process restored): the settings come back, and the rebuilt menu, whose actions belonged to the old screen, is
 * closed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferScheduleMenuRebuildTest {
    @Test
    fun theAutoTransferScreenIsRebuiltWithTheScheduleMenuOpen() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        lateinit var settings: org.robolectric.android.controller.ActivityController<out android.app.Activity>
        AutoTransferSetup.configure("autotransfer_type_schedule", { AutoTransferSetup.openSettingsKept().also { settings = it }.get() })
        UserSteps.tapSettingsRow(settings.get(), "Daily")
        UserSteps.tap(settings.get().window.decorView, "Add")
        HostDevice.settle(3_000)
        AutoTransferSetup.tapRow(settings.get()) { it.summary?.startsWith("Next run") == true }
        assertNotNull(Screens.page(settings.get()).childFragmentManager.findFragmentByTag("scheduleEditmenu"))

        settings.recreate()
        HostDevice.settle(2_000)
        println("rebuilt: ${Screens.page(settings.get()).javaClass.simpleName} " + Screens.entries(settings.get()))
        assertTrue(AutoTransferSetup.fragments(settings.get()).none { it is com.elsavo.photosync.settings.fragments.AutoTransferScheduleEditmenuFragment })
        assertTrue(Screens.entries(settings.get()).toString(), "Configure" in Screens.entries(settings.get()))
    }
}
