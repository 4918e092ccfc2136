/*
 * Deletes the one media item found for an id or URI and tells the optional listener whether it
 * succeeded. It then clears the deleted file's selection and sent flag, and signals completion.
 */
package com.elsavo.photosync

import com.elsavo.photosync.listeners.DeleteMediaFileListener
import com.elsavo.photosync.media.MediaFile
import org.apache.log4j.Logger

suspend fun deleteMediaObjectWithId(objectId: String?, listener: DeleteMediaFileListener?) {
  val deletedMediaFiles: MutableList<MediaFile> = ArrayList()

  try {
    // A null objectId throws NullPointerException here, which the handler below does not catch, so
    // no callback fires.
    val mediaFile = VisualMediaStore.getMediaFileWithIdOrUri(objectId!!)
    if (mediaFile != null) {
      if (mediaFile.delete()) {
        deletedMediaFiles.add(mediaFile)
        listener?.onMediaFileDeleted(mediaFile)
      } else {
        listener?.onMediaFileDeleteError(mediaFile)
      }
    }
  } catch (e: NumberFormatException) {
    val logger = Logger.getLogger(PhotoSyncApp.TAG)
    logger.error("${PhotoSyncApp.logInfo}Delete after transfer called for a shared file: No delete executed.")
  }

  for (mediaFile in deletedMediaFiles) {
    Selections.setSelected(mediaFile, false)
    PhotoSyncApp.setSentObject(mediaFile.mediaStoreId.toString(), false)
  }

  listener?.onDeleteProcessFinished()
}
