package com.elsavo.photosync.autotransfer

import android.Manifest
import android.app.Service
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.PersistableBundle
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens
import com.elsavo.photosync.UserSteps
import com.elsavo.photosync.data.AutotransferLog
import com.elsavo.photosync.data.AutotransferQueue
import com.elsavo.photosync.data.ObjectBox
import com.elsavo.photosync.geofencing.GeofenceBroadcastReceiver
import com.elsavo.photosync.geofencing.GeofenceTransitionsIntentService
import com.elsavo.photosync.settings.AppPreferences
import com.google.android.gms.location.Geofence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * D6: auto-transfer on reaching a place. The user adds the device's current place in the auto-transfer screen (the
 * map that follows is not driven). Play services, which the host lacks, is played by the test: it delivers an ENTER
 * transition of the stored place to the app's geofence receiver, as its pending intent would; the host's job
 * scheduler then runs the app's transition service, which queues the files.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferPlaceTest {
    @Test
    fun enteringTheChosenPlaceStartsTheAutoTransfer() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        val app = RuntimeEnvironment.getApplication()
        HostDevice.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.1374; longitude = 11.5755; accuracy = 20f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        }
        val (settings, _) = AutoTransferSetup.configure("autotransfer_type_location")
        UserSteps.tap(settings.window.decorView, "Add")
        HostDevice.settle(2_000)
        println("auto-transfer: " + Screens.entries(settings))
        val place = AppPreferences.getLocations().single()
        println("place: ${place.title} ${place.latitude},${place.longitude}")
        assertEquals(48.1374, place.latitude, 1e-6)

        // Play services: the device entered the place's geofence
        val geofence = Geofence.Builder().setRequestId(String.format("%1\$.10f,%2\$.10f", place.latitude, place.longitude))
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setCircularRegion(place.latitude, place.longitude, 100f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).build()
        val bytes = Parcel.obtain().run { (geofence as Parcelable).writeToParcel(this, 0); marshall().also { recycle() } }
        val transition = Intent(app, GeofenceBroadcastReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
            .putExtra("com.google.android.location.intent.extra.triggering_location", here)
        app.sendBroadcast(transition)
        HostDevice.settle(500)
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single { it.service.className == GeofenceTransitionsIntentService::class.java.name }
        runJob(GeofenceTransitionsIntentService::class.java, job.id, transition)

        val queue = ObjectBox.boxStore.boxFor(AutotransferQueue::class.java)
        HostDevice.settle(20_000) { queue.count() >= 5 }
        HostDevice.settle(1_000)
        val log = ObjectBox.boxStore.boxFor(AutotransferLog::class.java).all.map { it.message }
        println("log: $log queue: ${queue.all.map { it.filename }}")
        assertTrue(log.toString(), log.contains("Geofence trigger, transition type: Entered"))
        assertEquals(setOf("Camera/IMG_0001.jpg", "Camera/IMG_0002.jpg", "Camera/IMG_0003.jpg", "Holidays/IMG_0101.jpg",
            "Holidays/IMG_0102.jpg"), queue.all.map { it.filename.substringAfter("DCIM/") }.toSet())
    }

    /** The host's job scheduler runs a pending job of [service] with one work item, as the system binds a job service. */
    private fun runJob(service: Class<out Service>, jobId: Int, work: Intent) {
        val items = ArrayDeque(listOf(JobWorkItem(work)))
        val callback = object : IJobCallback.Stub() {
            override fun dequeueWork(jobId: Int): JobWorkItem? = items.removeFirstOrNull()
            override fun completeWork(jobId: Int, workId: Int) = true
            override fun jobFinished(jobId: Int, reschedule: Boolean) {}
            override fun acknowledgeStartMessage(jobId: Int, ongoing: Boolean) {}
            override fun acknowledgeStopMessage(jobId: Int, reschedule: Boolean) {}
            override fun acknowledgeGetTransferredDownloadBytesMessage(jobId: Int, workId: Int, bytes: Long) {}
            override fun acknowledgeGetTransferredUploadBytesMessage(jobId: Int, workId: Int, bytes: Long) {}
            override fun updateEstimatedNetworkBytes(jobId: Int, item: JobWorkItem?, down: Long, up: Long) {}
            override fun updateTransferredNetworkBytes(jobId: Int, item: JobWorkItem?, down: Long, up: Long) {}
            override fun setNotification(jobId: Int, id: Int, notification: android.app.Notification?, policy: Int) {}
        }
        val params = JobParameters(callback, null, jobId, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        val binder = Robolectric.buildService(service).create().get().onBind(Intent())
        IJobService.Stub.asInterface(binder).startJob(params)
        HostDevice.settle(1_000)
    }
}
