package com.elsavo.photosync.webdav

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.webdav.WebDavUser.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** C2 on WebDAV: the new photos sent through the action menu to apache2 mod_dav (ApacheDav). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebDAVSendTest {
    private val server = ApacheDav("send")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun c2_twoNewPhotosSentIntoTheAlbumSubfolderWithTheirModificationDate() {
        Screens.online()
        val main = FtpHosts.start(linkedMapOf("Camera" to 2))
        val settings = WebDavUser.newAccount(main.get(), server)
        // the account's subfolder template: Create subdirectories > Album name; the date as the settings ask (seconds)
        tap(settings.get(), "Create subdirectories")
        tap(settings.get(), "Album name")
        settings.get().onBackPressed()
        HostDevice.settle(1_500)
        tap(settings.get(), "Modification date")
        tap(settings.get(), "Set modification date (seconds)")
        settings.pause().stop().destroy()
        // no target folder yet: the app asks for one first; the account's folder is taken
        FtpHosts.selectTopFolder(main.get(), FtpHosts.sendNew(main.get(), "WebDAV"))
        HostDevice.settle(60_000) { server.files.walk().count { it.isFile && it.name.startsWith("IMG_") } >= 2 }
        HostDevice.settle(3_000)
        val sent = server.files.walk().filter { it.isFile }.map { it.relativeTo(server.files).path }.toSet()
        println("on the server: $sent; requests: ${server.requests()}")
        assertEquals(setOf("Camera/IMG_0001.jpg", "Camera/IMG_0002.jpg"), sent)
        assertTrue(server.requests().toString(), server.requests().any { it.startsWith("MKCOL /basic/Camera/ 201") })
        // the date is set on the first upload, as the setting asks; apache keeps getlastmodified to itself and refuses
        // it, so the app stops asking for the next files
        val dates = server.requests().filter { it.startsWith("PROPPATCH ") }
        assertEquals(dates.toString(), 1, dates.size)
        assertTrue(dates.toString(), dates[0].startsWith("PROPPATCH /basic/Camera/IMG_000"))
    }
}
