package com.elsavo.photosync.webdav

import android.net.nsd.NsdServiceInfo
import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.activities.HUDDeviceScanner
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import host.nsd.NsdHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress

/**
 * E21 Toshiba Canvio: a Canvio on the network (apache2 mod_dav on port 81 without login, as a TSB-WADP device serves
 * WebDAV, announced as _http._tcp through the NsdHost stand-in) is found by the device search and gets the new photos.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class CanvioTest {
    private val server = ApacheDav("canvio", devicePort = 81)

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun e21_theCanvioThatTheDeviceSearchFindsGetsTwoNewPhotos() {
        NsdHost.register(NsdServiceInfo().apply {
            serviceName = "TSB-WADP-0A1B2C"; serviceType = "_http._tcp"; port = 81; host = InetAddress.getByName("127.0.0.1")
        }, server)
        Screens.online()
        val main = FtpHosts.start(linkedMapOf("Camera" to 2))
        BillingHost.installAddOn("com.elsavo.photosync.nas")
        main.get().findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main.get())!!.get()
        MainScreenSteps.tap(menu, "New photos and videos (2)")
        MainScreenSteps.tap(menu, "Canvio")
        val scanner = MainScreenSteps.started(main.get(), HUDDeviceScanner::class.java).get()
        val devices = scanner.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.devicelist)
        fun listed(): List<String> {
            devices.measure(0, 0); devices.layout(0, 0, 1000, 2000)
            return HostDevice.visibleTexts(devices).map { it.second }
        }
        HostDevice.settle(15_000) { listed().contains("TSB-WADP-0A1B2C") }
        println("device search: ${listed()} ${FtpHosts.texts(scanner)}")
        MainScreenSteps.tap(scanner, "TSB-WADP-0A1B2C")
        // the new drive gets the default login that every later tap writes too; the drive here does not ask for it
        assertEquals("admin", PhotoSyncApp.getActiveServiceConfiguration()!!.username)
        // no target folder yet: the app asks for one first; the drive's top folder is taken
        FtpHosts.answerForResult(scanner) { browser -> (browser as FolderBrowserActivity).commandButton!!.performClick() }
        FtpHosts.follow(scanner, 5_000) ?: FtpHosts.follow(main.get(), 5_000)
        HostDevice.settle(60_000) { server.files.walk().count { it.isFile && it.name.startsWith("IMG_") } >= 2 }
        HostDevice.settle(2_000)
        println("on the drive: ${server.files.walk().toList()}; requests: ${server.requests()}")
        assertEquals(setOf("IMG_0001.jpg", "IMG_0002.jpg"), server.files.walk().filter { it.isFile }.map { it.name }.toSet())
    }

    /**
     * Settings > Configure > Canvio lists the drive the device search finds; tapping it binds the Canvio configuration to
     * the drive. The login the user typed for that configuration before stays; the default one is only for none.
     */
    @Test
    fun tappingTheDriveInCanvioSettingsKeepsTheLoginTypedForIt() {
        NsdHost.register(NsdServiceInfo().apply {
            serviceName = "TSB-WADP-0A1B2C"; serviceType = "_http._tcp"; port = 81; host = InetAddress.getByName("127.0.0.1")
        }, server)
        Screens.online()
        val main = FtpHosts.start(linkedMapOf("Camera" to 2)).also { AppPreferences.updateServices() }
        BillingHost.installAddOn("com.elsavo.photosync.nas")
        val canvio = AppPreferences.serviceWithTitle("Canvio")!!
        AppPreferences.configurationsForService(canvio).forEach {
            it.username = "drive-user"
            it.password = PhotoSyncApp.encrypt("drive-secret")
            it.save()
        }
        val settings = FtpHosts.openSettings(main.get())
        FtpHosts.tap(settings.get(), "Configure")
        HostDevice.settle(2_000)
        FtpHosts.reveal(settings.get(), "Canvio")
        FtpHosts.tap(settings.get(), "Canvio")
        HostDevice.settle(15_000) { FtpHosts.reveal(settings.get(), "TSB-WADP-0A1B2C") != null }
        println("canvio settings: ${FtpHosts.texts(settings.get())}")
        FtpHosts.tap(settings.get(), "TSB-WADP-0A1B2C")
        val bound = PhotoSyncApp.getSettingsServiceConfiguration()!!
        println("bound configuration: ${bound.server}:${bound.port} ${bound.username}")
        assertTrue(bound.server, bound.server == "127.0.0.1")
        assertEquals("drive-user", bound.username)
        assertEquals("drive-secret", PhotoSyncApp.decrypt(bound.password))
        settings.pause().stop().destroy()
        HostDevice.settle(1_000)
    }
}
