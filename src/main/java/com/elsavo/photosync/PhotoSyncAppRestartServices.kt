/*
 * Restarts the media store observer, broadcast receiver, alarm receiver and geofencing services,
 * in that order.
 */
package com.elsavo.photosync

// Restarts the background services
internal fun photoSyncAppRestartServices() {
    PhotoSyncApp.restartMediaStoreObserverService()
    PhotoSyncApp.restartPhotoSyncBroadcastReceiverService()
    PhotoSyncApp.restartAlarmReceiverService()
    PhotoSyncApp.restartGeofencingService()
}
