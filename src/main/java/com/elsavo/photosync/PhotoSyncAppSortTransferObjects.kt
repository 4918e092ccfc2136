package com.elsavo.photosync

import java.util.ArrayList

// Sorts the transfer objects into the order of the active album objects
internal fun photoSyncAppSortTransferObjects(sort: Boolean, tobjects: ArrayList<String>) {
    // With zero or one object there is no order to fix.
    if (sort && tobjects.size > 1) {
        // Sort objects to match the order of the active album objects
        val ll = PhotoSyncApp.getActiveAlbumObjects()
        val result = ArrayList<String>()
        for (item in ll) {
            // contains scans the list, so the cost is album size times object count.
            if (tobjects.contains(item)) {
                result.add(item)
            }
        }
        if (result.size == tobjects.size) {
            // Only replace the objects when every one of them was found in the active album, otherwise ignore
            // Replace objects with sorted list
            PhotoSyncApp.transferObjects = result
        }
    }
}
