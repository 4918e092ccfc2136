package com.elsavo.photosync.smb

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C2 to SMB (SMB2/3): the new photos sent through the action menu into an album subfolder of a share of Samba's smbd. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SmbSendTest {

    @org.junit.After
    fun noUncaught() = HostDevice.failOnUncaught()

    @Test
    fun theNewPhotosGoIntoTheirAlbumFolderOnTheShare() {
        SambaServer("c2").use { server ->
            val (main, settings) = SmbSetup.startWithConfiguration(server, linkedMapOf("Camera" to 2))
            // the configuration's subfolder template: one folder a device album
            SmbScreens.tapRow(settings.get(), "Create subdirectories")
            SmbScreens.tapRow(settings.get(), "Album name")
            assertEquals("%AP", SmbSetup.configuration()!!.subdirectories)
            settings.pause().stop().destroy()

            // no target folder yet: the app asks for one; the share's top folder is taken
            FtpHosts.selectTopFolder(main.get(), FtpHosts.sendNew(main.get(), "SMB"))
            HostDevice.settle(60_000) { server.photos.walk().count { it.isFile && it.name.startsWith("IMG_") } >= 2 }

            val sent = server.photos.walk().filter { it.isFile }.map { it.relativeTo(server.photos).path }.sorted().toList()
            assertEquals(listOf("Camera/IMG_0001.jpg", "Camera/IMG_0002.jpg"), sent)
            for (name in sent) assertEquals(0xFF.toByte(), File(server.photos, name).readBytes().firstOrNull())
        }
    }
}
