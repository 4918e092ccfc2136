/*
 * Gives the S3 region stored in a service configuration's "region" preference.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs

@Suppress("LocalVariableName")
fun ServiceConfiguration.s3Region(): String {
    val _region = PhotoSyncPrefs.getStringPreference(this, "region", "unknown")
    // A missing preference reads as "unknown", and so does a stored "unknown"; both map to
    // us-east-1.
    return if (_region == "unknown") "us-east-1" else _region
}
