/*
 * Takes geofence broadcasts and hands each intent to GeofenceTransitionsIntentService's work
 * queue; a null context drops the broadcast.
 */
package com.elsavo.photosync.geofencing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.run {
            GeofenceTransitionsIntentService.enqueueWork(context, intent)
        }
    }
}
