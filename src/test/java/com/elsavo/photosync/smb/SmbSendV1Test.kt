package com.elsavo.photosync.smb

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** C2 over SMB 1 (chosen on the versions screen; the app takes it through jcifs): the new photos into the
 * default subfolders (device, album) on the share. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SmbSendV1Test {

    @org.junit.After
    fun noUncaught() = HostDevice.failOnUncaught()

    @Test
    fun theNewPhotosGoToTheShareOverSmb1() {
        SambaServer("c2v1").use { server ->
            val (main, settings) = SmbSetup.startWithConfiguration(server, version = "SMB 1")
            assertEquals("smb1", PhotoSyncPrefs.getStringPreference(SmbSetup.configuration()!!, "smbversion", ""))
            settings.pause().stop().destroy()

            FtpHosts.selectTopFolder(main.get(), FtpHosts.sendNew(main.get(), "SMB"))
            HostDevice.settle(60_000) { server.photos.walk().count { it.isFile && it.name.startsWith("IMG_") } >= 2 }

            val sent = server.photos.walk().filter { it.isFile }.map { it.relativeTo(server.photos).path }.sorted().toList()
            // the default subfolder template: device name / album
            val device = android.os.Build.MODEL
            assertEquals(listOf("$device/Camera/IMG_0001.jpg", "$device/Camera/IMG_0002.jpg"), sent)
        }
    }
}
