package com.elsavo.photosync.notifications

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.NotificationHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import com.elsavo.photosync.webserver.WebServerTest
import companion.CompanionServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/** The user's part of the notification tests: Home, and what the app posted. */
object NotificationSteps {

    /** The app's activities that are started now (what Home stops). */
    val started = LinkedHashSet<Activity>()

    fun watchActivities() {
        startupProvider()
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(watcher)
    }

    /**
     * What a device does before the app starts and Robolectric leaves out: the manifest's androidx.startup provider
     * runs its initializers (WorkManager, which the app uses when it goes to the background).
     */
    fun startupProvider() {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.elsavo.photosync.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        try { androidx.work.WorkManager.getInstance(app) } catch (e: IllegalStateException) {
            androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder().build())
        }
    }

    val watcher =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { started.add(activity) }
            override fun onActivityStopped(activity: Activity) { started.remove(activity) }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }

    /** The user presses Home: every started screen of the app is paused and stopped. */
    fun pressHome() = started.toList().forEach(::stop)

    fun stop(activity: Activity) = shadowOf(android.os.Looper.getMainLooper()).runPaused {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity::class.java, activity, "performStop",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(String::class.java, "home"))
    }

    /** The notification that the app posts with [id], once it is there (and, with [text], shows it). */
    fun posted(id: Int, shows: (String) -> Boolean = { true }): Notification {
        val shadow = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        HostDevice.settle(30_000) { shadow.getNotification(id)?.let { n -> shows(body(n)) } == true }
        val notification = shadow.getNotification(id)?.takeIf { shows(body(it)) }
        assertNotNull("notification $id is posted: ${shadow.allNotifications.map { body(it) }}", notification)
        println("posted: ${notification!!.channelId} ${body(notification)}")
        assertEquals(PhotoSyncMainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntents.last().component!!.className)
        return notification
    }

    fun body(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
}
