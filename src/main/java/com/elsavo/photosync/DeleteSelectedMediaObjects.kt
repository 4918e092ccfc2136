/*
 * Walks every current selection, deleting each resolved media item and reporting each result to
 * the optional listener. The first failed delete stops the walk early. Either way, files already
 * deleted are deselected and unmarked as sent, then onDeleteProcessFinished fires once.
 */
package com.elsavo.photosync

import com.elsavo.photosync.listeners.DeleteMediaFileListener
import com.elsavo.photosync.media.MediaFile
import org.apache.log4j.Logger

suspend fun deleteSelectedMediaObjects(listener: DeleteMediaFileListener?) {
  val deletedMediaFiles: MutableList<MediaFile> = ArrayList()

  for (objectId in Selections.getSelections()) {
    try {
      val mediaFile = VisualMediaStore.getMediaFileWithIdOrUri(objectId)
      if (mediaFile != null) {
        if (mediaFile.delete()) {
          deletedMediaFiles.add(mediaFile)
          listener?.onMediaFileDeleted(mediaFile)
        } else {
          listener?.onMediaFileDeleteError(mediaFile)

          // Items deleted before the failure are still cleaned up, so their selection state
          // matches what was actually removed.
          for (mediaFile1 in deletedMediaFiles) {
            Selections.setSelected(mediaFile1, false)
            PhotoSyncApp.setSentObject(mediaFile1.mediaStoreId.toString(), false)
          }

          listener?.onDeleteProcessFinished()
          return
        }
      }
    } catch (e: NumberFormatException) {
      val logger = Logger.getLogger(PhotoSyncApp.TAG)
      logger.error("${PhotoSyncApp.logInfo}Delete after transfer called for a shared file: No delete executed.")
    }
  }

  for (mediaFile in deletedMediaFiles) {
    Selections.setSelected(mediaFile, false)
    PhotoSyncApp.setSentObject(mediaFile.mediaStoreId.toString(), false)
  }

  listener?.onDeleteProcessFinished()
}
