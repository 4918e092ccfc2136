package com.elsavo.photosync.metadata

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.companion.CompanionSteps
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * C2 file names: a custom filename template (CustomFilenameAddFragment), the extension in upper case
 * (ServiceSettingsFilenameExtensionFragment) and a custom subfolder template (CustomSubfolderAddFragment), seen in
 * the paths of the files that reach the companion stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class FilenameTemplateTest {
    @After
    fun stop() = CompanionSteps.stop()

    @Test
    fun customFilenameUppercaseExtensionAndCustomSubfolderNameTheSentFiles() {
        RuleSteps.photo("Trip", "IMG_0001.jpg", 64, 48)
        RuleSteps.photo("Trip", "IMG_0002.jpg", 64, 48)
        val (office, main) = RuleSteps.start("filenames", 2, subfolders = true)
        val settings = RuleSteps.computerSettings()

        // File names -> Add custom format: "Holiday_%OP", then chosen; File extension -> Uppercase
        WebDavUser.tap(settings, "File names")
        WebDavUser.tap(settings, "Add custom format")
        WebDavUser.type(settings, "Title", "Holiday name")
        WebDavUser.type(settings, "Value", "Holiday_%OP")
        RuleSteps.up(settings)
        WebDavUser.tap(settings, "Holiday name")
        WebDavUser.tap(settings, "File extension")
        WebDavUser.tap(settings, "Uppercase")
        RuleSteps.back(settings)
        RuleSteps.back(settings)

        // Create subdirectories -> Add custom format: "Phone/%FP", then chosen
        WebDavUser.tap(settings, "Create subdirectories")
        WebDavUser.tap(settings, "Add custom format")
        WebDavUser.type(settings, "Title", "Phone folders")
        WebDavUser.type(settings, "Value", "Phone/%FP")
        RuleSteps.up(settings)
        WebDavUser.tap(settings, "Phone folders")
        RuleSteps.back(settings)

        RuleSteps.sendAll(main, office, 2)
        assertEquals(listOf("Phone/Trip/Holiday_IMG_0001.JPG", "Phone/Trip/Holiday_IMG_0002.JPG"), office.files())
    }
}
