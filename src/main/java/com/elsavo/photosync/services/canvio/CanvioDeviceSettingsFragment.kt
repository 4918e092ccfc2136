/*
 * Builds a settings screen for one configured service and keeps it in step with that service's
 * configuration object. onCreate takes the shared configuration first, then builds a root screen,
 * and addEntries fills it with folder, transfer and view categories. Each entry comes from an
 * inherited helper, under a key passed through customizeKey. populateSettings copies the
 * configuration's values into each entry's summary, enabled state or switch. The change listener
 * writes three edited values back and saves, and it is active only between onViewCreated/onResume
 * and onPause.
 */
package com.elsavo.photosync.services.canvio

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference

/**
 * Also acts as its own SharedPreferences listener, so the same instance must be registered and
 * unregistered.
 */
class CanvioDeviceSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Must come before building the screen, because addEntries and both category builders
        // return at once while serviceConfiguration is null, which leaves an empty screen.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration

        // Null when no activity is attached yet, since createPreferenceHierarchy then creates
        // nothing.
        preferenceScreen = createPreferenceHierarchy()
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        /**
         * Exposed as a plain static field to Java callers; unlike the private keys below, it is
         * not passed through customizeKey in this class.
         */
        @JvmField
        var PREF_KEY_CANVIO_IDENTIFIER = "PREF_KEY_CANVIO_IDENTIFIER"
        /**
         * These are base names only, and every use here wraps them in customizeKey to form the
         * stored preference key.
         */
        private val PREF_KEY_CANVIO_WIFI_SETTINGS = "PREF_KEY_CANVIO_WIFI_SETTINGS"
        private val PREF_KEY_CANVIO_DESTINATION_FOLDER = "PREF_KEY_CANVIO_DESTINATION_FOLDER"
        private val PREF_KEY_CANVIO_FILE_NAMES = "PREF_KEY_CANVIO_FILE_NAMES"
        private val PREF_KEY_CANVIO_SORT_FILES = "PREF_KEY_CANVIO_SORT_FILES"
        private val PREF_KEY_CANVIO_SUBFOLDERS = "PREF_KEY_CANVIO_SUBFOLDERS"
        private val PREF_KEY_CANVIO_SELECT_BEFORE_TRANSFER = "PREF_KEY_CANVIO_SELECT_BEFORE_TRANSFER"
        private val TAG = "CanvioDeviceSettingsFragment"

        var RESOLVE_CANVIO_CONNECTION_REQUEST_CODE = 567
    }

    // Copies an edited value into the configuration for three keys, then saves it; the save runs
    // for any key, even one that matches none of the branches.
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        try {
            val context = activity ?: return
            val serviceConfiguration = serviceConfiguration ?: return
            // Without a key there is nothing to match against.
            if (key == null) return

            var pref = findPreference<Preference>(key)
            if (serviceConfiguration != null) {
                if (key == customizeKey(PREF_KEY_CANVIO_SELECT_BEFORE_TRANSFER)) {
                    // Read back under the same customized key, defaulting to false when unset.
                    serviceConfiguration.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
                } else if (key == customizeKey(PREF_KEY_CANVIO_SORT_FILES)) {
                    // Defaults to "name_asc"; that string is also looked up as a resource name to
                    // give the localized summary.
                    val value: String = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                    serviceConfiguration.sortFiles = value
                    pref?.summary = value.translationForResourceName(context)
                } else if (key == customizeKey("pref_key_allow_overwrite")) {
                    // Stored in the configuration under the plain key, while the screen entry uses
                    // the customized key; populateSettings reads the same plain key back.
                    PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_allow_overwrite",  PhotoSyncPrefs.getBoolPreference(key, false))
                }

                serviceConfiguration?.save()
            }
        } catch (ex: NumberFormatException) {

        }
    }

    // removeAll first, so the rebuild from onResume replaces the entries instead of adding a
    // second copy; categories then appear in folder, transfer, view order.
    override fun addEntries(screen: PreferenceScreen) {

        val context = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return

        screen.removeAll()


        targetFolderCategory(screen)
        transferSettingsCategory(screen)

        val viewSettingsCategory = CustomPreferenceCategory(context)
        viewSettingsCategory.setTitle(R.string.view_settings)
        screen.addPreference(viewSettingsCategory)

        viewSettingsSortFilesAdd(
            context,
            screen, customizeKey(PREF_KEY_CANVIO_SORT_FILES),
            serviceConfiguration
        )
    }

    // Keeps the screen in root, so onResume can rebuild it in place; returns null when no activity
    // is attached.
    protected fun createPreferenceHierarchy() : PreferenceScreen? {
        // Build the 'root' preference hierarchy
        val context = activity
        if (context != null) {
            root = preferenceManager.createPreferenceScreen(context)
            val screen = root
            if (screen != null) {
                addEntries(screen)
            }
        }
        return root
    }

    // Adds the folder category; the two strings name fragment classes and are handed to the
    // helpers as text.
    public fun targetFolderCategory(screen: PreferenceScreen) {

        val context = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return

        val category = CustomPreferenceCategory(context)
        category.setTitle(R.string.folder_settings)
        screen.addPreference(category)


        destinationFolderAdd(
            context,
            screen,
            customizeKey(PREF_KEY_CANVIO_DESTINATION_FOLDER),
            serviceConfiguration,
            "com.elsavo.photosync.services.canvio.CanvioFolderBrowserFragment"
        )

        createSubdirectoriesAdd(
            context,
            screen,
            customizeKey(PREF_KEY_CANVIO_SUBFOLDERS),
            serviceConfiguration,
            "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment"
        )

        // Its switch value is written back by the listener into selectFolder.
        selectBeforeTransferAdd(
            context,
            screen,
            customizeKey(PREF_KEY_CANVIO_SELECT_BEFORE_TRANSFER),
            serviceConfiguration
        )
    }

    // The delete-after-transfer and allow-overwrite keys are literals rather than companion
    // constants; the overwrite key must stay equal to the one matched in
    // onSharedPreferenceChanged.
    public fun transferSettingsCategory(screen: PreferenceScreen) {

        val context = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return

        val category = CustomPreferenceCategory(context)
        category.setTitle(R.string.transfer_settings)
        screen.addPreference(category)

        fileNamesAdd(context, screen, customizeKey(PREF_KEY_CANVIO_FILE_NAMES), serviceConfiguration)
        wifiSettingsAdd(context, screen, customizeKey(PREF_KEY_CANVIO_WIFI_SETTINGS), serviceConfiguration)
        deleteAfterTransferAdd(context, screen, customizeKey("pref_key_del_after_transfer"), serviceConfiguration)
        allowOverwriteAdd(context, screen, customizeKey("pref_key_allow_overwrite"), serviceConfiguration)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener must be registered before populateSettings, so later edits reach the
        // configuration.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    override fun onResume() {
        super.onResume()
        // The title comes from the lowercased service title used as a resource name.
        setActionBar(service.title.lowercase().translationForResourceName(), true, false)

        // While the spinner shows, the screen is neither rebuilt nor refilled.
        if (!isProgressSpinnerShowing) {
            root?.let { addEntries(it) }
            populateSettings()
        }

        // Registers again, because onPause removed the listener.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    public override fun onPause() {
        super.onPause()
        // Once unregistered, edits no longer reach the configuration; PhotoSyncPrefs.save then
        // stores the pending preference values.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    // Returns early for an unconfigured service, so entries keep their default summaries and
    // states.
    override fun populateSettings() {

        val context = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return
        if (!serviceConfiguration.isConfigured) return

        var pref = findPreference<Preference>(customizeKey(PREF_KEY_CANVIO_DESTINATION_FOLDER))
        if ( !serviceConfiguration.isConfigured ) {
            pref?.setEnabled(false);
        } else {
            pref?.setEnabled(true);
        }
        pref?.summary = serviceConfiguration.targetFolderNameDecryptedIfNecessary()

        pref = findPreference<Preference>(customizeKey(PREF_KEY_CANVIO_SUBFOLDERS))
        if ( !serviceConfiguration.isConfigured ) {
            pref?.setEnabled(false);
        } else {
            pref?.setEnabled(true);
        }
        pref?.summary = PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(serviceConfiguration.subdirectories)

        // The stored switch value is set from the configuration first, so the saved preference
        // matches what is shown.
        PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_CANVIO_SELECT_BEFORE_TRANSFER), serviceConfiguration.selectFolder)
        pref = findPreference<Preference>(customizeKey(PREF_KEY_CANVIO_SELECT_BEFORE_TRANSFER))
        if ( !serviceConfiguration.isConfigured ) {
            pref?.setEnabled(false);
        } else {
            pref?.setEnabled(true);
        }
        (pref as CustomSwitchPreference?)?.isChecked = serviceConfiguration.selectFolder

        pref = findPreference<Preference>(customizeKey(PREF_KEY_CANVIO_FILE_NAMES))
        if ( !serviceConfiguration.isConfigured ) {
            pref?.setEnabled(false);
        } else {
            pref?.setEnabled(true);
        }
        pref?.summary = PhotoSyncPrefs.getFilenamesSettingDescription(serviceConfiguration.filenameType)

        // The stored sort value is written first, for the same reason; for example "name_asc" is
        // stored, and its translation becomes the summary.
        PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_CANVIO_SORT_FILES), serviceConfiguration.sortFiles)
        pref = findPreference<Preference>(customizeKey(PREF_KEY_CANVIO_SORT_FILES))
        if ( !serviceConfiguration.isConfigured ) {
            pref?.setEnabled(false);
        } else {
            pref?.setEnabled(true);
        }
        pref?.summary = serviceConfiguration.sortFiles.translationForResourceName(context)


        pref = findPreference<Preference>(customizeKey(PREF_KEY_CANVIO_WIFI_SETTINGS))
        if ( !serviceConfiguration.isConfigured ) {
            pref?.setEnabled(false);
        } else {
            pref?.setEnabled(true);
        }

        // The summary text comes from the whole configuration, not from one field.
        pref?.summary = qualityAndVideoSummaryWifi(serviceConfiguration)

        pref = findPreference<Preference>(customizeKey("pref_key_del_after_transfer"))
        if ( !serviceConfiguration.isConfigured ) {
            pref?.setEnabled(false);
        } else {
            pref?.setEnabled(true);
        }
        // The delete setting's value is used as a resource name and translated with the
        // application context instead of the activity.
        pref?.summary = PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration).translationForResourceName(PhotoSyncApp.appContext)

        // The switch uses the configuration's stored value, falling back to the global preference,
        // which itself defaults to true; the listener's read of the customized key defaults to
        // false.
        pref = findPreference<Preference>(customizeKey("pref_key_allow_overwrite"))
        if ( !serviceConfiguration.isConfigured ) {
            pref?.setEnabled(false);
        } else {
            pref?.setEnabled(true);
        }
        (pref as CustomSwitchPreference?)?.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true))
    }
}
