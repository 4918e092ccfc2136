package com.elsavo.photosync.data

// The extension function of this package in the form that its callers use: the receiver passed
// as the first argument.
fun isRemoteViewModeGridMode(remoteViewMode: String): Boolean = remoteViewMode.isRemoteViewModeGridMode()
