package com.elsavo.photosync

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

// Reports through the listener whether notifications may be posted; below sdk 33 no permission is needed.
// Nothing is reported while there is no main activity.
internal fun photoSyncAppNotificationPermissionExists(listener: PermissionExistsListener) {
    // The listener runs synchronously and at most once; with no main activity it is never called,
    // so callers must not wait on it.
    val context = PhotoSyncApp.mainActivity ?: return

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Check if permission is granted
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Permission denied
            listener.onResult(false)
        } else {
            // Permission granted
            listener.onResult(true)
        }
    } else {
        // Below sdk 33
        listener.onResult(true)
    }
}
