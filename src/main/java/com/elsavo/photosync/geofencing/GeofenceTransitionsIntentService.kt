/*
 * Handles each geofence broadcast as queued background work. It turns the geofencing event into
 * log entries and, on an enter transition with at least one triggering geofence, asks
 * AutotransferManager to queue files for auto transfer. GeofenceBroadcastReceiver calls
 * enqueueWork; onHandleWork then parses the event, records the transition in the auto-transfer log
 * and builds a readable list of the triggering geofence ids.
 */
package com.elsavo.photosync.geofencing

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import androidx.core.app.JobIntentService

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.elsavo.android.Foreground
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.settings.AppPreferences

import java.util.ArrayList

import org.apache.log4j.Logger

class GeofenceTransitionsIntentService : JobIntentService() {

    companion object {
        private val TAG = "GeofenceTransitionsIntentService"
        /**
         * A single fixed id used for every enqueue of this service class.
         */
        private val JOB_ID = 35722

        fun enqueueWork(context: Context, intent: Intent?) {
            // A null intent is dropped without queuing any work.
            intent?.run {
                enqueueWork(context, GeofenceTransitionsIntentService::class.java, JOB_ID, this)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.getLogger(TAG).info(PhotoSyncApp.logInfo + "Started Geofence transitions service to watch geofences")
    }

    override fun onHandleWork(intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // A null event is ignored with nothing logged.
        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                // GeofenceErrorMessages turns the error code into text; an erroring event is only
                // logged, and no transfer is queued.
                val errorMessage = GeofenceErrorMessages.getErrorString(this, geofencingEvent.errorCode)
                Logger.getLogger("com.elsavo.photosync").error(PhotoSyncApp.logInfo + String.format("Geofence transition error: %1\$s", errorMessage))
                return
            }
            val geofenceTransition = geofencingEvent.geofenceTransition
            // Every event without an error is recorded here, including exit or unknown types,
            // before the type is checked.
            AppPreferences.addAutotransferLogEntry(1, "Geofence trigger, transition type: " + getTransitionString(geofenceTransition))
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                Logger.getLogger("com.elsavo.photosync").info(PhotoSyncApp.logInfo + getTransitionString(geofenceTransition))
                val triggeringGeofences = geofencingEvent.triggeringGeofences

                // Get the transition details as a String.
                val geofenceTransitionDetails = getGeofenceTransitionDetails(
                    this,
                    geofenceTransition,
                    triggeringGeofences
                )

                // An enter event with no triggering geofences is neither logged as triggered nor
                // used to queue files.
                if (triggeringGeofences != null && triggeringGeofences.isNotEmpty()) {
                    // Log the transition details and queue files for auto transfer.
                    Logger.getLogger("Auto transfer").info(PhotoSyncApp.logInfo + String.format("%1\$s: Geofence triggered: %2\$s", Foreground.foregroundIdentifier(), geofenceTransitionDetails))
                    // Passes 2, the same value addGeofences requires as the transfer type.
                    AutotransferManager.addFilesToAutoTransferQueue(2)
                }
            } else {
                Logger.getLogger("Auto transfer").info(PhotoSyncApp.logInfo + String.format("%1\$s: Geofence transition error. Invalid type %2\$d in geofences", Foreground.foregroundIdentifier(), geofenceTransition))
            }
        }
    }

    private fun getGeofenceTransitionDetails(
        context: Context,
        geofenceTransition: Int,
        triggeringGeofences: List<Geofence>?
    ): String {
        val geofenceTransitionString = getTransitionString(geofenceTransition)
        val triggeringGeofencesIdsList = ArrayList<String>()
        if (triggeringGeofences != null) {
            for (geofence in triggeringGeofences) {
                // Null ids are skipped. For example, two fences give "Entered:
                // 52.5200000000,13.4050000000, 48.1370000000,11.5750000000", and none give
                // "Entered: ".
                geofence.requestId?.let {
                    triggeringGeofencesIdsList.add(it)
                }
            }
        }
        val triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList)
        return "$geofenceTransitionString: $triggeringGeofencesIdsString"
    }

    /**
     * Only enter and exit have names; every other transition code maps to "Unknown transition".
     */
    private fun getTransitionString(transitionType: Int): String {
        when (transitionType) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> return "Entered"
            Geofence.GEOFENCE_TRANSITION_EXIT -> return "Exited"
            else -> return "Unknown transition"
        }
    }

}
