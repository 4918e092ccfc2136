package com.elsavo.photosync.viewer

import android.os.Bundle
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photoview.OnViewTapListener
import kotlinx.coroutines.launch

/**
 * FileDeleteListener
 *
 * On file deleted, update the ui
 *
 * @param viewer the viewer
 */
class FileDeleteListener(
    private val viewer: RemoteImageViewer,
    private val remoteFile: RemoteFile,
) : AbstractPhotoSyncTransferClient.DeleteFileListener  {
    // Deleted file, remove the tile from the overview and rebuild the viewer adapter
    override fun onFileDeleteSuccess(statusCode: Int, statusText: String) {
        PhotoSyncApp.sending = false
        // Capture the position before the adapter is replaced; the deleted file is the one the
        // delete was started for, even if the pager moved meanwhile.
        val currentPosition: Int = viewer.imageviewer.currentItem
        PhotoSyncApp.getRemoteFileAdapter()?.deleteEntry(remoteFile)
        // A fresh adapter is built after the entry is removed so its count reflects the deletion;
        // the tap listener must be set again.
        viewer.adapter = RemoteImageViewerAdapter(viewer, viewer.imageviewer, viewer.container, -1)
        viewer.adapter.setSingleTapListener(OnViewTapListener({ _, _, _ ->
            viewer.toggleToolbars()
        }))
        // Runs later on uiScope using the captured position, not a live read.
        viewer.uiScope.launch {
            if (viewer.adapter.itemCount == 0) {
                // No more files left to view - go back to the overview
                viewer.finish()
            } else {
                // Files left to view:
                // Set the new adapter and update the ui, download the next temporary image
                viewer.imageviewer.adapter = viewer.adapter
                // The same index now holds the file that followed the deleted one, e.g. deleting
                // item 3 of 5 shows the former item 4.
                viewer.imageviewer.setCurrentItem(currentPosition, false)
                // Reads currentItem after setCurrentItem so the label matches the page actually
                // selected.
                viewer.paginator!!.setText(String.format(
                    viewer.getResources().getString(R.string.n_of_m),
                    viewer.imageviewer.currentItem + 1,
                    viewer.adapter.itemCount))
                viewer.setSelectionButtonState()
                viewer.setNavigationButtonState()
                viewer.startTemporaryImageDownload()
            }
        }
    }

    /**
     * On failure the adapter and position stay untouched; the sending flag is cleared and an error
     * dialog is shown.
     */
    override fun onFileDeleteFailure(statusCode: Int, statusText: String) {
        PhotoSyncApp.sending = false
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString(
            "tmessage",
            R.string.error_not_deleted.resourceTranslation()
        )
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 2)
        viewer.startAlertDialogFor(viewer.emptyResultContract, bundle)
    }
}
