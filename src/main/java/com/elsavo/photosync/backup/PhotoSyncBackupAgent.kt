/*
 * Android backup agent that stores all services and shared preferences as one JSON entity under
 * PHOTOSYNC_SETTINGS_KEY and restores it later. onBackup builds the JSON under settingsLock and
 * hands its text to backupString. If memory runs out there, the text is spilled to a temp file and
 * sent through backupFile. onRestore walks the entities, parses the settings entity with
 * restoreJSON and gives it to BackupHelper. onRestoreFinished then schedules follow-up work on the
 * main thread based on two flags.
 */
package com.elsavo.photosync.backup

import android.app.backup.BackupAgent
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.settings.AppPreferences

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.Charset

import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The PhotoSyncBackupAgent helps to backup the application's preferences.
 *
 */
class PhotoSyncBackupAgent : BackupAgent() {

    /**
     * Read by onRestoreFinished: restart triggers an app restart, and resetSynced clears sent
     * records and rescans media.
     */
    private var restart: Boolean = false
    private var resetSynced: Boolean = false

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * A null string writes nothing. Otherwise it writes a header and then the UTF-8 bytes as one
     * entity. On OutOfMemoryError the text goes to the fixed temp file "backup" and is re-read as
     * bytes by backupFile.
     */
    protected fun backupString(dataString: String?, header: String, data: BackupDataOutput) {
        if (dataString != null) {
            try {
                data.writeEntityHeader(header, dataString.toByteArray().size)
                val buffer = dataString.toByteArray(charset("UTF-8")).size
                data.writeEntityData(dataString.toByteArray(charset("UTF-8")), buffer)
            } catch (e: OutOfMemoryError) {
                // Fall back to writing the string to a temporary file and backing up that file
                val backupFile = TemporaryDataManager.getTemporaryFile("", "backup", "")
                if (backupFile != null) {
                    BufferedWriter(OutputStreamWriter(FileOutputStream(backupFile), "UTF-8"), 8192).use { writer -> writer.write(dataString) }

                    try {
                        backupFile(backupFile, header, data)
                    } catch (e2: IOException) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Not enough memory to backup settings with a size of " + dataString.length + " bytes.")
                    }

                }
            }

        }
    }

    /**
     * Reads the whole file into one array sized by its length. A missing file writes nothing. The
     * header is written before reading, so the entity is still sent if reading fails.
     */
    protected fun backupFile(f: File, header: String, data: BackupDataOutput) {
        if (f.exists()) {
            data.writeEntityHeader(header, f.length().toInt())
            val buffer = ByteArray(f.length().toInt())

            val `in`: BufferedInputStream

            try {
                `in` = BufferedInputStream(FileInputStream(f))
                `in`.read(buffer, 0, buffer.size)
                `in`.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Shared Preferences file doesn't exist. Backup aborted.")
            } catch (e1: IOException) {
                e1.printStackTrace()
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Exception when creating a backup of shared preferences.")
            }

            data.writeEntityData(buffer, buffer.size)

        }
    }

    /**
     * Overwrites f with the current entity's bytes, so readNextHeader must already have positioned
     * the stream.
     */
    @Throws(IOException::class)
    protected fun restoreFile(f: File, header: String, data: BackupDataInput) {

        val `in`: BufferedOutputStream
        val buffer = ByteArray(data.dataSize)
        data.readEntityData(buffer, 0, data.dataSize)
        `in` = BufferedOutputStream(FileOutputStream(f))
        `in`.write(buffer)
        `in`.flush()
        `in`.close()

    }

    /**
     * Decodes the current entity as UTF-8. Unparsable text yields an empty JSONObject, so the
     * restore helpers get no keys instead of an exception.
     */
    protected fun restoreJSON(header: String, data: BackupDataInput): JSONObject {

        val ASCIIBuffer = ByteArray(data.dataSize)
        data.readEntityData(ASCIIBuffer, 0, data.dataSize)
        val charset = Charset.forName("UTF-8")

        val JSONString = String(ASCIIBuffer, charset)
        try {
            return JSONObject(JSONString)
        } catch (e: JSONException) {
            return JSONObject()
        }

    }

    /**
     * Produces {"a_services": [...], "o_settings": {...}}. It holds settingsLock so backup and
     * restore do not interleave. A null settings object ends the backup before any entity is
     * written. A JSONException is swallowed, and whatever was already put is still written.
     */
    @Throws(IOException::class)
    override fun onBackup(oldState: ParcelFileDescriptor?, data: BackupDataOutput, newState: ParcelFileDescriptor) {

        synchronized(settingsLock) {
            val backup = JSONObject()
            try {
                val allServices = JSONArray()

                for (service in AppPreferences.getAllServices()!!) {
                    allServices.put(BackupHelper.toJSON(service))
                }
                backup.put("a_services", allServices)
                val settings = BackupHelper.sharedPreferencesToJSON()
                if (settings == null || backup.put("o_settings", settings) == null) {
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Cannot run backup due to memory problems")
                    return
                }
            } catch (e: JSONException) {
            }

            // Failures while writing are logged and not rethrown, so the backup call itself
            // returns normally.
            try {
                backupString(backup.toString(), PHOTOSYNC_SETTINGS_KEY, data)
            } catch (e: OutOfMemoryError) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getErrorMessage(e, "Cannot run backup due to memory problems"))
            } catch (e: Exception) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot run backup due to problems"))
            }

        }
    }

    override fun onRestoreFinished() {
        super.onRestoreFinished()

        // Runs 100 ms later on the main looper. Sent entries are cleared and media rescanned
        // before any restart.
        Handler(Looper.getMainLooper()).postDelayed({
            if (resetSynced) {
                AppPreferences.deleteAllSentEntries()
                PhotoSyncApp.clearSent()

                VisualMediaStore.rescan()
            }
            if (restart) {
                PhotoSyncApp.triggerRestart()
            }
        }, 100)

    }

    /**
     * appVersionCode is not consulted. Services are restored before settings, under the same lock
     * as onBackup.
     */
    @Throws(IOException::class)
    override fun onRestore(data: BackupDataInput, appVersionCode: Int, newState: ParcelFileDescriptor) {

        while (data.readNextHeader()) {
            if (PHOTOSYNC_SETTINGS_KEY == data.key) {
                synchronized(settingsLock) {

                    val dJSON = restoreJSON(PHOTOSYNC_SETTINGS_KEY, data)
                    BackupHelper.restoreServices(dJSON)
                    BackupHelper.restoreSettings(dJSON)
                }
            } else {
                // Any other key, including the shared-prefs and DB key constants, is skipped, so
                // only the settings entity is restored.
                data.skipEntityData()
            }
        }

    }

    companion object {

        private val TAG = "PhotoSyncBackupAgent"
        // A key to uniquely identify the set of backup data
        const val PHOTOSYNC_SHARED_PREFS_KEY = "PhotoSync-SharedPrefs"
        const val PHOTOSYNC_DB_KEY = "PhotoSync-DB"
        const val PHOTOSYNC_SETTINGS_KEY = "PhotoSync-Settings"
        /**
         * Kept in the companion so every agent instance shares the same locks. Of the two, only
         * settingsLock is used in this class.
         */
        val sDataLock = Any()
        val settingsLock = Any()
    }


}
