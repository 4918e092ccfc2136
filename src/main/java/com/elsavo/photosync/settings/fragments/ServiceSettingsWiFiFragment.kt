/*
 * Builds and maintains the Wi-Fi settings screen for one service's configuration, with categories
 * for photos, videos, general options and, for web services, thumbnails. addEntries clears the
 * screen and recreates every entry from the current service configuration, and populateSettings
 * then refreshes the checked states and summaries of whatever entries exist. Each entry's key is
 * customizeKey applied to a constant. onSharedPreferenceChanged maps each such key back to a field
 * or stored preference of the configuration and saves it. The change listener is registered in
 * onViewCreated and onResume and removed in onPause, so edits made while the screen is paused are
 * not copied into the configuration.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.translationForResourceName
import com.elsavo.extensions.wifiTransferPhotos
import com.elsavo.extensions.wifiTransferSizeAsString
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference

import kotlinx.coroutines.launch

/**
 * Opening a sub-option pushes a child fragment, and returning from it re-runs the rebuild through
 * backStackChanged so that summaries show the new choice.
 */
class ServiceSettingsWiFiFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each constant is passed through customizeKey before it becomes a widget key. The
     * configuration value behind most of them is stored under a different lowercase key, so both
     * names must change together.
     */
    companion object {
        // Preference keys
        const val PREF_KEY_SERVICE_WIFI_PHOTOS_TRANSFER_PHOTOS     = "PREF_KEY_SERVICE_WIFI_PHOTOS_TRANSFER_PHOTOS"
        const val PREF_KEY_SERVICE_WIFI_TRANSFER_SCREENSHOTS       = "PREF_KEY_SERVICE_WIFI_TRANSFER_SCREENSHOTS"
        const val PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS            = "PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS"
        const val PREF_KEY_SERVICE_WIFI_WHATSAPP                   = "PREF_KEY_SERVICE_WIFI_WHATSAPP"
        const val PREF_KEY_SERVICE_WIFI_LOCATION_DATA              = "PREF_KEY_SERVICE_WIFI_LOCATION_DATA"
        const val PREF_KEY_SERVICE_WIFI_MEDIA_SKIPPED_WARNING      = "PREF_KEY_SERVICE_WIFI_MEDIA_SKIPPED_WARNING"
        const val PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS            = "PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS"
        const val PREF_KEY_SERVICE_WIFI_LOAD_DURING_SCROLLING      = "PREF_KEY_SERVICE_WIFI_LOAD_DURING_SCROLLING"
        const val PREF_KEY_SERVICE_WIFI_PLAYBACK_VIDEOS_AS_STREAM  = "PREF_KEY_SERVICE_WIFI_PLAYBACK_VIDEOS_AS_STREAM"
    }

    /**
     * Defaults to the translated Wi-Fi label and is replaced in onCreate by a "title" argument
     * when one is given. callOnResume shows it in the action bar.
     */
    var actionbarTitle: String = R.string.wifi.resourceTranslation()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before createPreferenceHierarchy, because addEntries returns without
        // adding entries while serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        // getString returns the current default when the bundle has no "title", so a missing
        // argument keeps the Wi-Fi label.
        arguments?.let { actionbarTitle = it.getString("title", actionbarTitle) }
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates a fresh root screen only while attached to an activity. Otherwise root is returned
     * unchanged and may be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val ctx = activity
        if (ctx != null) {
            root = preferenceManager.createPreferenceScreen(ctx)
            root?.let { addEntries(it) }
        }
        return root
    }

    /**
     * Every call starts from an empty screen, so it is safe to repeat from onResume, from
     * backStackChanged and after the photo switch changes. It does nothing if there is no activity
     * or no service configuration.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val ctx = activity ?: return
        val sc  = serviceConfiguration ?: return

        // Without this, each rebuild would add a second copy of every entry, all sharing the same
        // keys.
        screen.removeAll()

        // ── Photos ────────────────────────────────────────────────────────────
        val photosCategory = CustomPreferenceCategory(ctx)
        photosCategory.setTitle(R.string.photos)
        screen.addPreference(photosCategory)

        val transferSwitch = CustomSwitchPreference(ctx)
        transferSwitch.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_PHOTOS_TRANSFER_PHOTOS))
        // Every switch here is given a default of true, which matches the true fallback used when
        // its value is read from the configuration and from shared preferences.
        transferSwitch.setDefault(true)
        transferSwitch.setTitle(R.string.transfer_photos)
        // The widget uses the customized uppercase key, but its value comes from the
        // configuration's lowercase key. onSharedPreferenceChanged writes the value back to that
        // same lowercase key.
        transferSwitch.setChecked(PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_service_wifi_transfer_photos", true))
        screen.addPreference(transferSwitch)

        // The photo quality, screenshots, RAW/JPG and HEIF entries exist only while photo transfer
        // is on. A change to the transfer switch rebuilds the screen, so they appear or vanish.
        if (sc.wifiTransferPhotos()) {
            val photoQualityPref = CustomPreference(ctx)
            photoQualityPref.setKey(customizeKey("pref_key_service_wifi_photos_photo_quality"))
            photoQualityPref.setHasChildren(true)
            photoQualityPref.setTitle(R.string.photo_quality)
            photoQualityPref.setSummary(sc.wifiTransferSizeAsString())
            // The Pro badge is only a visual marker on the entry and does not stop the click from
            // opening the quality screen.
            if (PhotoSyncPrefs.forceProRestrictions(service)) photoQualityPref.setShowProBadgeInline(true)
            // The cast assumes the host activity is a SettingsActivity. Any other host would throw
            // when the entry is clicked.
            photoQualityPref.setOnClickListener {
                (ctx as SettingsActivity).pushPreferenceFragmentWithClassname(
                    ServiceSettingsWiFiPhotoQualityFragment::class.java.name, null
                )
            }
            screen.addPreference(photoQualityPref)

            val screenshotsSwitch = CustomSwitchPreference(ctx)
            screenshotsSwitch.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_TRANSFER_SCREENSHOTS))
            screenshotsSwitch.setDefault(true)
            screenshotsSwitch.setTitle(R.string.screenshots)
            screenshotsSwitch.setChecked(
                PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_service_wifi_screenshots", true)
            )
            screen.addPreference(screenshotsSwitch)

            val rawJpgPref = CustomPreference(ctx)
            rawJpgPref.setKey(customizeKey("pref_key_service_wifi_rawjpg"))
            rawJpgPref.setHasChildren(true)
            rawJpgPref.setTitle(R.string.rawjpg)
            // The stored choice, for example the default "rawjpg_both", is a resource name.
            // translationForResourceName turns it into the summary text shown.
            rawJpgPref.setSummary(
                PhotoSyncPrefs.getStringPreference(sc, "pref_key_service_wifi_rawjpg", "rawjpg_both")
                    .translationForResourceName(ctx)
            )
            rawJpgPref.setOnClickListener {
                (ctx as SettingsActivity).pushPreferenceFragmentWithClassname(
                    ServiceSettingsWiFiRawJpgFragment::class.java.name, null
                )
            }
            screen.addPreference(rawJpgPref)

            // The HEIF/JPEG entry is offered only from API 27 (O_MR1) upward. On older devices it
            // is never added, and populateSettings finds no entry to update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                val heifJpegPref = CustomPreference(ctx)
                heifJpegPref.setKey(customizeKey("pref_key_service_wifi_heifjpeg"))
                heifJpegPref.setHasChildren(true)
                heifJpegPref.setTitle(R.string.heifjpeg)
                heifJpegPref.setSummary(
                    PhotoSyncPrefs.getStringPreference(sc, "pref_key_service_wifi_heifjpeg", "off")
                        .translationForResourceName(ctx)
                )
                heifJpegPref.setOnClickListener {
                    (ctx as SettingsActivity).pushPreferenceFragmentWithClassname(
                        ServiceSettingsWiFiHeifJpegFragment::class.java.name, null
                    )
                }
                screen.addPreference(heifJpegPref)
            }
        }

        // ── Videos ────────────────────────────────────────────────────────────
        val videosCategory = CustomPreferenceCategory(ctx)
        videosCategory.setTitle(R.string.videos)
        screen.addPreference(videosCategory)

        val transferVideosSwitch = CustomSwitchPreference(ctx)
        transferVideosSwitch.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS))
        transferVideosSwitch.setDefault(true)
        transferVideosSwitch.setTitle(R.string.transfer_videos)
        // Unlike the photo switches, this switch reads a dedicated field of the configuration
        // rather than a named stored preference.
        transferVideosSwitch.setChecked(sc.transferVideo)
        screen.addPreference(transferVideosSwitch)

        // ── General ───────────────────────────────────────────────────────────
        val generalCategory = CustomPreferenceCategory(ctx)
        generalCategory.setTitle(R.string.general)
        screen.addPreference(generalCategory)

        val whatsappSwitch = CustomSwitchPreference(ctx)
        whatsappSwitch.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_WHATSAPP))
        whatsappSwitch.setDefault(true)
        whatsappSwitch.setTitle(R.string.whatsapp)
        whatsappSwitch.setChecked(PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_service_wifi_whatsapp", true))
        screen.addPreference(whatsappSwitch)

        val locationSwitch = CustomSwitchPreference(ctx)
        locationSwitch.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_LOCATION_DATA))
        locationSwitch.setDefault(true)
        locationSwitch.setTitle(R.string.location_data_gps)
        locationSwitch.setChecked(PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_service_wifi_location_data", true))
        screen.addPreference(locationSwitch)

        val mediaSkippedSwitch = CustomSwitchPreference(ctx)
        mediaSkippedSwitch.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_MEDIA_SKIPPED_WARNING))
        mediaSkippedSwitch.setDefault(true)
        mediaSkippedSwitch.setTitle(R.string.media_skipped_warning)
        mediaSkippedSwitch.setChecked(
            PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_service_wifi_media_skipped_warning", true)
        )
        screen.addPreference(mediaSkippedSwitch)

        // ── Thumbnails ────────────────────────────────────────────────────────
        if (service.isWebService) {
            val thumbnailsCategory = CustomPreferenceCategory(ctx)
            thumbnailsCategory.setTitle(R.string.thumbnails)
            screen.addPreference(thumbnailsCategory)

            if (service.isFileService()) {
                val loadThumbnailsPref = CustomPreference(ctx)
                loadThumbnailsPref.setHasChildren(true)
                loadThumbnailsPref.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS))
                loadThumbnailsPref.setTitle(R.string.load_thumbnails)
                loadThumbnailsPref.setSummary(
                    if (sc.loadThumbnails) R.string.on.resourceTranslation() else R.string.off.resourceTranslation()
                )
                loadThumbnailsPref.setOnClickListener {
                    (ctx as SettingsActivity).pushPreferenceFragmentWithClassname(
                        ServiceSettingsWiFiLoadThumbnailsFragment::class.java.name, null
                    )
                }
                screen.addPreference(loadThumbnailsPref)
            } else {
                val loadThumbnailsSwitch = CustomSwitchPreference(ctx)
                loadThumbnailsSwitch.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS))
                loadThumbnailsSwitch.setDefault(true)
                loadThumbnailsSwitch.setTitle(R.string.load_thumbnails)
                loadThumbnailsSwitch.setChecked(sc.loadThumbnails)
                screen.addPreference(loadThumbnailsSwitch)
            }

            val loadDuringScrollingSwitch = CustomSwitchPreference(ctx)
            loadDuringScrollingSwitch.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_DURING_SCROLLING))
            loadDuringScrollingSwitch.setDefault(true)
            loadDuringScrollingSwitch.setTitle(R.string.load_during_scrolling)
            loadDuringScrollingSwitch.setChecked(
                PhotoSyncPrefs.getBooleanPreference(sc, PREF_KEY_SERVICE_WIFI_LOAD_DURING_SCROLLING, true)
            )
            screen.addPreference(loadDuringScrollingSwitch)

            val playbackAsStreamSwitch = CustomSwitchPreference(ctx)
            playbackAsStreamSwitch.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_PLAYBACK_VIDEOS_AS_STREAM))
            playbackAsStreamSwitch.setDefault(true)
            playbackAsStreamSwitch.setTitle(R.string.playback_videos_as_stream)
            playbackAsStreamSwitch.setChecked(
                PhotoSyncPrefs.getBooleanPreference(sc, PREF_KEY_SERVICE_WIFI_PLAYBACK_VIDEOS_AS_STREAM, true)
            )
            screen.addPreference(playbackAsStreamSwitch)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration also happens in onResume. The listener therefore remains active until
        // onPause removes it.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    /**
     * This is shared by onResume and backStackChanged. It restores the title, rebuilds the entries
     * and then refreshes their values, in that order, so that populateSettings finds the newly
     * created entries.
     */
    private fun callOnResume() {
        setActionBar(actionbarTitle, true, false)
        root?.let { addEntries(it) }
        populateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // The refresh runs only when this fragment is back on top, for example after a child
        // screen such as photo quality has been popped.
        if (onTopOfStack) callOnResume()
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering before saving means that a write from PhotoSyncPrefs.save() does not
        // trigger onSharedPreferenceChanged for this fragment.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * The widget's new value is read from PhotoSyncPrefs under the changed key with a true
     * fallback. It is then stored in the matching configuration field or lowercase key, and the
     * configuration is saved. Keys not listed here still reach sc.save().
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            val sc = serviceConfiguration ?: return
            if (key == null) return
            findPreference<Preference>(key)

            when (key) {
                // Each branch compares against the customized key, because that is the key the
                // widgets write under.
                customizeKey(PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS) ->
                    sc.transferVideo = PhotoSyncPrefs.getBoolPreference(key, true)

                customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS) -> {
                    // When thumbnail loading is turned off, the scrolling switch is disabled at
                    // once instead of waiting for the next populateSettings.
                    sc.loadThumbnails = PhotoSyncPrefs.getBoolPreference(key, true)
                    findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_DURING_SCROLLING))
                        ?.setEnabled(sc.loadThumbnails)
                }

                customizeKey(PREF_KEY_SERVICE_WIFI_TRANSFER_SCREENSHOTS) ->
                    PhotoSyncPrefs.setPreference(sc, "pref_key_service_wifi_screenshots",
                        PhotoSyncPrefs.getBoolPreference(key, true))

                // The value is written to the configuration before the rebuild is launched, so
                // that addEntries decides which photo-only entries to show from the new value.
                customizeKey(PREF_KEY_SERVICE_WIFI_PHOTOS_TRANSFER_PHOTOS) -> {
                    PhotoSyncPrefs.setPreference(sc, "pref_key_service_wifi_transfer_photos",
                        PhotoSyncPrefs.getBoolPreference(key, true))
                    // Rebuild the list so the photo-only entries appear or disappear
                    uiScope.launch {
                        root?.let { addEntries(it); populateSettings() }
                    }
                }

                customizeKey(PREF_KEY_SERVICE_WIFI_WHATSAPP) ->
                    PhotoSyncPrefs.setPreference(sc, "pref_key_service_wifi_whatsapp",
                        PhotoSyncPrefs.getBoolPreference(key, true))

                customizeKey(PREF_KEY_SERVICE_WIFI_LOCATION_DATA) ->
                    PhotoSyncPrefs.setPreference(sc, "pref_key_service_wifi_location_data",
                        PhotoSyncPrefs.getBoolPreference(key, true))

                customizeKey(PREF_KEY_SERVICE_WIFI_MEDIA_SKIPPED_WARNING) ->
                    PhotoSyncPrefs.setPreference(sc, "pref_key_service_wifi_media_skipped_warning",
                        PhotoSyncPrefs.getBoolPreference(key, true))

                customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_DURING_SCROLLING) ->
                    PhotoSyncPrefs.setPreference(sc, PREF_KEY_SERVICE_WIFI_LOAD_DURING_SCROLLING,
                        PhotoSyncPrefs.getBoolPreference(key, true))

                customizeKey(PREF_KEY_SERVICE_WIFI_PLAYBACK_VIDEOS_AS_STREAM) ->
                    PhotoSyncPrefs.setPreference(sc, PREF_KEY_SERVICE_WIFI_PLAYBACK_VIDEOS_AS_STREAM,
                        PhotoSyncPrefs.getBoolPreference(key, true))
            }

            // If a NumberFormatException is thrown anywhere above, this save is skipped and the
            // change is ignored without any message.
            sc.save()
        } catch (e: NumberFormatException) { }
    }

    /**
     * This only updates entries that already exist. Every lookup uses ?., so entries that
     * addEntries skipped, such as the photo-only entries or the HEIF entry, are left alone. It
     * returns early without an activity or a configuration.
     */
    override fun populateSettings() {
        val ctx = activity ?: return
        val sc  = serviceConfiguration ?: return

        // This copies the configuration's RAW/JPG choice into the preference store under the
        // widget's customized key, with "rawjpg_both" as the fallback.
        PhotoSyncPrefs.setStringPreference(
            customizeKey("pref_key_service_wifi_rawjpg"),
            PhotoSyncPrefs.getStringPreference(sc, "pref_key_service_wifi_rawjpg", "rawjpg_both")
        )

        findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_WIFI_PHOTOS_TRANSFER_PHOTOS))
            ?.setChecked(PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_service_wifi_transfer_photos", true))

        findPreference<Preference>(customizeKey("pref_key_service_wifi_photos_photo_quality"))
            ?.setSummary(sc.wifiTransferSizeAsString())

        findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_WIFI_TRANSFER_SCREENSHOTS))
            ?.setChecked(PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_service_wifi_screenshots", true))

        findPreference<Preference>(customizeKey("pref_key_service_wifi_rawjpg"))
            ?.setSummary(
                PhotoSyncPrefs.getStringPreference(sc, "pref_key_service_wifi_rawjpg", "rawjpg_both")
                    .translationForResourceName(ctx)
            )

        val heifJpegPref = findPreference<Preference>(customizeKey("pref_key_service_wifi_heifjpeg"))
        // This maps the stored value to a fixed summary. For example, "off" gives the Off text,
        // "on" gives the On text, and any other value gives the HEIC+JPEG text. addEntries instead
        // translates the raw value by resource name.
        when (PhotoSyncPrefs.getStringPreference(sc, "pref_key_service_wifi_heifjpeg", "off")) {
            "off" -> heifJpegPref?.setSummary(R.string.off.resourceTranslation())
            "on"  -> heifJpegPref?.setSummary(R.string.on.resourceTranslation())
            else  -> heifJpegPref?.setSummary(R.string.heicplusjpeg.resourceTranslation())
        }

        // The configuration value is mirrored into the preference store before the switch is
        // updated, so the store and the switch both hold the value from the configuration.
        PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS), sc.transferVideo)
        findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS))
            ?.setChecked(sc.transferVideo)

        findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_WIFI_WHATSAPP))
            ?.setChecked(PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_service_wifi_whatsapp", true))

        findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_WIFI_LOCATION_DATA))
            ?.setChecked(PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_service_wifi_location_data", true))

        findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_WIFI_MEDIA_SKIPPED_WARNING))
            ?.setChecked(PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_service_wifi_media_skipped_warning", true))

        // This branch follows addEntries. File services show the On/Off summary on a clickable
        // entry, and other services get the stored flag plus the switch state. For non-web
        // services the entry was never added, so only the store is written.
        if (service.isFileService()) {
            findPreference<CustomPreference>(customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS))
                ?.setSummary(
                    if (sc.loadThumbnails) R.string.on.resourceTranslation() else R.string.off.resourceTranslation()
                )
        } else {
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS), sc.loadThumbnails)
            findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS))
                ?.setChecked(sc.loadThumbnails)
        }

        val loadDuringScrollingPref = findPreference<CustomSwitchPreference>(
            customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_DURING_SCROLLING)
        )
        loadDuringScrollingPref?.setChecked(
            PhotoSyncPrefs.getBooleanPreference(sc, PREF_KEY_SERVICE_WIFI_LOAD_DURING_SCROLLING, true)
        )
        // Loading during scrolling can be changed only while thumbnail loading is on. This is
        // re-evaluated when populateSettings runs and when the thumbnail switch changes.
        loadDuringScrollingPref?.setEnabled(sc.loadThumbnails)

        // This reads the same uncustomized key that the listener writes to, so a change survives a
        // rebuild.
        findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_WIFI_PLAYBACK_VIDEOS_AS_STREAM))
            ?.setChecked(PhotoSyncPrefs.getBooleanPreference(sc, PREF_KEY_SERVICE_WIFI_PLAYBACK_VIDEOS_AS_STREAM, true))
    }
}
