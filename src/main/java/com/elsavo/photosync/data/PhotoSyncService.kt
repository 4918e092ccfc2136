/*
 * ObjectBox entity for one sync service, holding capability flags, transfer sizes, class names for
 * its screens and a backlinked list of ServiceConfiguration entries. The configuration methods
 * filter that list by isDisabled and isConfigured. getConfiguredConfigurations also creates and
 * stores a default configuration for the "computer" and "ios" services when none qualifies.
 * Persistence goes through the shared ObjectBox.boxStore. The trailing properties only re-expose
 * the functions under names that do not clash on the JVM.
 */
package com.elsavo.photosync.data

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import io.objectbox.BoxStore
import io.objectbox.annotation.Backlink
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToMany

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor
 * for this class.
 */
@Entity
data class PhotoSyncService(
        @Id var id: Long = 0,
        var isWebService: Boolean = false,
        var isEnabled: Boolean = false,
        var canSend: Boolean = false,
        var canReceive: Boolean = false,
        var supportsRAW: Boolean = false,
        var supportsVideo: Boolean = false,
        var title: String = "",
        var icon: String = "",
        var settingsFragement: String? = null,
        var deviceScannerFragement: String? = null,
        var sendProvider: String? = null,
        var configurationDetailsFragment: String? = null,
        var remoteFolderBrowserFragment: String? = null,
        var captionChangeFragement: String? = null,
        var transferSizeLarge: Int = 0,
        var transferSizeMedium: Int = 0,
        var transferSizeSmall: Int = 0,
        var cellularTransferSizeLarge: Int = 0,
        var cellularTransferSizeMedium: Int = 0,
        var cellularTransferSizeSmall: Int = 0,
        var supportsMultipleConfigurations: Boolean = false,
        var sequence: Int = 0,
        var customsequence: Int = 99,
        var isFolderBased: Boolean = false,
        var remotePathLoader: String = "",
        var transferClient: String = "",
        var invalidCharacters: String = ""
) {

    @Backlink
    @JvmField
    var configurations: ToMany<ServiceConfiguration> = ToMany(this, PhotoSyncService_.configurations)

    // required by ToMany to find the entity
    @JvmField
    @Transient
    var __boxStore: BoxStore? = null

    /** The selection that a browser of this service keeps while it shows it; null when none does. */
    @Transient
    var serviceObserver: ServiceObserver? = null

    /**
     * Matching ignores case, so "WebDAV" becomes "webdav" and returns true, while any other title,
     * including an empty one, returns false.
     */
    fun isFileService(): Boolean {
        when (title.lowercase()) {
            ("amazons3") -> {
                return true
            }
            ("wasabi") -> {
                return true
            }
            ("webdav") -> {
                return true
            }
            ("filesservice") -> {
                return true
            }
            ("photoprism") -> {
                return true
            }
            ("ftp") -> {
                return true
            }
            ("smb") -> {
                return true
            }
            ("backblaze") -> {
                return true
            }
            ("teracloud") -> {
                return true
            }
        }
        return false
    }

    /**
     * Counts entries that are not disabled, whether configured or not: three entries with one
     * disabled give 2.
     */
    fun getConfigurationCount(): Int {
        var result: Int = 0
        configurations.forEach {
            if (!it.isDisabled) {
                result++
            }
        }
        return result
    }

    /**
     * Unlike the other getters, this can write to the database: when no entry is both configured
     * and enabled, a "computer" or "ios" title (any case) gets a new default entry, which is
     * stored and returned as the only element. For other titles the list stays empty.
     */
    fun getConfiguredConfigurations(): List<ServiceConfiguration> {
        val result: MutableList<ServiceConfiguration> = mutableListOf()
        configurations.forEach {
            if (it.isConfigured && !it.isDisabled) {
                result.add(it)
            }
        }
        // Built-in targets get a default configuration when none exists yet
        if (result.size == 0) {
            when (title.lowercase()) {
                ("computer") -> {
                    val context = PhotoSyncApp.appContext
                    val computerName = context.getResources().getString(R.string.computer)
                    var config = (ServiceConfiguration(0L, -1, true, true, -1, true, true, false, true, "%DP/%FP", "",
                            false, true, false, "%1\$s.%2\$s", 0, 0, "", 0, "", "", "", false, "name_asc", "", "", "",
                            "", "", computerName, 1, "", 0, "", "", "", "", false))
                    // The entry is linked, then put to get its id, then the service is put so the
                    // link is stored as well.
                    configurations.add(config)
                    config.save()
                    save()
                    result.add(config)
                }
                ("ios") -> {
                    val context = PhotoSyncApp.appContext
                    val iosName = context.getResources().getString(R.string.ios)

                    // Differs from the computer default only in the swapped eighth and ninth
                    // booleans, the empty tenth string and the name.
                    var config = (ServiceConfiguration(0L, -1, true, true, -1, true, true, true, false, "", "", false,
                            true, false, "%1\$s.%2\$s", 0, 0, "", 0, "", "", "", false, "name_asc", "", "", "", "", "",
                            iosName, 1, "", 0, "", "", "", "", false))
                    configurations.add(config)
                    config.save()
                    save()
                    result.add(config)
                }
            }
        }
        return result
    }

    /**
     * Returns the same entries that getConfigurationCount counts, and never creates defaults.
     */
    fun getEnabledConfigurations(): List<ServiceConfiguration> {
        val result: MutableList<ServiceConfiguration> = mutableListOf()
        configurations.forEach {
            if (!it.isDisabled) {
                result.add(it)
            }
        }
        return result
    }

    /**
     * Returns the first configured, enabled entry in relation order, but only for services without
     * multiple configurations. Otherwise it returns null, and it creates no defaults.
     */
    fun getConfiguredConfiguration(): ServiceConfiguration? {
        if (!supportsMultipleConfigurations) {
            configurations.forEach {
                if (!it.isDisabled && it.isConfigured) {
                    return it
                }
            }
        }
        return null
    }

    /**
     * Put inserts when id is 0 and then assigns an id; the returned value is that id.
     */
    fun save(): Long {
        return ObjectBox.boxStore.boxFor(PhotoSyncService::class.java).put(this)
    }

    /**
     * Returns whether the box removed an entity for this id.
     */
    fun delete(): Boolean {
        return ObjectBox.boxStore.boxFor(PhotoSyncService::class.java).remove(this)
    }

    // The same values in the property form that most callers use.
    val configurationCount: Int
        @JvmName("configurationCountValue") get() = getConfigurationCount()
    val configuredConfigurations: List<ServiceConfiguration>
        /**
         * Each read calls the function again, so reading this property can also create and store a
         * default entry.
         */
        @JvmName("configuredConfigurationsValue") get() = getConfiguredConfigurations()
    val configuredConfiguration: ServiceConfiguration?
        @JvmName("configuredConfigurationValue") get() = getConfiguredConfiguration()
    val isFileService: Boolean
        @JvmName("isFileServiceValue") get() = isFileService()
}
