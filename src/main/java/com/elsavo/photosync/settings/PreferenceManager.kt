/*
 * Provides one shared SharedPreferences store, backed by either an encrypted file or the app's
 * plain preferences file, as chosen by a fixed companion flag. getInstance builds the instance on
 * its first call and caches it, and the init block then opens the store. With encryption on, init
 * builds an AES256-GCM master key, opens the encrypted file, keeps an editor and moves the plain
 * file's entries into it. Callers read whichever store was opened through sharedPreferences.
 */
package com.elsavo.photosync.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.elsavo.photosync.PhotoSyncApp
import org.apache.log4j.Logger

class PreferenceManager private constructor(
    private val ctx: Context,
) {
    /**
     * Holds whichever store init opened, encrypted or plain, despite its name.
     */
    private lateinit var encryptedSharedPrefs: SharedPreferences
    /**
     * Editor on the encrypted store; it is set only when encryption is on and stays null
     * otherwise.
     */
    private var mEditor: SharedPreferences.Editor? = null
    /**
     * Both file names come from the package name: a package p gives p_preferences and
     * p_encrypted_preferences.
     */
    val sharedPrefsFile: String = // Regular shared preferences
        PhotoSyncApp.appContext.packageName + "_preferences"
    val encryptedSharedPrefsFile: String = // Encrypted shared preferences
        PhotoSyncApp.appContext.packageName + "_encrypted_preferences"

    /**
     * Returns the store chosen in init, so callers never need to know which file backs it.
     */
    val sharedPreferences: SharedPreferences
        get() = encryptedSharedPrefs

    /**
     * Migrate from SharedPreferences to EncryptedSharedPreferences
     *
     * @param context
     */
    fun migrateToEncryptedSharedPreferences(context: Context) {
        // Retrieve the non secured shared preference
        val unsecuredSharedPreferences = context.getSharedPreferences(sharedPrefsFile, 4)

        // Make a copy of all shared preferences
        if ((unsecuredSharedPreferences != null) && unsecuredSharedPreferences.all.isNotEmpty()) {
            // Copying only when the plain file still holds entries skips the work once an earlier
            // migration has emptied it.
            copyTo(unsecuredSharedPreferences)
        }
    }

    /**
     * Copy contents of a SharedPreferences into
     * EncryptedSharedPreferences
     *
     * @param nonSecuredPreference
     */
    private fun copyTo(nonSecuredPreference: SharedPreferences) {
        val allElements = nonSecuredPreference.all
        for ((key, value) in allElements) {
            // A null value has no type to dispatch on, so it is skipped and stays in the plain
            // file.
            if (value == null) {
                continue
            }
            try {
                // Dispatches on the runtime type so each value goes through the matching typed
                // setter; each write is committed synchronously before the key is removed from the
                // plain file with an asynchronous apply.
                when (value) {
                    is Int -> {
                        mEditor?.putInt(key, value)?.commit()
                        nonSecuredPreference.edit().remove(key).apply()
                    }

                    is Boolean -> {
                        mEditor?.putBoolean(key, value)?.commit()
                        nonSecuredPreference.edit().remove(key).apply()
                    }

                    is Long -> {
                        mEditor?.putLong(key, value)?.commit()
                        nonSecuredPreference.edit().remove(key).apply()
                    }

                    is Float -> {
                        mEditor?.putFloat(key, value)?.commit()
                        nonSecuredPreference.edit().remove(key).apply()
                    }
                    else -> {
                        // Any other type is cast to String; a string set fails this cast, is
                        // logged below, and keeps its key in the plain file because the removal is
                        // never reached.
                        mEditor?.putString(key, value as String)?.commit()
                        nonSecuredPreference.edit().remove(key).apply()
                    }
                }
            } catch (e: Exception) {
                // Failures are logged per key, so one bad entry does not stop the rest of the
                // copy.
                Logger.getLogger(TAG)
                    .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, ""))
            }
        }
    }

    companion object {
        private const val TAG = "PreferenceManager"

        @Volatile
        private var instance: PreferenceManager? = null
        /**
         * Fixed to false, so init takes the plain-file branch and no migration runs.
         */
        private val useEncryptedSharedPreferences = false

        /**
         * Returns the cached instance or builds and caches a new one; once an instance exists, the
         * context passed to later calls is ignored.
         */
        fun getInstance(context: Context): PreferenceManager =
            instance ?: PreferenceManager(context)
                .also { instance = it }
    }

    /**
     * Runs after the property initializers above, so both file names are already set when it opens
     * a store.
     */
    init {
        if (useEncryptedSharedPreferences) {
            val key = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            encryptedSharedPrefs = EncryptedSharedPreferences.create(
                ctx,
                encryptedSharedPrefsFile,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            // The editor must exist before migration starts, because copyTo writes every value
            // through it.
            mEditor = encryptedSharedPrefs.edit()
            // Migrate Shared Preference contents
            migrateToEncryptedSharedPreferences(ctx)
        } else {
            encryptedSharedPrefs = ctx.getSharedPreferences(sharedPrefsFile, 4)
        }
    }
}
