package com.elsavo.photosync.autotransfer

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.location.LocationManager
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.HostJobScheduler
import com.elsavo.photosync.Screens
import com.elsavo.photosync.UserSteps
import com.elsavo.photosync.data.AutotransferLog
import com.elsavo.photosync.data.AutotransferQueue
import com.elsavo.photosync.data.ObjectBox
import com.elsavo.photosync.geofencing.GeofenceManager
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.google.android.gms.location.HostGeofencing
import com.google.android.gms.location.HostPlayServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * D6: auto-transfer at a place. The place is the device's position, added on the auto-transfer screen and saved on the
 * map screen; the app registers a geofence around it with Play services (the `HostPlayServices` stand-in). Two new
 * photos are taken elsewhere; when the device enters the place, Play services sends the app's PendingIntent, the
 * system runs the app's job (`HostJobScheduler`), which logs the trigger and queues the two photos for the target (the
 * preset FTP target of D1; the transfer itself is not run here).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostPlayServices.Availability::class,
    HostPlayServices.ClientBuilder::class, HostPlayServices.Location::class, HostJobScheduler::class])
class AutoTransferPlaceTest {
    @Test
    fun enteringThePlaceQueuesTheNewPhotos() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        val app = RuntimeEnvironment.getApplication()
        HostDevice.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)

        val (settings, _) = AutoTransferSetup.configure("autotransfer_type_location")
        assertEquals(2, AppPreferences.getAutotransfer()!!.transfertype)
        // the device is at the office: the system's location service reports it (Robolectric keeps one
        // LocationManager a context)
        for (context in listOf(app, settings)) {
            val locations = shadowOf(context.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, android.location.Location(LocationManager.GPS_PROVIDER)
                .apply { latitude = 48.137154; longitude = 11.576124; accuracy = 20f; time = System.currentTimeMillis() })
        }
        // Location > Add: the device's position, on the map screen (the map itself needs Play services' map
        // module and stays empty); Save
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        UserSteps.tap(settings.window.decorView, "Add")
        println("locations: ${AppPreferences.getLocations().map { it.title }}")
        instrumentation.callActivityOnPause(settings)
        val map = Screens.next(settings)
        println("map screen: ${Screens.texts(map)}")
        UserSteps.tap(map.window.decorView, "Save")
        assertTrue(map.isFinishing)
        instrumentation.callActivityOnResume(settings)
        HostDevice.settle(1_000)
        // the place is there: the user turns the auto-transfer on
        switchOn(settings, "pref_key_auto_transfer")
        HostDevice.settle(10_000) { HostGeofencing.registered.isNotEmpty() }
        HostDevice.settle(2_000)
        println("auto-transfer: " + Screens.entries(settings))
        val fences = HostGeofencing.registered.map { it.geofence }
        println("geofences: $fences; the app asked for: ${HostGeofencing.calls}")
        assertEquals(fences.toString(), 1, fences.size)

        // two photos taken on the way
        HostDevice.addPhotos(linkedMapOf("Camera" to 0, "Holidays" to 0, "Trip" to 2))
        HostDevice.settle(1_000)
        val entered = HostGeofencing.enter(48.1372, 11.5762)
        assertEquals(1, entered.size)
        HostDevice.settle(10_000) { HostJobScheduler.enqueued.isNotEmpty() }
        println("jobs run: " + HostJobScheduler.runEnqueued())
        val queue = ObjectBox.boxStore.boxFor(AutotransferQueue::class.java)
        fun queued() = queue.all.map { it.filename.substringAfter("DCIM/") }
        HostDevice.settle(30_000) { queued().containsAll(listOf("Trip/IMG_0201.jpg", "Trip/IMG_0202.jpg")) }
        val log = ObjectBox.boxStore.boxFor(AutotransferLog::class.java).all.map { it.message }
        println("auto-transfer log: $log\nqueue: ${queued()}")
        assertTrue(log.toString(), log.contains("Geofence trigger, transition type: Entered"))
        // the photos taken since the auto-transfer was set up; the photos of the app's start, as new as the set-up's
        // start date, may be queued with them (some or all, by the app's date rule)
        assertTrue(queued().toString(), queued().containsAll(listOf("Trip/IMG_0201.jpg", "Trip/IMG_0202.jpg")))
    }

    /** Taps the switch of the entry with [key] on the settings page on top. */
    private fun switchOn(activity: Activity, key: String) {
        val list = Screens.page(activity).listView
        val adapter = list.adapter as androidx.preference.PreferenceGroupAdapter
        val pos = (0 until adapter.itemCount).first { adapter.getItem(it)?.key == key }
        list.scrollToPosition(pos)
        HostDevice.settle(300)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2400)
        fun switches(v: View): List<CompoundButton> = (if (v is CompoundButton) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { switches(v.getChildAt(it)) } else emptyList())
        val switch = switches(list.findViewHolderForAdapterPosition(pos)!!.itemView).first()
        assertTrue("the switch is off", !switch.isChecked)
        // a finger presses it (the app reacts only to a pressed switch)
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
        HostDevice.settle(1_000)
    }
}

/**
 * D6's place, no longer stored: Play services keeps the geofence that the app registered for it until the app removes
 * it, and the app's removal (by its PendingIntent) takes it away, though no place is stored any more.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostPlayServices.Availability::class,
    HostPlayServices.ClientBuilder::class, HostPlayServices.Location::class])
class AutoTransferPlaceRemovalTest {
    @Test
    fun theGeofenceOfADeletedPlaceIsRemoved() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        HostDevice.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        HostGeofencing.registered.clear()
        AutoTransferSetup.configure("autotransfer_type_location")
        val place = PhotoSyncPrefs.addLocationToAutotransfer(48.137154, 11.576124, "Office", 100.0, AppPreferences.getAutotransfer()!!)!!
        GeofenceManager.addGeofences()
        HostDevice.settle(10_000) { HostGeofencing.registered.isNotEmpty() }
        assertEquals(1, HostGeofencing.registered.size)
        // the place is deleted; then the app removes its geofences
        place.delete()
        GeofenceManager.removeGeofences()
        HostDevice.settle(5_000) { HostGeofencing.registered.isEmpty() }
        println("the app asked for: ${HostGeofencing.calls}")
        assertEquals(emptyList<String>(), HostGeofencing.registered.map { it.geofence.requestId })
    }
}
