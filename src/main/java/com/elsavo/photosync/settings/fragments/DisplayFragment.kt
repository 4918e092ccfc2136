/*
 * Builds the display settings screen: four entries that open sub-screens (custom names, smart
 * albums, device albums, folders), two raw-photo switches and four notification-channel switches.
 * onCreate makes a root screen, and addEntries fills it on a background scope under a mutex,
 * queuing every removal and addition onto the UI scope. Resuming, or a back-stack change that
 * brings this fragment to the top, rebuilds the screen and calls populateSettings, which copies
 * the stored values from PhotoSyncPrefs back into the switches. A shared-preference listener
 * handles changes while the fragment is visible, and onPause unregisters it and saves
 * PhotoSyncPrefs.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.activities.CustomSettingsActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.log4j.Logger

/**
 * Also acts as the SharedPreferences listener for its own preference screen, so it is notified of
 * any key change in those preferences, not just keys shown here.
 */
class DisplayFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Navigation entries that hold no value of their own. Each stays null until the first
     * addEntries run and is replaced by a new instance on every rebuild.
     */
    private var customNames: CustomPreference? = null
    private var smartAlbums: CustomPreference? = null
    private var deviceAlbums: CustomPreference? = null
    private var folders: CustomPreference? = null
    /**
     * Switches for the two raw keys. populateSettings reads these fields, so it always updates
     * whichever instances the latest rebuild stored.
     */
    private var rawExtensions: CustomSwitchPreference? = null
    private var combineRawJpg: CustomSwitchPreference? = null

    /**
     * One switch per notification channel key. Default, received and sent default to true, and
     * autotransfer defaults to false.
     */
    private var notificationChannelDefault: CustomSwitchPreference? = null
    private var notificationChannelReceived: CustomSwitchPreference? = null
    private var notificationChannelSent: CustomSwitchPreference? = null
    private var notificationChannelAutotransfer: CustomSwitchPreference? = null

    /**
     * Serializes the background part of addEntries so two rebuilds, such as onCreate followed by
     * onResume, do not interleave their object creation. The UI tasks they queue are launched but
     * not awaited inside the lock.
     */
    private val rebuildLock = Mutex()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates the root only while attached to an activity. When detached, it returns the inherited
     * root unchanged, which may still be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val context = activity
        if (context != null) {
            root = preferenceManager.createPreferenceScreen(context)
            root?.let { addEntries(it) }
        }
        return root
    }

    /**
     * Runs asynchronously and returns at once. Every change to the screen is a separate uiScope
     * launch, so the on-screen order (category, its entries, the next category and so on) depends
     * on uiScope running tasks in launch order.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val scope = defaultScope
        scope.launch { rebuildLock.withLock {
            val activity = activity
            if (activity != null) {
                // Clearing first lets repeated rebuilds from onResume or backStackChanged replace
                // the entries instead of appending duplicates.
                uiScope.launch {
                    screen.removeAll() }

                val category = CustomPreferenceCategory(activity)
                category.setTitle(R.string.device_display_settings)
                uiScope.launch {
                    screen.addPreference(category) }

                customNames = CustomPreference(activity)
                customNames?.setHasChildren(true)
                customNames?.setKey("pref_key_custom_names")
                // Pushes DisplayCustomNamesFragment by class name with no arguments. The activity
                // captured at build time is cast to CustomSettingsActivity, and a
                // NullPointerException is logged rather than propagated.
                customNames?.setOnClickListener {
                    try {
                        (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                            DisplayCustomNamesFragment::class.java.name,
                            null
                        )
                    } catch (e: NullPointerException) {
                        // Logs under AutoTransferFragment's tag, prefixed with
                        // PhotoSyncApp.logInfo.
                        Logger.getLogger(AutoTransferFragment.TAG).error(
                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                e,
                                "Cannot open fragment DisplayCustomNamesFragment: "
                            )
                        )
                    }
                }
                customNames?.setTitle(R.string.custom_names)
                uiScope.launch {
                    // The field is read when the UI task runs, not when it is launched. If a newer
                    // rebuild has replaced it by then, the newer instance is added.
                    customNames?.let { screen.addPreference(it) }
                }

                val showHideCategory = CustomPreferenceCategory(activity)
                showHideCategory.setTitle(R.string.show_hide_albums)
                uiScope.launch {
                    screen.addPreference(showHideCategory)
                }

                smartAlbums = CustomPreference(activity)
                smartAlbums?.setHasChildren(true)
                smartAlbums?.setKey("pref_key_smart_albums")
                // Same navigation pattern as customNames, targeting DisplaySmartAlbumsFragment.
                smartAlbums?.setOnClickListener {
                    try {
                        (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                            DisplaySmartAlbumsFragment::class.java.name,
                            null
                        )
                    } catch (e: NullPointerException) {
                        Logger.getLogger(AutoTransferFragment.TAG).error(
                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                e,
                                "Cannot open fragment DisplaySmartAlbumsFragment: "
                            )
                        )
                    }
                }
                smartAlbums?.setTitle(R.string.smartalbums)
                uiScope.launch {
                    smartAlbums?.let { screen.addPreference(it) }
                }

                deviceAlbums = CustomPreference(activity)
                deviceAlbums?.setHasChildren(true)
                deviceAlbums?.setKey("pref_key_device_albums")
                // Same navigation pattern, targeting DisplayDeviceAlbumsFragment.
                deviceAlbums?.setOnClickListener {
                    try {
                        (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                            DisplayDeviceAlbumsFragment::class.java.name,
                            null
                        )
                    } catch (e: NullPointerException) {
                        Logger.getLogger(AutoTransferFragment.TAG).error(
                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                e,
                                "Cannot open fragment DisplayDeviceAlbumsFragment: "
                            )
                        )
                    }
                }
                deviceAlbums?.setTitle(R.string.devicealbums)
                uiScope.launch {
                    deviceAlbums?.let { screen.addPreference(it) }
                }

                folders = CustomPreference(activity)
                folders?.setHasChildren(true)
                // The key differs from the title wording. The click opens
                // DisplayExcludeFoldersFragment.
                folders?.setKey("pref_key_showhide_paths")
                folders?.setOnClickListener {
                    try {
                        (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(DisplayExcludeFoldersFragment::class.java.name, null)
                    } catch (e: NullPointerException) {
                        Logger.getLogger(AutoTransferFragment.TAG).error(
                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                e,
                                "Cannot open fragment DisplayExcludeFoldersFragment: "
                            )
                        )
                    }
                }
                folders?.setTitle(R.string.folders)
                uiScope.launch {
                    folders?.let { screen.addPreference(it) }
                }

                val rawSupportCategory = CustomPreferenceCategory(activity)
                rawSupportCategory.setTitle(R.string.raw_support)
                uiScope.launch {
                    screen.addPreference(rawSupportCategory)
                }

                rawExtensions = CustomSwitchPreference(activity)
                rawExtensions?.setKey("pref_key_raw_support")
                rawExtensions?.setTitle(R.string.scan_for_raw_photo_extensions)
                // Seeds the switch from PhotoSyncPrefs with default false. This key and
                // pref_key_raw_jpg_assets are the ones onSharedPreferenceChanged turns into a
                // media store update request.
                rawExtensions?.setChecked(PhotoSyncPrefs.getBoolPreference("pref_key_raw_support", false))
                uiScope.launch {
                    rawExtensions?.let { screen.addPreference(it) }
                }

                combineRawJpg = CustomSwitchPreference(activity)
                combineRawJpg?.setKey("pref_key_raw_jpg_assets")
                combineRawJpg?.setTitle(R.string.raw_jpg_assets)
                combineRawJpg?.setChecked(PhotoSyncPrefs.getBoolPreference("pref_key_raw_jpg_assets", false))
                uiScope.launch {
                    combineRawJpg?.let { screen.addPreference(it) }
                }

                val notificationsCategory = CustomPreferenceCategory(activity)
                notificationsCategory.setTitle(R.string.notifications)
                uiScope.launch {
                    screen.addPreference(notificationsCategory)
                }

                notificationChannelDefault = CustomSwitchPreference(activity)
                notificationChannelDefault?.setKey("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_DEFAULT")
                notificationChannelDefault?.setTitle(R.string.notification_channel_default)
                // The defaults here must match those in populateSettings, or the switch would flip
                // after the first refresh when the key is unset.
                notificationChannelDefault?.setChecked(PhotoSyncPrefs.getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_DEFAULT", true))
                uiScope.launch {
                    notificationChannelDefault?.let { screen.addPreference(it) }
                }

                notificationChannelReceived = CustomSwitchPreference(activity)
                notificationChannelReceived?.setKey("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_RECEIVED")
                notificationChannelReceived?.setTitle(R.string.notification_channel_received)
                notificationChannelReceived?.setChecked(PhotoSyncPrefs.getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_RECEIVED", true))
                uiScope.launch {
                    notificationChannelReceived?.let { screen.addPreference(it) }
                }

                notificationChannelSent = CustomSwitchPreference(activity)
                notificationChannelSent?.setKey("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_SENT")
                notificationChannelSent?.setTitle(R.string.notification_channel_sent)
                notificationChannelSent?.setChecked(PhotoSyncPrefs.getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_SENT", true))
                uiScope.launch {
                    notificationChannelSent?.let { screen.addPreference(it) }
                }

                notificationChannelAutotransfer = CustomSwitchPreference(activity)
                notificationChannelAutotransfer?.setKey("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_AUTOTRANSFER")
                notificationChannelAutotransfer?.setTitle(R.string.notification_channel_autotransfer)
                notificationChannelAutotransfer?.setChecked(PhotoSyncPrefs.getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_AUTOTRANSFER", false))
                uiScope.launch {
                    notificationChannelAutotransfer?.let { screen.addPreference(it) }
                }
            }
        } }
    }

    /**
     * Refreshes the switches and starts listening once the view exists. onResume registers the
     * same listener again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateSettings()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(
            this
        )
    }

    /**
     * Shared by onResume and backStackChanged. It sets the title from the display string with the
     * flags true and false, rebuilds the entries, then refreshes the switches. The refresh may run
     * before the rebuild creates new switches, but each new switch reads its stored value when
     * created.
     */
    private fun callOnResume() {
        setActionBar(
            resourceTranslation(R.string.display),
            true,
            false
        )
        root?.let { addEntries(it) }
        populateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Only rebuilds when this fragment is again the top entry, for example after returning
        // from one of the four sub-screens.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(
            this
        )
    }

    /**
     * Unregisters before saving, so the listener stops receiving change callbacks while the
     * fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * Called for every changed key while registered. A null or unrelated key matches none of the
     * branches and only triggers the final refresh.
     */
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        // The device name is not set on this screen, but a change to it is still handled here
        // while this fragment is listening.
        if (key == "pref_key_device_name") {
            // Unannounces before announcing, so the published announcement carries the new name.
            // This runs off the UI thread on defaultScope.
            defaultScope.launch {
                // Re-announce so the new device name is published
                PhotoSyncApp.unannouncePhotoSync()
                PhotoSyncApp.announcePhotoSync()

                // Start web server if web sharing is enabled
                if (PhotoSyncPrefs.isWebSharingEnabled()) {
                    // With web sharing on, the server is started. With it off, the server is
                    // stopped only when keepWebserverActive is false; otherwise it is left as it
                    // is.
                    PhotoSyncApp.startWebServer()
                } else if (!PhotoSyncPrefs.keepWebserverActive()) {
                    PhotoSyncApp.stopWebServer()
                }
            }
        }

        if (key == "pref_key_raw_jpg_assets") {
            // Both raw keys call needsMediaStoreUpdate, since each switch changes how raw photos
            // are handled.
            PhotoSyncPrefs.needsMediaStoreUpdate()
        }

        if (key == "pref_key_raw_support") {
            PhotoSyncPrefs.needsMediaStoreUpdate()
        }

        // Runs for every key, so switches also follow changes written from elsewhere.
        populateSettings()
    }

    /**
     * Queued on uiScope and skipped when the fragment has no activity. Only the six switches are
     * refreshed, because the four navigation entries hold no value. A field that is still null is
     * skipped through the safe call.
     */
    override fun populateSettings() {
        uiScope.launch {
            if (activity != null) {
                rawExtensions?.setChecked(PhotoSyncPrefs.getBoolPreference("pref_key_raw_support", false))
                combineRawJpg?.setChecked(PhotoSyncPrefs.getBoolPreference("pref_key_raw_jpg_assets", false))

                notificationChannelDefault?.setChecked(PhotoSyncPrefs.getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_DEFAULT", true))
                notificationChannelReceived?.setChecked(PhotoSyncPrefs.getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_RECEIVED", true))
                notificationChannelSent?.setChecked(PhotoSyncPrefs.getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_SENT", true))
                notificationChannelAutotransfer?.setChecked(PhotoSyncPrefs.getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_AUTOTRANSFER", false))
            }
        }
    }
}
