/*
 * Runs the permission checks one after another, starting once the result it receives is true. Each
 * check gets an anonymous listener, and only a true result starts the next one, in this order:
 * notification, media location, location, background location, storage directory, then media
 * management. A false result at any step ends the chain here, so this listener starts no later
 * checks.
 */
package com.elsavo.photosync.activities

import com.elsavo.photosync.InitialPermissionCheckListener

class ResumePermissionChainListener(private val activity: PhotoSyncMainActivity) : InitialPermissionCheckListener {
    override fun onResult(exists: Boolean) {
        // A false result here means none of the six checks is started.
        if (exists) {
            // Notification is checked first, ahead of the media and location steps.
            activity.initialCheckForNotificationPermissions(object : InitialPermissionCheckListener {
                override fun onResult(exists: Boolean) {
                    if (exists) {
                        activity.initialCheckForMediaLocationPermissions(object : InitialPermissionCheckListener {
                            override fun onResult(exists: Boolean) {
                                if (exists) {
                                    activity.initialCheckForLocationPermissions(object : InitialPermissionCheckListener {
                                        override fun onResult(exists: Boolean) {
                                            if (exists) {
                                                // The nesting fixes the order, so background
                                                // location is only checked after foreground location
                                                // reported true.
                                                activity.initialCheckForLocationBackgroundPermissions(
                                                    object : InitialPermissionCheckListener {
                                                        override fun onResult(exists: Boolean) {
                                                            if (exists) {
                                                                // The storage directory check runs only after all
                                                                // four permission checks above reported true.
                                                                activity.initialCheckForStorageDirectory(object : InitialPermissionCheckListener {
                                                                    override fun onResult(exists: Boolean) {
                                                                        if (exists) {
                                                                            // Media management is the last step and starts
                                                                            // nothing further.
                                                                            activity.initialCheckForMediaManagement(object : InitialPermissionCheckListener {
                                                                                override fun onResult(exists: Boolean) {

                                                                                }
                                                                            })
                                                                        }
                                                                    }
                                                                })
                                                            }
                                                        }
                                                    }
                                                )
                                            }
                                        }
                                    })
                                }
                            }
                        })
                    }
                }
            })
        }
    }
}
