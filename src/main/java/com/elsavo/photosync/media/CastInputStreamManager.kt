/*
 * Opens a file input stream for each camera recording's full path and keeps the latest stream for
 * each recording in one shared map, so callers can later close one recording's stream or all of
 * them together.
 */
package com.elsavo.photosync.media

import com.elsavo.photosync.data.CameraRecording

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.HashMap

/**
 * Just for making InputStreams of the Camera recordings
 */
object CastInputStreamManager {
    private val streams = HashMap<CameraRecording, InputStream>()

    fun cameraRecordingAsInputStream(cameraRecording: CameraRecording): InputStream {
        // Closes any earlier stream for this recording before the map entry is replaced.
        closeInputStream(cameraRecording)
        val file = File(cameraRecording.fullpath)
        val inputStream = FileInputStream(file)
        streams[cameraRecording] = inputStream
        return inputStream
    }

    fun closeInputStream(cameraRecording: CameraRecording) {
        if (streams.containsKey(cameraRecording)) {
            streams[cameraRecording]?.close()
        }
    }

    fun closeAllStreams() {
        streams.forEach { (t, u) -> u.close() }
        streams.clear()
    }
}
