/*
 * Reacts to the stages of deleting a media file from the image viewer. Each success clears that
 * file's selection flag. A failure opens an error alert on the viewer. When the whole process
 * finishes, the viewer is told a file was deleted.
 */
package com.elsavo.photosync.viewer

import android.os.Bundle

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.DeleteMediaFileListener
import com.elsavo.photosync.media.MediaFile

class ViewerDeleteListener(private val mediaFile: MediaFile, private val viewer: ImageViewer) : DeleteMediaFileListener {
    override fun onMediaFileDeleted(mf: MediaFile) {
        // Only the deleted file's flag changes here; updating the viewer is left to
        // onDeleteProcessFinished.
        if (mf.isSelected) {
            mf.isSelected = false
        }
    }

    override fun onMediaFileDeleteError(mf: MediaFile) {
        // The dialog arguments use the keys ttitle, tmessage, tnegative and dialogtype. Only a
        // negative button label is supplied, and the text comes from translated string resources.
        viewer.startAlertDialogFor(
            viewer.emptyResultContract,
            Bundle().also {
                it.putString(
                    "ttitle",
                    R.string.error.resourceTranslation()
                )
                it.putString(
                    "tmessage",
                    R.string.error_not_deleted.resourceTranslation()
                )
                it.putString(
                    "tnegative",
                    R.string.cancel.resourceTranslation()
                )
                it.putInt("dialogtype", 2)
            }
        )
    }

    override fun onDeleteProcessFinished() {
        viewer.mediaFileWasDeleted()
    }
}
