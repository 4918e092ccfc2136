/*
 * Connects an encrypt-to-file completion to the provider's encryption listener. On success the
 * media file records the encrypted result before the listener is told. Error text is passed
 * through unchanged.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.encryption.EncryptToFileCompletion
import com.elsavo.photosync.media.MediaFile

import java.io.File

class EncryptFileCompletion(
    private val listener: SendProvider.FileEncryptionListener, private val file: MediaFile
) : EncryptToFileCompletion {
    override fun onSuccess(result: File) {
        file.encryptWithResult(result)
        listener.onSuccess()
    }

    override fun onError(errorText: String) {
        listener.onError(errorText)
    }
}
