/*
 * Checks that both the boot-completed and the package-replaced broadcast lead the app to start the
 * media-store observer and the broadcast monitoring service once auto-transfer for new photos is
 * set up. The broadcasts are sent one after the other. Each round drains the shadow's queue of
 * started services, so it sees only what that broadcast started.
 */
package com.elsavo.photosync.autotransfer

import android.content.Intent
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.BroadcastMonitoringService
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.MediaStoreObserverService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** D8: after a reboot and after an app update, the system's broadcasts restart the auto-transfer's observers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferBootTest {
    @Test
    fun bootAndPackageReplacedRestartTheObservers() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        AutoTransferSetup.configure("autotransfer_type_photos")
        val app = RuntimeEnvironment.getApplication()
        // nextStartedService hands out and removes the next recorded start until it returns null,
        // which ends the sequence, so each call empties the queue.
        fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toSet()
        // Drops the starts made while configuring, so the first round counts only services started
        // by the broadcast.
        startedServices()
        val expected = setOf(MediaStoreObserverService::class.java.name, BroadcastMonitoringService::class.java.name)
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            HostDevice.settle(1_000)
            // The intersection ignores any other services started; the action string as the
            // message names the broadcast that failed.
            assertEquals(action, expected, startedServices().intersect(expected))
        }
    }
}
