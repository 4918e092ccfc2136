/*
 * Callback receiving either the encrypted file or an error message.
 */
package com.elsavo.photosync.encryption

import java.io.File

interface EncryptToFileCompletion {
    fun onSuccess(encrypted: File)
    fun onError(message: String)
}
