/*
 * Reads the configuration's region setting and resolves unknown, which is also the passed default,
 * to us-east-1.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs

fun ServiceConfiguration.wasabiRegion(): String {
    return PhotoSyncPrefs.getStringPreference(this, "region", "unknown")
        .let { s -> if (s == "unknown") "us-east-1" else s }
}
