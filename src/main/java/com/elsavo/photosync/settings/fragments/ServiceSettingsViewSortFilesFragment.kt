/*
 * Presents eight mutually exclusive file-sort choices (date, name, size and extension, each
 * ascending or descending) and stores the chosen one as a string in the service configuration
 * taken from PhotoSyncApp. onCreate fetches that configuration and builds the screen; addEntries
 * then creates one selectable preference per choice, marks the one whose token equals the stored
 * sortFiles value, and gives each a click handler that moves the mark and saves. While the
 * fragment is visible it is registered as a shared-preference listener, the action bar gets the
 * sort title on resume, and the app-wide prefs are saved on pause. The configuration must be
 * assigned before the hierarchy is built, because addEntries adds nothing when it is null.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomSelectablePreference

/**
 * Settings page for choosing how files are sorted; the current choice lives in
 * serviceConfiguration.sortFiles, not in the SharedPreferences this fragment listens to.
 */
class ServiceSettingsViewSortFilesFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before building the screen so that addEntries finds a configuration and can
        // mark the current choice.
        this.serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        this.preferenceScreen = this.createPreferenceHierarchy()
    }

    /**
     * Returns null when the fragment has no activity; otherwise creates a fresh screen, keeps it
     * in root and fills it, so root and the returned screen are the same object.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            root = preferenceManager.createPreferenceScreen(activity)
            if (root != null) {
                addEntries(root!!)
            }
        }
        return root
    }

    override fun populateSettings() {

    }

    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity
        if (activity != null) {
            val serviceConfig = serviceConfiguration
            if (serviceConfig != null) {
                // Clearing first means calling addEntries again rebuilds the list instead of
                // appending a second set of eight entries.
                screen.removeAll()

                // Every entry follows the same pattern: a key derived through customizeKey, a
                // title, a mark only if sortFiles equals this entry's token, and a click handler.
                // For example, with sortFiles set to "name_desc", only the fourth entry starts
                // marked. A stored value that matches none of the eight tokens leaves every entry
                // unmarked.
                val sortOrderDateAsc = CustomSelectablePreference(activity)
                sortOrderDateAsc.key = customizeKey(PREF_KEY_SORT_ORDER_DATE_ASC)
                sortOrderDateAsc.setTitle(R.string.date_asc)
                if (serviceConfig.sortFiles.equals("date_asc")) {
                    sortOrderDateAsc.showSelection()
                }
                // The order inside the handler keeps exactly one entry marked: all marks on the
                // screen are cleared first, then this one is marked. The token is then written and
                // saved at once, so the choice persists even if onPause never runs.
                sortOrderDateAsc.setOnClickListener {
                    removePreferenceSelection(screen)
                    sortOrderDateAsc.showSelection()
                    serviceConfig.sortFiles = "date_asc"
                    serviceConfig.save()
                }
                screen.addPreference(sortOrderDateAsc)

                // Same pattern as above, with the token "date_desc".
                val sortOrderDateDesc = CustomSelectablePreference(activity)
                sortOrderDateDesc.key = customizeKey(PREF_KEY_SORT_ORDER_DATE_DESC)
                sortOrderDateDesc.setTitle(R.string.date_desc)
                if (serviceConfig.sortFiles.equals("date_desc")) {
                    sortOrderDateDesc.showSelection()
                }
                sortOrderDateDesc.setOnClickListener {
                    removePreferenceSelection(screen)
                    sortOrderDateDesc.showSelection()
                    serviceConfig.sortFiles = "date_desc"
                    serviceConfig.save()
                }
                screen.addPreference(sortOrderDateDesc)

                // The tokens written here must match the strings compared against sortFiles when
                // the screen is built, or a saved choice would not be marked on the next visit.
                val sortOrderNameAsc = CustomSelectablePreference(activity)
                sortOrderNameAsc.key = customizeKey(PREF_KEY_SORT_ORDER_NAME_ASC)
                sortOrderNameAsc.setTitle(R.string.name_asc)
                if (serviceConfig.sortFiles.equals("name_asc")) {
                    sortOrderNameAsc.showSelection()
                }
                sortOrderNameAsc.setOnClickListener {
                    removePreferenceSelection(screen)
                    sortOrderNameAsc.showSelection()
                    serviceConfig.sortFiles = "name_asc"
                    serviceConfig.save()
                }
                screen.addPreference(sortOrderNameAsc)

                val sortOrderNameDesc = CustomSelectablePreference(activity)
                sortOrderNameDesc.key = customizeKey(PREF_KEY_SORT_ORDER_NAME_DESC)
                sortOrderNameDesc.setTitle(R.string.name_desc)
                if (serviceConfig.sortFiles.equals("name_desc")) {
                    sortOrderNameDesc.showSelection()
                }
                sortOrderNameDesc.setOnClickListener {
                    removePreferenceSelection(screen)
                    sortOrderNameDesc.showSelection()
                    serviceConfig.sortFiles = "name_desc"
                    serviceConfig.save()
                }
                screen.addPreference(sortOrderNameDesc)

                val sortOrderSizeAsc = CustomSelectablePreference(activity)
                sortOrderSizeAsc.key = customizeKey(PREF_KEY_SORT_ORDER_SIZE_ASC)
                sortOrderSizeAsc.setTitle(R.string.size_asc)
                if (serviceConfig.sortFiles.equals("size_asc")) {
                    sortOrderSizeAsc.showSelection()
                }
                sortOrderSizeAsc.setOnClickListener {
                    removePreferenceSelection(screen)
                    sortOrderSizeAsc.showSelection()
                    serviceConfig.sortFiles = "size_asc"
                    serviceConfig.save()
                }
                screen.addPreference(sortOrderSizeAsc)

                val sortOrderSizeDesc = CustomSelectablePreference(activity)
                sortOrderSizeDesc.key = customizeKey(PREF_KEY_SORT_ORDER_SIZE_DESC)
                sortOrderSizeDesc.setTitle(R.string.size_desc)
                if (serviceConfig.sortFiles.equals("size_desc")) {
                    sortOrderSizeDesc.showSelection()
                }
                sortOrderSizeDesc.setOnClickListener {
                    removePreferenceSelection(screen)
                    sortOrderSizeDesc.showSelection()
                    serviceConfig.sortFiles = "size_desc"
                    serviceConfig.save()
                }
                screen.addPreference(sortOrderSizeDesc)

                val sortOrderExtensionAsc = CustomSelectablePreference(activity)
                sortOrderExtensionAsc.key = customizeKey(PREF_KEY_SORT_ORDER_EXTENSION_ASC)
                sortOrderExtensionAsc.setTitle(R.string.extension_asc)
                if (serviceConfig.sortFiles.equals("extension_asc")) {
                    sortOrderExtensionAsc.showSelection()
                }
                sortOrderExtensionAsc.setOnClickListener {
                    removePreferenceSelection(screen)
                    sortOrderExtensionAsc.showSelection()
                    serviceConfig.sortFiles = "extension_asc"
                    serviceConfig.save()
                }
                screen.addPreference(sortOrderExtensionAsc)

                val sortOrderExtensionDesc = CustomSelectablePreference(activity)
                sortOrderExtensionDesc.key = customizeKey(PREF_KEY_SORT_ORDER_EXTENSION_DESC)
                sortOrderExtensionDesc.setTitle(R.string.extension_desc)
                if (serviceConfig.sortFiles.equals("extension_desc")) {
                    sortOrderExtensionDesc.showSelection()
                }
                sortOrderExtensionDesc.setOnClickListener {
                    removePreferenceSelection(screen)
                    sortOrderExtensionDesc.showSelection()
                    serviceConfig.sortFiles = "extension_desc"
                    serviceConfig.save()
                }
                // The entries are added in this fixed order, which is the order the user sees.
                screen.addPreference(sortOrderExtensionDesc)
            }
        }
    }

    /**
     * The listener can be registered only after the view exists, because it is reached through
     * preferenceScreen's sharedPreferences; if either is null the call is skipped.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs = preferenceScreen?.sharedPreferences
        prefs?.registerOnSharedPreferenceChangeListener(this)

        this.populateSettings()
    }

    override fun onResume() {
        super.onResume()
        // The title comes from a string resource translated through resourceTranslation.
        setActionBar(R.string.sort_files.resourceTranslation(), true, false)

        val prefs = preferenceScreen?.sharedPreferences
        prefs?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Unregistering here pairs with the registration in onResume, so no change callbacks arrive
     * while the screen is in the background.
     */
    override fun onPause() {
        super.onPause()

        val prefs = preferenceScreen?.sharedPreferences
        prefs?.unregisterOnSharedPreferenceChangeListener(this)

        // Saves the app-wide prefs object each time the screen leaves the foreground, separately
        // from the configuration saves made in the click handlers.
        PhotoSyncPrefs.save()
    }

    /**
     * Does nothing, because every sort choice is saved directly by its click handler rather than
     * through SharedPreferences change events.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * These literals are only the input to customizeKey; the keys actually set on the preferences
     * are whatever that method returns for them.
     */
    companion object {
        private const val PREF_KEY_SORT_ORDER_DATE_ASC = "PREF_KEY_SORT_ORDER_DATE_ASC"
        private const val PREF_KEY_SORT_ORDER_DATE_DESC = "PREF_KEY_SORT_ORDER_DATE_DESC"
        private const val PREF_KEY_SORT_ORDER_NAME_ASC = "PREF_KEY_SORT_ORDER_NAME_ASC"
        private const val PREF_KEY_SORT_ORDER_NAME_DESC = "PREF_KEY_SORT_ORDER_NAME_DESC"
        private const val PREF_KEY_SORT_ORDER_SIZE_ASC = "PREF_KEY_SORT_ORDER_SIZE_ASC"
        private const val PREF_KEY_SORT_ORDER_SIZE_DESC = "PREF_KEY_SORT_ORDER_SIZE_DESC"
        private const val PREF_KEY_SORT_ORDER_EXTENSION_ASC = "PREF_KEY_SORT_ORDER_EXTENSION_ASC"
        private const val PREF_KEY_SORT_ORDER_EXTENSION_DESC = "PREF_KEY_SORT_ORDER_EXTENSION_DESC"
    }
}
