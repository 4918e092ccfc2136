package com.elsavo.photosync.geofencing

import android.content.Context
import com.google.android.gms.location.GeofenceStatusCodes

/**
 * Readable text for the error codes of geofencing events.
 */
object GeofenceErrorMessages {
    @JvmStatic
    fun getErrorString(context: Context, errorCode: Int): String {
        return GeofenceStatusCodes.getStatusCodeString(errorCode)
    }
}
