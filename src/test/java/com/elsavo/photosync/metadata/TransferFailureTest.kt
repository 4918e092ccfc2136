package com.elsavo.photosync.metadata

import com.elsavo.photosync.companion.CompanionSteps
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C6 a failing item: the computer refuses one photo; the app retries it, stops the transfer and shows the error. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class TransferFailureTest {
    @After
    fun stop() = CompanionSteps.stop()

    @Test
    fun aPhotoTheComputerRefusesStopsTheTransferWithTheAppsError() {
        RuleSteps.photo("Trip", "IMG_0001.jpg", 64, 48)
        RuleSteps.photo("Trip", "IMG_0002.jpg", 64, 48)
        val (office, main) = RuleSteps.start("failing", 2)
        // on the computer a folder named like the second photo is in the way
        File(office.root, "IMG_0002.jpg").mkdirs()

        RuleSteps.sendAll(main, office, 0)
        val alert = WebDavUser.awaitStarted("com.elsavo.photosync.activities.HUDAlertDialog", 60_000)
        assertEquals("Error", alert.getStringExtra("ttitle"))
        assertEquals("Internal Server Error", alert.getStringExtra("tmessage"))
        assertTrue(File(office.root, "IMG_0002.jpg").isDirectory)
    }
}
