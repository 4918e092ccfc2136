/*
 * Keeps at most one open RemoteInputStream per RemoteFile, keyed by the file's equals and
 * hashCode. Opening a file closes any earlier stream for it, and closeAllStreams closes every
 * tracked stream and empties the map.
 */
package com.elsavo.photosync.media

import java.io.InputStream
import java.util.HashMap

object RemoteInputStreamManager {

    private val streams : HashMap<RemoteFile, InputStream> = HashMap<RemoteFile, InputStream>()

    fun remoteFileAsInputStream(remoteFile: RemoteFile): InputStream {
        closeInputStream(remoteFile)
        val stream = RemoteInputStream(remoteFile)
        streams.set(remoteFile, stream)
        return stream
    }

    fun closeInputStream(remoteFile: RemoteFile) {
        if (streams.containsKey(remoteFile)) {
            val stream = streams.get(remoteFile)
            if (stream != null) {
                stream.close()
            }
        }
    }

    fun closeAllStreams() {
        streams.forEach { _, inputStream -> inputStream.close() }
        streams.clear()
    }

}
