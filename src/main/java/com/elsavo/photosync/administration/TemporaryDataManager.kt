/*
 * Manages the app's scratch files, which live in a "temp" folder and a separate "camera" folder.
 * Both folders sit under the app's external files directory when that is writable and present, and
 * under internal storage otherwise. Size and clearing cover the "temp" folder in both locations,
 * whichever is in use. New files are placed through getApplicationDataFolder. The Application is
 * read once when the object first initializes, so any file call needs PhotoSyncApp.application set
 * by then.
 */
package com.elsavo.photosync.administration

import android.app.Application

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.util.FileUtil

import java.io.File
import java.io.IOException

/**
 * TemporaryDataManager is a singleton which manages all of the temporary data
 * written to disk.
 *
 */
object TemporaryDataManager {

    val TAG = "TemporaryDataManager"

    /**
     * Captured in init and never refreshed, so later changes to PhotoSyncApp.application are not
     * seen here.
     */
    private val application: Application

    /**
     * Not cached: each read walks both temp trees again.
     */
    val tempDirSize: Long
        get() = calculateTempDirSize()

    /** The same as tempDirSize, for callers that use the function form. */
    @JvmName("getTempDirSizeFun")
    fun getTempDirSize(): Long = tempDirSize

    init {

        application = PhotoSyncApp.application
    }

    /**
     * Sums the internal and external temp trees, counting a missing one as zero; for example, 2 MB
     * internal and no external folder gives 2 MB.
     */
    private fun calculateTempDirSize(): Long {
        var size: Long = 0

        var file: File = File(application.filesDir, "temp")

        if (file.exists())
            size = FileUtil.dirSize(file)

        file = File(application.getExternalFilesDir(null), "temp")

        if (file.exists())
            size += FileUtil.dirSize(file)

        return size
    }

    fun clearTemporaryDirectories(): Thread {

        // Deletion runs on its own thread, so this returns before the folders are gone; a caller
        // that writes there next waits for the returned thread.
        val thread = Thread {

            var file: File = File(application.filesDir, "temp")

            if (file.exists())
                FileUtil.deleteDir(file)

            file = File(application.getExternalFilesDir(null), "temp")

            if (file.exists())
                FileUtil.deleteDir(file)
        }

        thread.start()
        return thread
    }

    fun getTemporaryFile(extension: String): File? {

        // A null filename makes the three-argument overload create a uniquely named file with the
        // "photosync" prefix.
        return TemporaryDataManager.getTemporaryFile("photosync", null, extension)
    }

    /**
     * The log lives inside the temp folder, so clearTemporaryDirectories also removes it. With
     * clearData an IOException is ignored, so the returned File may not exist.
     */
    fun getCrashLogFile(clearData: Boolean): File {
        val destFolder = File(TemporaryDataManager.getApplicationDataFolder(), "temp")

        destFolder.mkdirs()

        val crashFile = File(destFolder, "photosync_crashlogs.log")
        if (clearData) {
            try {
                crashFile.delete()
                crashFile.createNewFile()
            } catch (e: IOException) {
            }

        }
        return crashFile
    }

    /**
     * A non-empty filename gives a fixed path, prefix + filename + extension, so ("", "backup",
     * "") always yields "temp/backup" and callers overwrite each other. Otherwise createTempFile
     * makes a new empty file with a unique name. Returns null only when createTempFile throws
     * IOException.
     */
    fun getTemporaryFile(prefix: String, filename: String?, extension: String): File? {

        val destFolder = File(getApplicationDataFolder(), "temp")

        destFolder.mkdirs()

        try {
            // The fixed-name path is only built here, not created on disk.
            return if (filename != null && filename.isNotEmpty())
                File(destFolder, prefix + filename + extension)
            else
                File.createTempFile(prefix, extension, destFolder)
        } catch (e: IOException) {
            return null
        }

    }

    /**
     * Prefers external app storage and falls back to filesDir when external storage is not
     * writable or getExternalFilesDir returns null.
     */
    private fun getApplicationDataFolder(): File? {

        if (FileUtil.isExternalStorageWriteable()) {
            val dirInExternal = application.getExternalFilesDir(null)
            if (dirInExternal != null)
                return dirInExternal
        }

        return application.filesDir
    }

    /**
     * "camera" is outside "temp", so these files are neither counted nor cleared. The filename is
     * used as the createTempFile prefix, which Java requires to be at least three characters.
     */
    fun getTemporaryCameraFile(filename: String): File? {

        val destFolder = File(getApplicationDataFolder(), "camera")

        destFolder.mkdirs()

        try {
            return File.createTempFile(filename, "", destFolder)
        } catch (e: IOException) {
            return null
        }

    }

    /**
     * Returns only names, not paths, and null when the folder does not exist.
     */
    fun getTemporaryCameraFiles(): Array<String>? {
        return File(getApplicationDataFolder(), "camera").list()
    }
}
