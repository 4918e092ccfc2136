package com.elsavo.photosync.metadata

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.net.nsd.NsdServiceInfo
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.HUDDeviceScanner
import com.elsavo.photosync.activities.HUDSending
import com.elsavo.photosync.companion.CompanionSteps
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webserver.WebServerTest
import companion.CompanionServer
import host.nsd.NsdHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The steps of the per-file rule tests: photos on the device, the Computer settings, a send to the companion. */
object RuleSteps {

    /** A JPEG of [w] x [h] pixels in the album folder [album] under DCIM, put into the media provider as a camera does. */
    fun photo(album: String, name: String, w: Int, h: Int): File {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album).apply { mkdirs() }
        val file = File(dir, name)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(w % 256, h % 256, 90)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.absolutePath) })
        return file
    }

    /**
     * The companion stand-in "Office Mac" (its own folder [folder], emptied; [subfolders]: the program keeps the phone's
     * subfolders) announced on the network, then the app started with the media already on the device.
     */
    fun start(folder: String, items: Int, subfolders: Boolean = false): Pair<CompanionServer, Activity> {
        val root = File("target/companion-test/${ProcessHandle.current().pid()}/$folder").apply { deleteRecursively() }
        val office = CompanionServer(root, "Office Mac", "mac", subfolders = subfolders)
        CompanionSteps.companions.add(office)
        NsdHost.register(NsdServiceInfo().apply {
            serviceName = "Office Mac"; serviceType = "_photosync._tcp"; port = office.port; setAttribute("system", "mac")
        }, office)
        val main = WebServerTest.startApp(WebServerTest.freePort(), albums = emptyMap()).get()
        HostDevice.settle(15_000) { MainScreenSteps.gridCount(main) >= items }
        return office to main
    }

    /** Settings -> Configure -> Computer. */
    fun computerSettings(): Activity {
        val settings = WebDavUser.openSettings()
        WebDavUser.tap(settings, "Configure")
        WebDavUser.tap(settings, "Computer")
        return settings
    }

    /** The toolbar's up arrow of the settings screen. */
    fun up(settings: Activity) {
        shadowOf(settings).clickMenuItem(android.R.id.home)
        HostDevice.settle(1_500)
    }

    /** The back button on the settings screen. */
    fun back(settings: Activity) {
        (settings as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        HostDevice.settle(1_500)
    }

    /** Send button -> All photos and videos -> Computer -> Office Mac; waits until [expected] files arrived. Returns the sending HUD. */
    fun sendAll(main: Activity, office: CompanionServer, expected: Int): Activity {
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = MainScreenSteps.started(main, ActionMenu::class.java).get()
        MainScreenSteps.tap(menu, "All photos and videos")
        MainScreenSteps.tap(menu, "Computer")
        val scanner = MainScreenSteps.started(main, HUDDeviceScanner::class.java).get()
        HostDevice.settle(5_000) { CompanionSteps.listed(scanner).contains("Office Mac") }
        MainScreenSteps.tap(scanner, "Office Mac")
        HostDevice.settle(3_000)
        val sending = MainScreenSteps.started(main, HUDSending::class.java).get()
        HostDevice.settle(30_000) { office.files().size >= expected }
        return sending
    }
}
