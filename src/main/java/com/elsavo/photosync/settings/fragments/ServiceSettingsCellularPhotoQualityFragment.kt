/*
 * Builds a settings screen where the user picks the photo transfer size used over cellular for one
 * service configuration, and shows an auto-rotate switch only when a reduced size is picked.
 * onCreate loads the configuration and then builds the screen through addEntries. Each quality
 * row's click stores a size on the configuration, saves it, and launches addEntries again so the
 * selection marks and the rotation section match the new value. A transfer size of -1 stands for
 * full quality. While the shared-preference listener is registered (from onViewCreated and
 * onResume until onPause), changes to the switch are copied into the configuration by
 * onSharedPreferenceChanged.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.transferSizeCellular
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

/**
 * Class to adjust the photo quality used for cellular transfers
 */


class ServiceSettingsCellularPhotoQualityFragment :
    ServiceSettingsFragment(),
    OnSharedPreferenceChangeListener {

    // region - Companion

    companion object {
        /**
         * Base keys. Every use passes them through customizeKey, so any lookup by key
         * (findPreference, the when branch in onSharedPreferenceChanged) must apply the same call
         * to match.
         */
        private const val PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_FULL = "PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_FULL"
        private const val PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_LARGE = "PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_LARGE"
        private const val PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_MEDIUM = "PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_MEDIUM"
        private const val PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_SMALL = "PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_SMALL"
        private const val PREF_KEY_SERVICE_CELLULAR_AUTO_ROTATE_IMAGES = "PREF_KEY_SERVICE_CELLULAR_AUTO_ROTATE_IMAGES"
    }

    // endregion

    // region - Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be set before the hierarchy is built, because addEntries and populateSettings
        // return early, leaving the screen empty, when serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Stores the new screen in root and then fills it. With no activity attached, nothing is
     * created and whatever root already held is returned, which may be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let { addEntries(it) }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        val context = activity ?: return
        val sc = serviceConfiguration ?: return
        // Clearing first lets addEntries run again after each click without duplicating rows or
        // categories.
        screen.removeAll()

        // ===================
        // Quality

        val qualityCategory = CustomPreferenceCategory(context)
        qualityCategory.setTitle(R.string.quality)
        screen.addPreference(qualityCategory)


        // Full Quality

        val preferenceFullQuality = CustomSelectablePreference(context)
        preferenceFullQuality.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_FULL)
        // The badge is only a visual mark. The restriction itself is enforced in the click handler
        // below.
        if (PhotoSyncPrefs.forceProRestrictions(service)) {
            preferenceFullQuality.setShowProBadge(true)
        }
        preferenceFullQuality.setTitle(R.string.quality_full)
        preferenceFullQuality.setSummary(R.string.quality_full_desc)

        // -1 is the full-quality value, the same one the click handler stores and the rotation
        // check below tests against.
        if (sc.transferSizeCellular() == -1) {
            preferenceFullQuality.showSelection()
        }

        // The restriction check comes first, so a restricted click changes no stored value. An
        // allowed click clears every mark, marks this row, saves the size and rebuilds the screen.
        preferenceFullQuality.setOnClickListener {
            if (PhotoSyncPrefs.forceProRestrictions(service)) {
                // Restricted: show the feature level screen instead
                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                    context,
                    FeatureLevelActivity::class.java,
                    null
                )
                return@setOnClickListener
            }

            // Clears the marks on every row so only the chosen one appears selected until the
            // rebuild draws them again from the saved value.
            removePreferenceSelection(screen)
            preferenceFullQuality.showSelection()
            sc.transferSizeCellular = -1
            sc.save()

            // The rebuild is what adds or removes the rotation section. For example, switching
            // from full to any reduced size makes transferSizeEnabled true, so the switch appears.
            uiScope.launch {
                addEntries(screen)
            }
        }
        screen.addPreference(preferenceFullQuality)


        // Large Quality

        val preferenceLargeQuality = CustomSelectablePreference(context)
        preferenceLargeQuality.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_LARGE)
        if (PhotoSyncPrefs.forceProRestrictions(service)) {
            preferenceLargeQuality.setShowProBadge(true)
        }
        preferenceLargeQuality.setTitle(R.string.quality_large)
        // The same size fills both format arguments. For example, a large size of 2048 would put
        // 2048 into both placeholders of quality_size_desc.
        val largeQualityDescription = String.format(R.string.quality_size_desc.resourceTranslation(), (sc.service.target as PhotoSyncService).cellularTransferSizeLarge, (sc.service.target as PhotoSyncService).cellularTransferSizeLarge)
        preferenceLargeQuality.setSummary(largeQualityDescription)

        // The mark comes from comparing the stored size with the service's value. If two of the
        // service's sizes are equal, both matching rows are marked.
        if (sc.transferSizeCellular() == (sc.service.target as PhotoSyncService).cellularTransferSizeLarge) {
            preferenceLargeQuality.showSelection()
        }

        preferenceLargeQuality.setOnClickListener {
            if (PhotoSyncPrefs.forceProRestrictions(service)) {
                // Restricted: show the feature level screen instead
                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                    context,
                    FeatureLevelActivity::class.java,
                    null
                )
                return@setOnClickListener
            }

            removePreferenceSelection(screen)
            preferenceLargeQuality.showSelection()
            sc.transferSizeCellular = (sc.service.target as PhotoSyncService).cellularTransferSizeLarge
            sc.save()

            uiScope.launch {
                addEntries(screen)
            }
        }
        screen.addPreference(preferenceLargeQuality)


        // Medium Quality

        val preferenceMediumQuality = CustomSelectablePreference(context)
        preferenceMediumQuality.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_MEDIUM)
        if (PhotoSyncPrefs.forceProRestrictions(service)) {
            preferenceMediumQuality.setShowProBadge(true)
        }
        preferenceMediumQuality.setTitle(R.string.quality_medium)
        val mediumQualityDescription = String.format(R.string.quality_size_desc.resourceTranslation(), (sc.service.target as PhotoSyncService).cellularTransferSizeMedium, (sc.service.target as PhotoSyncService).cellularTransferSizeMedium)
        preferenceMediumQuality.setSummary(mediumQualityDescription)

        if (sc.transferSizeCellular() == (sc.service.target as PhotoSyncService).cellularTransferSizeMedium) {
            preferenceMediumQuality.showSelection()
        }

        preferenceMediumQuality.setOnClickListener {
            if (PhotoSyncPrefs.forceProRestrictions(service)) {
                // Restricted: show the feature level screen instead
                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                    context,
                    FeatureLevelActivity::class.java,
                    null
                )
                return@setOnClickListener
            }

            removePreferenceSelection(screen)
            preferenceMediumQuality.showSelection()
            sc.transferSizeCellular = (sc.service.target as PhotoSyncService).cellularTransferSizeMedium
            sc.save()

            uiScope.launch {
                addEntries(screen)
            }
        }
        screen.addPreference(preferenceMediumQuality)


        // Small Quality

        val preferenceSmallQuality = CustomSelectablePreference(context)
        // Unlike the other rows, this one has no pro badge and no restriction check, so it can be
        // chosen even when forceProRestrictions is true.
        preferenceSmallQuality.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY_SMALL)
        preferenceSmallQuality.setTitle(R.string.quality_small)
        val smallQualityDescription = String.format(R.string.quality_size_desc.resourceTranslation(), (sc.service.target as PhotoSyncService).cellularTransferSizeSmall, (sc.service.target as PhotoSyncService).cellularTransferSizeSmall)
        preferenceSmallQuality.setSummary(smallQualityDescription)

        if (sc.transferSizeCellular() == (sc.service.target as PhotoSyncService).cellularTransferSizeSmall) {
            preferenceSmallQuality.showSelection()
        }

        preferenceSmallQuality.setOnClickListener {
            removePreferenceSelection(screen)
            preferenceSmallQuality.showSelection()
            sc.transferSizeCellular = (sc.service.target as PhotoSyncService).cellularTransferSizeSmall
            sc.save()

            uiScope.launch {
                addEntries(screen)
            }
        }
        screen.addPreference(preferenceSmallQuality)


        // ===================
        // Rotation

        // Rotation options are only shown when a reduced size is selected
        val transferSizeEnabled = sc.transferSizeCellular() != -1
        // With full quality (-1) no rotation category or switch is added. findPreference in
        // populateSettings then returns null, and its setChecked call is skipped.
        if (transferSizeEnabled) {
            val rotationCategory = CustomPreferenceCategory(context)
            rotationCategory.setTitle(R.string.rotation)
            screen.addPreference(rotationCategory)

            val preferenceCellularAutoRotateImages = CustomSwitchPreference(context)
            preferenceCellularAutoRotateImages.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_AUTO_ROTATE_IMAGES)
            preferenceCellularAutoRotateImages.setDefault(false)
            preferenceCellularAutoRotateImages.setTitle(R.string.auto_rotate_images)
            // The checked state is read from the configuration under the fixed key
            // pref_key_auto_rotate_cellular, not from the switch's own customized key.
            preferenceCellularAutoRotateImages.setChecked(PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_auto_rotate_cellular", false))
            screen.addPreference(preferenceCellularAutoRotateImages)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // From here on, changes to the switch reach onSharedPreferenceChanged. populateSettings
        // then aligns the switch with the stored configuration value.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    override fun onResume() {
        super.onResume()

        // The action bar is set on every resume, so it is correct again when returning from
        // another screen.
        this.setActionBar(R.string.photo_quality.resourceTranslation(), true, false)

        // Registered again because onPause unregisters the listener.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Saves PhotoSyncPrefs whenever the screen leaves the foreground.
        PhotoSyncPrefs.save()
    }

    // endregion

    // region - Preferences

    override fun onSharedPreferenceChanged(customPreferences: SharedPreferences?, key: String?) {
        try {
            val sc = this.serviceConfiguration

            // Both values are needed for the mapping below, so a null for either skips the save.
            if (sc == null || key == null) {
                return
            }

            findPreference<CustomSwitchPreference>(key)

            when (key) {
                // Matches the customized key given to the switch in addEntries. Other keys fall
                // through, and the configuration is still saved.
                customizeKey(PREF_KEY_SERVICE_CELLULAR_AUTO_ROTATE_IMAGES) -> {
                    // Reads the new switch value through PhotoSyncPrefs by the changed key,
                    // defaulting to false, and copies it to the configuration's
                    // pref_key_auto_rotate_cellular entry.
                    PhotoSyncPrefs.setPreference(sc, "pref_key_auto_rotate_cellular", PhotoSyncPrefs.getBoolPreference(key, false))
                }
            }
            // Runs for every non-null key, whichever branch matched.
            sc.save()
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * Re-syncs the switch from the configuration after the view exists. If the rotation section is
     * hidden, the switch lookup gives null and nothing changes.
     */
    override fun populateSettings() {
        activity ?: return
        val sc = serviceConfiguration ?: return

        val preferenceCellularAutoRotateImages = findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_CELLULAR_AUTO_ROTATE_IMAGES))
        preferenceCellularAutoRotateImages?.setChecked(PhotoSyncPrefs.getBooleanPreference(sc, "pref_key_auto_rotate_cellular", false))
    }

    // endregion
}
