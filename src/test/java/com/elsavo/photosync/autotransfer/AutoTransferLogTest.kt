/*
 * Sets up the charging auto-transfer and starts the monitoring service by hand. It then turns
 * logging on at level All under Settings > Support and sends the power-connected broadcast. Once
 * the queue fills, it opens Transfer logs and reads each row as "title | summary". The check looks
 * for the charger trigger and the charging auto-transfer text in those rows.
 */
package com.elsavo.photosync.autotransfer

import android.content.Intent
import androidx.preference.PreferenceGroupAdapter
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.BroadcastMonitoringService
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens
import com.elsavo.photosync.UserSteps
import com.elsavo.photosync.data.AutotransferQueue
import com.elsavo.photosync.data.ObjectBox
import com.elsavo.photosync.settings.SettingsRows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * D9 (and I7's log level): the user turns logging on at level "All" in Settings > Support; after the charger starts
 * the auto-transfer, its "Transfer logs" row lists the trigger and the queued files from the app's log.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferLogTest {
    @Test
    fun transferLogsListTheTriggerOnceLoggingIsOn() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        // The setup also returns a second value, which this test does not use; only the settings
        // activity is kept.
        val (settings, _) = AutoTransferSetup.configure("autotransfer_type_charging")
        val app = RuntimeEnvironment.getApplication()
        val monitor = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == BroadcastMonitoringService::class.java.name }
        Robolectric.buildService(BroadcastMonitoringService::class.java, monitor).create().startCommand(0, 1)

        // Returns to the root settings page, where the support entry is found.
        SettingsRows.back(settings, to = 0)
        Screens.tapEntry(settings, "pref_key_service_and_support")
        val logging = SettingsRows.switchIn(SettingsRows.row(settings, "Enable logging"))
        println("logging switch: ${logging.isChecked}")
        // The switch is clicked only when it is off, because a click toggles it and would turn
        // logging off if it were already on.
        if (!logging.isChecked) logging.performClick()
        UserSteps.tapSettingsRow(settings, "Log level")
        UserSteps.tapSettingsRow(settings, "All")
        SettingsRows.back(settings, to = 0)
        // Lets the logging and level changes settle before the charger broadcast, so the trigger
        // is logged at the new level.
        HostDevice.settle(1_000)

        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // Waits until at least one file is queued, which shows the trigger has run; the 2 s that
        // follow give the log entries time to be written.
        HostDevice.settle(20_000) { ObjectBox.boxStore.boxFor(AutotransferQueue::class.java).count() > 0 }
        HostDevice.settle(2_000)

        Screens.tapEntry(settings, "pref_key_auto_transfer")
        UserSteps.tapSettingsRow(settings, "Transfer logs")
        val page = Screens.page(settings)
        val adapter = page.listView.adapter as PreferenceGroupAdapter
        // Reads every adapter item rather than only the visible views, so rows below the screen
        // are included too.
        val lines = (0 until adapter.itemCount).map { "${adapter.getItem(it)?.title} | ${adapter.getItem(it)?.summary}" }
        println("${page.javaClass.simpleName}: " + lines.joinToString("\n  ", "\n  "))
        assertTrue(lines.toString(), lines.any { it.contains("Device connected to charger") })
        assertTrue(lines.toString(), lines.any { it.contains("Autotransfer when the device is plugged to a charger") })
    }
}
