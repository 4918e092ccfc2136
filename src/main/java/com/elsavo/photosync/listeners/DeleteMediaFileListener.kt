/*
 * Callback reporting, for each media file, whether its deletion succeeded or failed, and when the
 * whole process finishes.
 */
package com.elsavo.photosync.listeners

import com.elsavo.photosync.media.MediaFile

interface DeleteMediaFileListener {
	fun onDeleteProcessFinished()
	fun onMediaFileDeleted(mf: MediaFile)
	fun onMediaFileDeleteError(mf: MediaFile)
}
