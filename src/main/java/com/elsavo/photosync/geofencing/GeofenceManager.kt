/*
 * Registers and removes location geofences for auto transfer through Play services, with every
 * geofence tied to one broadcast PendingIntent aimed at GeofenceBroadcastReceiver. The singleton
 * builds and connects a GoogleApiClient once, on first use. addGeofences and removeGeofences each
 * start a background thread that waits for that connection before calling the GeofencingClient.
 * addGeofences stores its built list in geofenceList, which getGeofencingRequest then reads. Both
 * operations report to the shared onComplete callback, which only logs.
 */
package com.elsavo.photosync.geofencing

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.core.app.ActivityCompat

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.AppPreferences

import java.util.ArrayList

import org.apache.log4j.Logger

object GeofenceManager : OnCompleteListener<Void> {

    /**
     * Bound to the application context, so it is not tied to any activity's lifetime.
     */
    private val mGeofencingClient: GeofencingClient = LocationServices.getGeofencingClient(PhotoSyncApp.appContext)
    /**
     * Set by addGeofences only after the client has connected; while it is null,
     * getGeofencingRequest sends an empty list and onComplete logs without a count.
     */
    private var geofenceList: ArrayList<Geofence>? = null
    /**
     * Filled lazily by getGeofencePendingIntent and reused afterwards, so adding and removing use
     * the same instance.
     */
    private var mGeofencePendingIntent: PendingIntent? = null

    private var googleApiClient: GoogleApiClient? = null

    init {
        googleApiClient = GoogleApiClient.Builder(PhotoSyncApp.appContext)
            .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                override fun onConnected(bundle: Bundle?) {}

                // Reconnects as soon as the connection is suspended, so the worker threads can
                // keep waiting while isConnecting is true.
                override fun onConnectionSuspended(i: Int) {
                    googleApiClient!!.connect()
                }
            })
            .addOnConnectionFailedListener { _ -> }
            .addApi(LocationServices.API)
            .build()
        googleApiClient?.connect()
    }

    private fun getGeofencingRequest(): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        // With INITIAL_TRIGGER_ENTER, a device that is already inside a region when it is added
        // fires an enter transition at once, rather than waiting for the next crossing.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        val geofences = if (geofenceList != null) {
            builder.addGeofences(geofenceList!!)
        } else {
            builder.addGeofences(ArrayList())
        }
        return geofences.build()
    }

    fun removeGeofenceById(id: String?) {
        // All geofences share one PendingIntent, so every registered geofence is removed.
        val geofenceIds = ArrayList<String?>()
        geofenceIds.add(id)
        if (geofenceIds.size > 0) {
            removeGeofences()
        }
    }

    fun removeGeofences() {
        // Removal goes by the shared PendingIntent, not by id, so it also takes away geofences
        // whose locations are no longer stored.
        googleApiClient?.let { googleApiClient ->
            Thread {
                // Polls at most 10 times, one second apart, so a connection still pending after
                // about 10 seconds is given up. An interrupted sleep does not advance count, so
                // the loop simply polls again.
                var count = 0
                while (googleApiClient.isConnecting && count < 10) {
                    try {
                        Thread.sleep(1000)
                        count++
                    } catch (e: InterruptedException) {
                    }

                }
                // Also reached when the connection failed outright rather than timing out.
                if (!googleApiClient.isConnected) {
                    Logger.getLogger("com.elsavo.photosync").error(PhotoSyncApp.logInfo + "Google API Client is not connected")
                    return@Thread
                }
                try {
                    // Matching is by PendingIntent equality, so this must be the cached instance
                    // that addGeofences registered with.
                    getGeofencePendingIntent()?.let { geofencePendingIntent ->
                        mGeofencingClient.removeGeofences(geofencePendingIntent).addOnCompleteListener(this)
                    }
                } catch (securityException: SecurityException) {
                    // A SecurityException, thrown when location permission is missing, is only
                    // logged, so the caller gets no signal.
                    Logger.getLogger("com.elsavo.photosync").error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(securityException, "Security exception: "))
                }

            }.start()
        }
    }

    fun addGeofences() {
        // Radius in metres that is passed to setCircularRegion for every location.
        val angularDistanceM = 100.0f
        val autotransfer = AppPreferences.getAutotransfer()
        // Geofences are built only when the stored auto-transfer setting has transfertype 2; any
        // other type, or no setting at all, leaves existing registrations untouched.
        if (autotransfer != null && autotransfer.transfertype == 2) {
            val geofences = ArrayList<Geofence>()
            // Both coarse and fine location must be granted; otherwise the method returns without
            // registering or logging anything.
            if (PhotoSyncApp.appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || PhotoSyncApp.appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            for (location in AppPreferences.getLocations()) {
                val (_, latitude, longitude) = location
                // Ten decimals per coordinate, e.g. 52.52 and 13.405 give
                // "52.5200000000,13.4050000000"; these ids later show up in the transition details
                // log.
                val requestId = java.lang.String.format("%1\$.10f,%2\$.10f", latitude, longitude)
                val geofence = Geofence.Builder()
                    .setRequestId(requestId)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setCircularRegion(latitude, longitude, angularDistanceM)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build()
                geofences.add(geofence)
            }
            // An empty list of stored locations registers nothing and keeps geofenceList as it
            // was.
            if (geofences.size > 0) {
                // Nothing happens if no top-most activity is tracked; the activity is used only
                // for the later fine-location check.
                PhotoSyncApp.topMostActivity?.let { topMostActivity ->
                    googleApiClient?.let { googleApiClient ->
                        Thread {
                            var count = 0
                            while (googleApiClient.isConnecting && count < 10) {
                                try {
                                    Thread.sleep(1000)
                                    count++
                                } catch (e: InterruptedException) {
                                }

                            }
                            if (!googleApiClient.isConnected) {
                                Logger.getLogger("com.elsavo.photosync").error(PhotoSyncApp.logInfo + "Google API Client is not connected")
                                return@Thread
                            }
                            // Stored only once the connection is confirmed, so
                            // getGeofencingRequest picks up this list.
                            geofenceList = geofences
                            if (ActivityCompat.checkSelfPermission(topMostActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                getGeofencePendingIntent()?.let { geofencePendingIntent ->
                                    mGeofencingClient.addGeofences(getGeofencingRequest(), geofencePendingIntent)
                                        .addOnCompleteListener(this)
                                }

                            }
                        }.start()
                    }
                }
            }
        }
    }

    /**
     * Shared by add and remove. On success it logs the size of the last added list, or a plain
     * message if no list is stored. On failure it logs the task's exception.
     */
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            geofenceList?.let {
                Logger.getLogger("com.elsavo.photosync").info(PhotoSyncApp.logInfo + String.format("Added %1\$d geofence(s)", geofenceList!!.size))
            } ?: Logger.getLogger("com.elsavo.photosync").info(PhotoSyncApp.logInfo + "Added geofence(s)")
        } else {
            Logger.getLogger("com.elsavo.photosync").error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(task.exception, ""))
        }
    }

    private fun getGeofencePendingIntent(): PendingIntent? {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent
        }
        val intent = Intent(PhotoSyncApp.appContext, GeofenceBroadcastReceiver::class.java)
        // Request code 0 and a fixed intent make every call resolve to the same broadcast.
        // FLAG_MUTABLE lets Play services attach the event extras that GeofencingEvent.fromIntent
        // reads later.
        mGeofencePendingIntent = PendingIntent.getBroadcast(PhotoSyncApp.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        return mGeofencePendingIntent
    }
}
