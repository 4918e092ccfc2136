package com.elsavo.photosync.media

import java.io.File
import java.io.IOException

import okio.buffer
import okio.sink
import okio.source

import org.apache.log4j.Logger

/**
 * Manipulates JPEG images to strip ICC profiles.
 */
class JPEGManipulator/* Class contructor */(
    val jpgFile: File, val tempFile: File) {


    /**
     * Check for ICC color profiles in APP2 markers and removes it from the file.
     */
    @Throws(IOException::class)
    fun removeICCProfile() {
        Logger.getLogger(TAG)
            .debug("Start looking for ICC color profiles in APP2 markers")
        val source = jpgFile.source().buffer()
        val sink = tempFile.sink().buffer()
        try {
        // Copies the two-byte start-of-image marker that opens every JPEG.
        sink.writeShort(source.readShort().toInt())
        var ENDOFIMAGE = false
        while (!ENDOFIMAGE) {
            val marker = source.readShort()
            // Once the start-of-scan marker is reached, the rest is copied unchanged
            if (marker == 0xFFDA.toShort()) {
                sink.writeShort(marker.toInt())
                ENDOFIMAGE = true
                continue
            }
            // Segment lengths are unsigned 16-bit values
            val segmentLength = source.peek().readShort().toInt() and 0xFFFF
            if (marker == 0xFFE2.toShort()) {
                // APP2 segments, where ICC profiles live, are dropped along with their length
                // field.
                source.skip(segmentLength.toLong())
                continue
            }
            sink.writeShort(marker.toInt())
            sink.write(source.readByteArray(segmentLength.toLong()))
        }
        // Copies the scan data and everything after it unchanged.
        sink.writeAll(source)
        } finally {
            source.close()
            sink.close()
        }
        // A size change means a segment was removed, so the stripped copy overwrites the original.
        // Otherwise the original stays untouched.
        if (jpgFile.length() != tempFile.length()) {
            val newSource = tempFile.source().buffer()
            val newSink = jpgFile.sink().buffer()
            newSink.writeAll(newSource)
            newSource.close()
            newSink.close()
            tempFile.delete()
            Logger.getLogger(TAG)
                .debug("Removed ICC color profiles from JPG file")
        }
        Logger.getLogger(TAG)
            .debug("Stop looking for ICC color profiles in APP2 markers")
    }

    companion object {
        val TAG = "JPEGManipulator"
    }
}
