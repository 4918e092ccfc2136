/*
 * Stores the settings of one service connection as a database entity, linked to its
 * PhotoSyncService through a ToOne relation, with further per-connection values such as logins and
 * tokens kept in PhotoSyncPrefs keyed by this configuration. disabledConfiguration finds an older
 * disabled connection that belongs to the same account as this one. takeOverConfiguration then
 * copies that connection's settings and tokens into this one and persists the result. Both methods
 * first lowercase the linked service's title to choose the per-service preference keys. They need
 * service.target to be set and ObjectBox.boxStore to be initialised before they are called.
 */
package com.elsavo.photosync.data

import com.elsavo.extensions.pathComponents
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.services.zenfolio.ZenfolioRESTClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToOne

/**
 * Uses the non-short-circuit `or`, so both sides are always evaluated; an unset remoteViewMode
 * counts as grid mode, as does the literal "grid_view", and any other value is not grid mode.
 */
fun String.isRemoteViewModeGridMode(): Boolean {
    return this.isEmpty() or (this == "grid_view")
}

/**
 * Each listed constructor property is a stored column; id 0 means not yet stored, so put assigns a
 * new id on the first save.
 */
@Entity
data class ServiceConfiguration(
    @Id var id: Long = 0,
    var transferSize: Int = 0,
    var transferVideo: Boolean = false,
    var loadThumbnails: Boolean = false,
    var transferSizeCellular: Int = 0,
    var transferVideoCellular: Boolean = false,
    var loadThumbnailsCellular: Boolean = false,
    var resizeVideo: Boolean = false,
    var subDirCreate: Boolean = false,
    var subdirectories: String = "",
    var customPrefs: String = "",
    var selectFolder: Boolean = false,
    var isConfigured: Boolean = false,
    var rotate: Boolean = false,
    var filenameType: String = "",
    var viewMode: Int = 0,
    var filter: Int = 0,
    var server: String = "",
    var port: Int = 0,
    var username: String = "",
    var password: String = "",
    var directory: String = "",
    var usessl: Boolean = false,
    var sortFiles: String = "",
    var targetFolder: String = "",
    var pathHistory: String = "",
    var remotePathHistory: String = "",
    var remoteViewMode: String = "",
    var connectionData: String = "",
    var configurationIdentifier: String = "",
    var sequence: Int = 0,
    var protocol: String = "",
    var connectionMode: Int = 0,
    var systemRoot: String = "",
    var keyFile: String = "",
    var mode: String = "",
    var charset: String = "",
    var isDisabled: Boolean = false
) {
    /**
     * Initialised here, as ObjectBox's byte-code transform would do. disabledConfiguration and
     * takeOverConfiguration expect a target to be set, since they read its title.
     */
    @JvmField
    var service: ToOne<PhotoSyncService> = ToOne(this, ServiceConfiguration_.service)

    // required by ToOne to find the entity
    @JvmField
    @Transient
    var __boxStore: BoxStore? = null

    /**
     * Marked transient, so this value is held only in memory and is not written with the entity.
     */
    @Transient var cryptoPassword = "CRYPTO_PASSWORD_PLACEHOLDER"

    /**
     * Returns the id from put, or 0 when put rejects the entity with an IllegalArgumentException;
     * callers can test for 0 to detect a failed save.
     */
    fun save() : Long {
        try {
            return ObjectBox.boxStore.boxFor(ServiceConfiguration::class.java).put(this)
        }
        catch (ex: IllegalArgumentException) {
            return 0
        }
    }

    /**
     * Removes the stored row only; preferences kept in PhotoSyncPrefs for this configuration are
     * not touched here.
     */
    fun delete(): Boolean {
        return ObjectBox.boxStore.boxFor(ServiceConfiguration::class.java).remove(this)
    }

    // Returns the first disabled, configured configuration of the same service that belongs to the same account
    fun disabledConfiguration(): ServiceConfiguration? {
        // Stays null unless a matching configuration is found, so an unknown service title or no
        // match yields null.
        var configToInherit : ServiceConfiguration? = null

        // Dereferences service.target directly, so a configuration without a linked service fails
        // here; titles not listed below skip every branch.
        when (service.target.title.lowercase()) {
            "zenfolio" -> {
                // Sorting by id makes the oldest stored configuration win. With ids 7, 3 and 5
                // that all match, the order is 3, 5, 7, and 3 is returned because the null check
                // blocks later matches.
                for (config in service.target.configurations.sortedBy { it.id }) {
                    // A candidate must be both disabled and configured, and its stored login must
                    // equal this configuration's login; the trailing null check keeps the first
                    // match even though the loop does not stop.
                    if (config.isDisabled && config.isConfigured && PhotoSyncPrefs.getStringPreference(
                            config,
                            "pref-login"
                        ) == PhotoSyncPrefs.getStringPreference(
                            this,
                            "pref-login"
                        ) && configToInherit == null
                    ) {
                        configToInherit = config
                    }
                }
            }
            "dropbox" -> {
                for (config in service.target.configurations.sortedBy { it.id }) {
                    // Dropbox accounts are matched by their stored uid preference.
                    if (config.isDisabled && config.isConfigured && PhotoSyncPrefs.getStringPreference(
                            config,
                            "pref-uid"
                        ) == PhotoSyncPrefs.getStringPreference(
                            this,
                            "pref-uid"
                        ) && configToInherit == null
                    ) {
                        configToInherit = config
                    }
                }
            }
            "onedrive" -> {
                for (config in service.target.configurations.sortedBy { it.id }) {
                    // Each side defaults to its own id when no display name is stored, so two
                    // configurations without display names match only if their ids are equal.
                    if (config.isDisabled && config.isConfigured && PhotoSyncPrefs.getStringPreference(
                            config,
                            "pref-displayname",
                            "${config.id}"
                        ) == PhotoSyncPrefs.getStringPreference(
                            this,
                            "pref-displayname",
                            "${this.id}"
                        ) && configToInherit == null
                    ) {
                        configToInherit = config
                    }
                }
            }
            "googleplus" -> {
                for (config in service.target.configurations.sortedBy { it.id }) {
                    if (config.isDisabled && config.isConfigured && PhotoSyncPrefs.getStringPreference(
                            config,
                            "pref-username"
                        ) == PhotoSyncPrefs.getStringPreference(
                            this,
                            "pref-username"
                        ) && configToInherit == null
                    ) {
                        configToInherit = config
                    }
                }
            }
            "smugmug" -> {
                for (config in service.target.configurations.sortedBy { it.id }) {
                    // SmugMug compares a long user id rather than a string, using
                    // getLongPreference on both sides.
                    if (config.isDisabled && config.isConfigured && PhotoSyncPrefs.getLongPreference(
                            config,
                            "pref-userid"
                        ) == PhotoSyncPrefs.getLongPreference(
                            this,
                            "pref-userid"
                        ) && configToInherit == null
                    ) {
                        configToInherit = config
                    }
                }
            }
            "flickr" -> {
                for (config in service.target.configurations.sortedBy { it.id }) {
                    // Flickr matches on the "display_name" key, without the "pref-" prefix the
                    // other services use.
                    if (config.isDisabled && config.isConfigured && PhotoSyncPrefs.getStringPreference(
                            config,
                            "display_name"
                        ) == PhotoSyncPrefs.getStringPreference(
                            this,
                            "display_name"
                        ) && configToInherit == null
                    ) {
                        configToInherit = config
                    }
                }
            }
            "pcloud" -> {
                for (config in service.target.configurations.sortedBy { it.id }) {
                    if (config.isDisabled && config.isConfigured && PhotoSyncPrefs.getStringPreference(
                            config,
                            "pref-username"
                        ) == PhotoSyncPrefs.getStringPreference(
                            this,
                            "pref-username"
                        ) && configToInherit == null
                    ) {
                        configToInherit = config
                    }
                }
            }
            "googledrive" -> {
                for (config in service.target.configurations.sortedBy { it.id }) {
                    if (config.isDisabled && config.isConfigured && PhotoSyncPrefs.getStringPreference(
                            config,
                            "pref-username"
                        ) == PhotoSyncPrefs.getStringPreference(
                            this,
                            "pref-username"
                        ) && configToInherit == null
                    ) {
                        configToInherit = config
                    }
                }
            }
            "box" -> {
                for (config in service.target.configurations.sortedBy { it.id }) {
                    if (config.isDisabled && config.isConfigured && PhotoSyncPrefs.getStringPreference(
                            config,
                            "pref-username"
                        ) == PhotoSyncPrefs.getStringPreference(
                            this,
                            "pref-username"
                        ) && configToInherit == null
                    ) {
                        configToInherit = config
                    }
                }
            }
        }
        // The caller receives the oldest matching disabled configuration, which it can pass to
        // takeOverConfiguration.
        return configToInherit
    }

    /**
     * Copies every setting column from config except id, configurationIdentifier, sequence,
     * isDisabled and the service link, so this entity keeps its own identity, position and enabled
     * state.
     */
    fun takeOverConfiguration(config: ServiceConfiguration) {
        transferSize = config.transferSize
        transferVideo = config.transferVideo
        loadThumbnails = config.loadThumbnails
        transferSizeCellular = config.transferSizeCellular
        transferVideoCellular = config.transferVideoCellular
        loadThumbnailsCellular = config.loadThumbnailsCellular
        resizeVideo = config.resizeVideo
        subDirCreate = config.subDirCreate
        subdirectories = config.subdirectories
        customPrefs = config.customPrefs
        selectFolder = config.selectFolder
        // isConfigured is copied as well, so this configuration becomes configured only if the
        // source was.
        isConfigured = config.isConfigured
        rotate = config.rotate
        filenameType = config.filenameType
        viewMode = config.viewMode
        filter = config.filter
        server = config.server
        port = config.port
        username = config.username
        password = config.password
        directory = config.directory
        usessl = config.usessl
        sortFiles = config.sortFiles
        targetFolder = config.targetFolder
        pathHistory = config.pathHistory
        remotePathHistory = config.remotePathHistory
        remoteViewMode = config.remoteViewMode
        connectionData = config.connectionData
        protocol = config.protocol
        connectionMode = config.connectionMode
        systemRoot = config.systemRoot
        keyFile = config.keyFile
        mode = config.mode
        charset = config.charset

        // Shadows the service property with the linked PhotoSyncService; the title below selects
        // which tokens to copy.
        val service = service.target

        when(service.title.lowercase()) {
            "zenfolio" -> {
                // Copies the auth token together with its timestamp, so the token's age carries
                // over unchanged.
                PhotoSyncPrefs.setPreference(this, ZenfolioRESTClient.PREFERENCE_AUTHTOKEN, PhotoSyncPrefs.getStringPreference(config, ZenfolioRESTClient.PREFERENCE_AUTHTOKEN))
                PhotoSyncPrefs.setPreference(this, ZenfolioRESTClient.PREFERENCE_AUTHTOKEN_TIMESTAMP, PhotoSyncPrefs.getLongPreference(config, ZenfolioRESTClient.PREFERENCE_AUTHTOKEN_TIMESTAMP))
            }
            "dropbox" -> {
                // Dropbox carries over only an access token.
                PhotoSyncPrefs.setPreference(this, "access_token", PhotoSyncPrefs.getStringPreference(config, "access_token"))
            }
            "onedrive" -> {
                // Access token, refresh token and expiry are copied as a set, so the expiry still
                // matches the tokens it describes.
                PhotoSyncPrefs.setPreference(this, "access_token", PhotoSyncPrefs.getStringPreference(config, "access_token"))
                PhotoSyncPrefs.setPreference(this, "refresh_token", PhotoSyncPrefs.getStringPreference(config, "refresh_token"))
                PhotoSyncPrefs.setPreference(this, "expires", PhotoSyncPrefs.getLongPreference(config, "expires"))
            }
            "googleplus" -> {
                // Four values are copied for this service, including a separate "pref-token"
                // besides the access and refresh tokens.
                PhotoSyncPrefs.setPreference(this, "pref-accesstoken", PhotoSyncPrefs.getStringPreference(config, "pref-accesstoken"))
                PhotoSyncPrefs.setPreference(this, "pref-refreshtoken", PhotoSyncPrefs.getStringPreference(config, "pref-refreshtoken"))
                PhotoSyncPrefs.setPreference(this, "pref-expires", PhotoSyncPrefs.getLongPreference(config, "pref-expires"))
                PhotoSyncPrefs.setPreference(this, "pref-token", PhotoSyncPrefs.getStringPreference(config, "pref-token"))
            }
            "smugmug" -> {
                // SmugMug needs both the access token and its secret; copying one without the
                // other would leave an unusable pair.
                PhotoSyncPrefs.setPreference(this, "pref-access-token", PhotoSyncPrefs.getStringPreference(config, "pref-access-token"))
                PhotoSyncPrefs.setPreference(this, "pref-access-token-secret", PhotoSyncPrefs.getStringPreference(config, "pref-access-token-secret"))
            }
            "flickr" -> {
                // Flickr copies the token, the secret and the raw access value under plain keys
                // without the "pref-" prefix.
                PhotoSyncPrefs.setPreference(this, "access_token", PhotoSyncPrefs.getStringPreference(config, "access_token"))
                PhotoSyncPrefs.setPreference(this, "access_secret", PhotoSyncPrefs.getStringPreference(config, "access_secret"))
                PhotoSyncPrefs.setPreference(this, "access_raw", PhotoSyncPrefs.getStringPreference(config, "access_raw"))
            }
            "pcloud" -> {
                PhotoSyncPrefs.setPreference(this, "access_token", PhotoSyncPrefs.getStringPreference(config, "access_token"))
                PhotoSyncPrefs.setPreference(this, "refresh_token", PhotoSyncPrefs.getStringPreference(config, "refresh_token"))
                PhotoSyncPrefs.setPreference(this, "expires", PhotoSyncPrefs.getLongPreference(config, "expires"))
            }
            "googledrive" -> {
                // Google Drive copies the access and refresh tokens but no expiry.
                PhotoSyncPrefs.setPreference(this, "pref-accesstoken", PhotoSyncPrefs.getStringPreference(config, "pref-accesstoken"))
                PhotoSyncPrefs.setPreference(this, "pref-refreshtoken", PhotoSyncPrefs.getStringPreference(config, "pref-refreshtoken"))
            }
            "box" -> {
                PhotoSyncPrefs.setPreference(this, "access_token", PhotoSyncPrefs.getStringPreference(config, "access_token"))
                PhotoSyncPrefs.setPreference(this, "refresh_token", PhotoSyncPrefs.getStringPreference(config, "refresh_token"))
                PhotoSyncPrefs.setPreference(this, "expires", PhotoSyncPrefs.getLongPreference(config, "expires"))
            }
        }

        // Saves after all columns have been assigned, so the copied settings are persisted
        // together; the preference writes above happen before this and do not depend on it.
        save()
    }

    /**
     * Takes the last component of targetFolder and returns the name decrypted with this
     * configuration; when pathComponents yields an empty list, last() throws
     * NoSuchElementException and targetFolder is returned unchanged, while any other exception
     * from decryptName propagates.
     */
    fun targetFolderNameDecryptedIfNecessary(): String {
        return try {
            val encryptedFolderName = pathComponents(targetFolder).last()
            val decryptedFolderName =
                TBAssetEncryptorDecryptor.decryptName(encryptedFolderName, this, true).first

            decryptedFolderName
        } catch (ex: NoSuchElementException) {
            targetFolder
        }
    }

    /**
     * Recomputed on every read from the preferences; defaults to true when no value is stored.
     */
    val canLoadThumbnailsWhenScrolling : Boolean
        get() = PhotoSyncPrefs.getBooleanPreference(this, "PREF_KEY_SERVICE_WIFI_LOAD_DURING_SCROLLING", true)

    /**
     * Cellular counterpart of the Wi-Fi setting above, with the same default of true.
     */
    val canLoadThumbnailsWhenScrollingCellular : Boolean
        get() = PhotoSyncPrefs.getBooleanPreference(this, "PREF_KEY_SERVICE_CELLULAR_LOAD_DURING_SCROLLING", true)

    /**
     * Thumbnail size limit in megabytes for Wi-Fi, read on each call; 15 is returned when the
     * preference is unset.
     */
    fun getLoadThumbnailSizeLimitMB(): Int {
        return PhotoSyncPrefs.getIntPreference(this, "PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_LIMIT_MB", 15)
    }

    /**
     * Same limit for cellular connections, stored under its own key and also defaulting to 15.
     */
    fun getLoadThumbnailSizeLimitMBCellular(): Int {
        return PhotoSyncPrefs.getIntPreference(this, "PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_LIMIT_MB", 15)
    }
}
