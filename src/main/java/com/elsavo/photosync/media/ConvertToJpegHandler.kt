package com.elsavo.photosync.media

import java.io.File

/**
 * After converting the file to a JPEG, we need to do something with it.
 */
internal class ConvertToJpegHandler(private val resultMap: Map<String, Any>, private val mediaFile: MediaFile, private val listener: FileImageOperationListener) {

    fun onConverted() {
        // The unchecked cast throws if the key is missing or not a String.
        val pathToHeic = resultMap["path_to_converted_heic"] as String
        mediaFile.copyExif(mediaFile, pathToHeic, 0, 0, false, 0, false)
        val convertedFile = File(pathToHeic)
        // The converted file is recorded as temporary and becomes the version reported to the
        // listener.
        mediaFile.createdTemporaryFiles.add(convertedFile)
        mediaFile.convertedVersion = convertedFile
        listener.onImageOperationSuccess(convertedFile)
    }
}
