package com.elsavo.photosync

// Sets up the app directories and cache
internal fun photoSyncAppInitDirectoriesAndCache() {
    // All setup lives in PhotoSyncApp; this wrapper adds no checks of its own.
    PhotoSyncApp.initDirectoriesAndCache()
}
