/*
 * Maps remote files and local media files to preview file paths under the app's remote-file cache
 * directory, and records saved previews so the cache can be trimmed. Both getFullScreenPreviewPath
 * overloads hash an identifier with encode and spread the files over two levels of three-character
 * subdirectories, which are created on demand. saveRemoteFilePreview runs on a new thread. It
 * stores a RemoteCache row with the preview's path, byte size and time. It then removes the oldest
 * entry while the size reported by AppPreferences is over the limit, and finally notifies the
 * listener.
 */
package com.elsavo.photosync.media

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.RemoteCache
import com.elsavo.photosync.settings.AppPreferences
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import kotlin.concurrent.thread

object RemoteFilePreviewCache {
    val TAG = "RemoteFilePreviewCache"
    /**
     * 104,857,600 bytes (100 MiB); the Int product fits before it is widened to Long.
     */
    private const val cacheMaxSize = (100 * 1024 * 1024).toLong()

    interface SaveRemoteFilePreviewListener {
        fun onSuccess(file: RemoteFile?)
        fun onFailure(file: RemoteFile?)
    }

    fun getCurrentSize(): Long {
        return AppPreferences.remoteCacheSize
    }

    fun removeOldestCache() {
        AppPreferences.remoteOldestRemoteCache()
    }

    fun saveRemoteFilePreview(file: RemoteFile, listener: SaveRemoteFilePreviewListener?) {
        thread {
            val previewPath: File = getFullScreenPreviewPath(file)
            // Only a preview that has already been written with a nonzero length is recorded, but
            // the listener is told of success either way.
            if (previewPath != null && previewPath.length() > 0) {
                val cacheEntity = RemoteCache(
                    0, previewPath.absolutePath, previewPath.length(), Date()
                )
                cacheEntity.save()
            }
            while (getCurrentSize() > cacheMaxSize) {
                removeOldestCache()
            }
            listener?.onSuccess(file)
        }
    }

    fun getFullScreenPreviewPath(file: RemoteFile): File {
        val fileIdentifier = encode(file.getUniqueIdentifier())
        // Example: a hash starting 3f2a9c gives <cache>/3f2/a9c/<full hash>, so no single
        // directory holds every preview.
        var previewFile =
            File(PhotoSyncApp.getRemoteFileCacheDir(), fileIdentifier!!.substring(0, 3))
        previewFile = File(previewFile, fileIdentifier.substring(3, 6))
        if (!previewFile.exists()) {
            previewFile.mkdirs()
        }
        return File(previewFile, fileIdentifier)
    }

    fun getFullScreenPreviewPath(file: MediaFile): File {
        val fileIdentifier = encode(file.filePath)
        var previewFile =
            File(PhotoSyncApp.getRemoteFileCacheDir(), fileIdentifier!!.substring(0, 3))
        previewFile = File(previewFile, fileIdentifier.substring(3, 6))
        if (!previewFile.exists()) {
            previewFile.mkdirs()
        }
        return File(previewFile, fileIdentifier)
    }

    private fun encode(str: String?): String? {
        try {
            val crypt = MessageDigest.getInstance("MD5")
            crypt.update(str!!.toByteArray())
            val result = crypt.digest()
            val hexString = StringBuffer()
            for (b in result) {
                // Bytes are zero-padded, so 0x0a becomes "0a" and the string is always 32
                // characters.
                hexString.append(String.format("%02x", b.toInt() and 0xFF))
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Reached only when MD5 is unavailable; the raw input is then used as the name.
        return str
    }
}
