package com.elsavo.util

import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.administration.TemporaryDataManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Check whether files can be written to a folder or not
 *
 * Test by creating a dummy temporary file and rename it into the folder
 *
 * @param writeResult Ref.BooleanRef receiving whether the folder is writable
 * @param countdownlatch CountDownLatch counted down once the check is done
 * @param hotfolderDirPath String Absolute path to the folder
 */
fun writeFolderProbe(writeResult : Ref.BooleanRef, countdownlatch: CountDownLatch, hotfolderDirPath: String) {
    try {
        val probeFile: File? = TemporaryDataManager.getTemporaryFile(".tmp")
        // When no temporary file can be obtained, the folder is reported as not writable.
        if (probeFile != null) {
            val hotfolderFile = File(stringByAddingPathComponent(hotfolderDirPath, probeFile.name))
            val stream = FileOutputStream(probeFile)
            try {
                // Writes a single byte so that the probe is a real file on disk.
                stream.write("x".toByteArray())
            } finally {
                stream.close()
            }
            // renameTo reports failure by returning false rather than throwing, and false means
            // not writable.
            val canRename = probeFile.renameTo(hotfolderFile)
            // The probe is deleted from wherever it ended up, so no file is left behind.
            if (canRename)
                hotfolderFile.delete()
            else
                probeFile.delete()
            // The result is set before the count down, so a thread waiting on the latch reads it
            // after await returns.
            writeResult.element = canRename
            countdownlatch.countDown()
        } else {
            writeResult.element = false
            countdownlatch.countDown()
        }
    } catch (e: IOException) {
        writeResult.element = false
        countdownlatch.countDown()
    }
}
