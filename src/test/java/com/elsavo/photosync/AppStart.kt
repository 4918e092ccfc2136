package com.elsavo.photosync

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, with Robolectric as its host: the real Application from the manifest, photos in two albums in the
 * media provider, the launcher activity from the manifest, and the user granting the permissions it asks for.
 * Prints what the main screen shows and writes a screenshot. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test
    fun start() {
        println("Application: " + org.robolectric.RuntimeEnvironment.getApplication().javaClass.name)
        HostDevice.addPhotos(linkedMapOf("Camera" to 3, "Holidays" to 2))
        val controller = HostDevice.launch()
        HostDevice.settle(3_000)
        // the app asks for media access; the user grants each prompt
        while (true) {
            val asked = HostDevice.answerPermissionPrompt(controller, grant = true) ?: break
            println("Permission prompt answered (granted): " + asked.joinToString())
            HostDevice.settle(3_000)
        }
        HostDevice.settle(5_000)
        val activity = controller.get()
        println("Launcher activity: " + activity.javaClass.name)
        val root = activity.window.decorView
        println("Main screen, visible texts (view id: text):")
        HostDevice.visibleTexts(root).forEach { (id, text) -> println("  $id: $text") }
        HostDevice.listCounts(root).forEach { (id, count) -> println("  list $id: $count items") }
        val png = File(System.getProperty("start.screenshot", "target/start/main-screen.png"))
        HostDevice.screenshot(root, png)
        println("Screenshot: " + png.absolutePath)
        HostDevice.openAlbumDrawer(activity)
        println("Album drawer (swipe from the left), its list from top to bottom:")
        HostDevice.albumDrawerTexts(activity).forEach { println("  $it") }
    }
}
