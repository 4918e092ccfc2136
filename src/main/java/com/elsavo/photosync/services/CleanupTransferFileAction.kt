/*
 * Deletes the wrapped media file each time the action is invoked.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.media.MediaFile

class CleanupTransferFileAction(private val file: MediaFile) {
    operator fun invoke() {
        file.delete()
    }
}
