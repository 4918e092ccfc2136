/*
 * Holds one transfer's album, device, target and progress counts as a Serializable bean. The fixed
 * serialVersionUID lets instances serialized earlier be read back while the fields stay
 * compatible.
 */
package com.elsavo.photosync

import java.io.Serializable

class TransferSettings : Serializable {
    var albumName: String? = null
    var device: String? = null
    var thumbnailPath: String? = null
    var isCreateSubdirs: Boolean = false
    var sourceService: String? = null
    var mountpoint: String? = null
    var activeTransfer: Int = 0
    var filecount: Int = 0
    var receivedphotos: Int = 0
    var receivedvideos: Int = 0
    var lastActivity: Long = 0
    var targetAlbumId: String? = null
    var targetAlbumName: String? = null
    var session: String? = null
    var isVideo: Boolean = false
    var fileIdentifier: String? = null

    fun increaseActiveTransfer() {
        // Adds one with no upper bound. The other counters have no helper and are set directly.
        activeTransfer = activeTransfer.plus(1)
    }

    companion object {
        private const val serialVersionUID = 1944466302684575496L
    }
}
