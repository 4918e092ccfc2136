package com.elsavo.photosync.viewer

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

/**
 * PlayRemoteFileListener
 *
 * Plays the file whether or not the streaming url could be retrieved
 * @param viewer the viewer
 * @param remoteFile the file to play
 */
class PlayRemoteFileListener(
    private val viewer: RemoteImageViewer,
    private val remoteFile: RemoteFile,
) : AbstractPhotoSyncTransferClient.StreamUrlListener {

    override fun onStreamUrlSuccess() {
        viewer.playRemoteFile(remoteFile)
    }

    /**
     * Playback is attempted on failure too, so playRemoteFile runs without a freshly retrieved
     * streaming url.
     */
    override fun onStreamUrlFailure() {
        viewer.playRemoteFile(remoteFile)
    }
}
