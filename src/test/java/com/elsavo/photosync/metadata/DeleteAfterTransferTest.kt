package com.elsavo.photosync.metadata

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.companion.CompanionSteps
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import android.provider.MediaStore
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** C2 delete after transfer (ServiceSettingsDeleteAfterTransferFragment): the sent photos leave the device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class DeleteAfterTransferTest {
    @After
    fun stop() = CompanionSteps.stop()

    @Test
    fun deleteAfterTransferRemovesTheSentPhotosFromTheDevice() {
        val photos = listOf(RuleSteps.photo("Trip", "IMG_0001.jpg", 64, 48), RuleSteps.photo("Trip", "IMG_0002.jpg", 64, 48))
        val (office, main) = RuleSteps.start("delete", 2)

        // Computer -> Delete after transfer -> Photos and videos; the app's warning answered Yes
        val settings = RuleSteps.computerSettings()
        WebDavUser.tap(settings, "Delete after transfer")
        WebDavUser.tap(settings, "Photos and videos")
        FtpHosts.answerAlert(settings, "Yes")
        HostDevice.settle(1_000)

        RuleSteps.sendAll(main, office, 2)
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), office.files())
        // gone from the disk and from the media provider
        HostDevice.settle(10_000) { photos.none { it.exists() } }
        photos.forEach { assertFalse(it.name, it.exists()) }
        val left = RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        // Only this test's two paths are checked, so any other rows left in the provider do not
        // affect the result.
        assertEquals(emptyList<String>(), left.filter { p -> photos.any { it.absolutePath == p } })
    }
}
