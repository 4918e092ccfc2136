/*
 * FileInputStream over a temporary file; the file stays on disk until cleanupTempFile deletes it.
 */
package com.elsavo.photosync.media

import java.io.File
import java.io.FileInputStream

class TemporaryFileInputStream(tempFile: File?) : FileInputStream(tempFile) {
    private val tempFile: File?

    init {
        this.tempFile = tempFile
    }

    fun cleanupTempFile() {
        tempFile?.delete()
    }

}
