package com.elsavo.photosync

// Restarts the background services
internal fun photoSyncAppUpdateServices1() {
    // The services restart one after another in this order; no result is checked.
    PhotoSyncApp.restartMediaStoreObserverService()
    PhotoSyncApp.restartPhotoSyncBroadcastReceiverService()
    PhotoSyncApp.restartAlarmReceiverService()
    PhotoSyncApp.restartGeofencingService()
}
