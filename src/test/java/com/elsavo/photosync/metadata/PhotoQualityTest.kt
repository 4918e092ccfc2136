/*
 * Sets the Computer target's photo quality to Small and sends one landscape and one portrait Trip
 * photo. The received copies should be scaled to fit within 800 by 800 pixels, while the originals
 * on the device keep their size. The 800 × 800 description is found before Small is tapped, so the
 * option list is on screen when the tap comes.
 */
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
import javax.imageio.ImageIO

/** C2 photo quality (ServiceSettingsWiFiPhotoQualityFragment): the photos reach the companion stand-in reduced. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class PhotoQualityTest {
    @After
    fun stop() = CompanionSteps.stop()

    @Test
    fun smallPhotoQualitySendsPhotosReducedTo800Pixels() {
        val wide = RuleSteps.photo("Trip", "IMG_0001.jpg", 1600, 1200)
        val tall = RuleSteps.photo("Trip", "IMG_0002.jpg", 900, 1800)
        val (office, main) = RuleSteps.start("quality", 2)

        // Computer -> Transfer -> Photo quality: Small ("800 × 800 pixels")
        val settings = RuleSteps.computerSettings()
        WebDavUser.tap(settings, "Transfer")
        WebDavUser.tap(settings, "Photo quality")
        WebDavUser.find(settings, "800 × 800 pixels")
        WebDavUser.tap(settings, "Small")

        RuleSteps.sendAll(main, office, 2)
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), office.files())
        val sizes = office.files().map { ImageIO.read(File(office.root, it)).let { img -> img.width to img.height } }
        // The longest side becomes 800 and the aspect is kept. 1600 x 1200 scales by one half to
        // 800 x 600, and 900 x 1800 scales by four ninths to 400 x 800.
        assertEquals(listOf(800 to 600, 400 to 800), sizes)
        assertTrue(File(office.root, "IMG_0001.jpg").length() < wide.length())
        assertEquals(1600 to 1200, ImageIO.read(wide).let { it.width to it.height })
        assertEquals(900 to 1800, ImageIO.read(tall).let { it.width to it.height })
    }
}
