/*
 * Saves an auto-transfer and then deletes the queued auto-transfer entries, in that order.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.settings.AppPreferences

fun saveAutotransfer(autotransfer: Autotransfer) {
    autotransfer.save()
    AppPreferences.deleteQueuedAutotransferEntries()
}
