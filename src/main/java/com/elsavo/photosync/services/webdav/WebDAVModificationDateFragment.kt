/*
 * Shows a settings screen where the user picks one of three modification-date options for the
 * current service configuration: none, ms or s. The choice is stored under
 * "pref_key_modification_date_method". onCreate fetches the configuration before building the
 * screen, because addEntries adds nothing while it is null. Each option's click handler calls
 * removePreferenceSelection on the screen, marks itself, writes its value and saves the
 * configuration at once. The lifecycle methods register and unregister a shared-preference
 * listener, and onPause also saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.services.webdav

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference

class WebDAVModificationDateFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before createPreferenceHierarchy, since addEntries skips everything when
        // serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        setPreferenceScreen(createPreferenceHierarchy())
        allowDividerAfterLastItem = false
    }

    /**
     * With no attached activity this creates nothing and returns root as it already was, which may
     * be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val ctx = activity
        if (ctx != null) {
            root = preferenceManager.createPreferenceScreen(ctx)
            root?.let { addEntries(it) }
        }
        return this.root
    }

    override fun addEntries(screen: PreferenceScreen) {
        
        val ctx = activity
        if (ctx != null) {
            val config = this.serviceConfiguration
            if (config != null) {
                // Clears earlier entries so that calling addEntries again does not add the options
                // twice.
                screen.removeAll()

                val modificationDateNone = CustomSelectablePreference(ctx)
                modificationDateNone.key = customizeKey(PREF_KEY_MODIFICATION_DATE_NONE)
                modificationDateNone.setTitle(R.string.set_modification_date_none)
                
                // Falls back to PREF_KEY_MODIFICATION_DATE_S when nothing is stored. On a fresh
                // configuration this reads "set_modification_date_s", so only modificationDateS
                // gets showSelection. The stored values are the raw constants, not the
                // customizeKey results used as preference keys.
                val selectedModificationDate = PhotoSyncPrefs.getStringPreference(config, "pref_key_modification_date_method", PREF_KEY_MODIFICATION_DATE_S)
                if (selectedModificationDate == PREF_KEY_MODIFICATION_DATE_NONE) {
                    modificationDateNone.showSelection()
                }
                // The three handlers differ only in the preference they mark and the constant they
                // store.
                modificationDateNone.setOnClickListener(View.OnClickListener {
                    // Remove the selection indicator from the previously selected controller
                    removePreferenceSelection(screen)

                    // Add the selection indicator to the controller we just clicked
                    modificationDateNone.showSelection()
                    
                    // Set new value for saving modification date
                    PhotoSyncPrefs.setPreference(config, "pref_key_modification_date_method", PREF_KEY_MODIFICATION_DATE_NONE)
                    // Persists the configuration immediately rather than waiting for onPause.
                    config.save()
                })
        screen.addPreference(modificationDateNone)

                // Same pattern as the none option, storing PREF_KEY_MODIFICATION_DATE_MS.
                val modificationDateMs = CustomSelectablePreference(ctx)
                modificationDateMs.key = customizeKey(PREF_KEY_MODIFICATION_DATE_MS)
                modificationDateMs.setTitle(R.string.set_modification_date_ms)
                if (selectedModificationDate == PREF_KEY_MODIFICATION_DATE_MS) {
                    modificationDateMs.showSelection()
                }
                modificationDateMs.setOnClickListener(View.OnClickListener {
                    // Remove the selection indicator from the previously selected controller
                    removePreferenceSelection(screen)

                    // Add the selection indicator to the controller we just clicked
                    modificationDateMs.showSelection()
                    
                    // Set new value for saving modification date
                    PhotoSyncPrefs.setPreference(config, "pref_key_modification_date_method", PREF_KEY_MODIFICATION_DATE_MS)
                    config.save()
                })
                screen.addPreference(modificationDateMs)

                val modificationDateS = CustomSelectablePreference(ctx)
                modificationDateS.key = customizeKey(PREF_KEY_MODIFICATION_DATE_S)
                modificationDateS.setTitle(R.string.set_modification_date_s)
                if (selectedModificationDate == PREF_KEY_MODIFICATION_DATE_S) {
                    modificationDateS.showSelection()
                }
                modificationDateS.setOnClickListener(View.OnClickListener {
                    // Remove the selection indicator from the previously selected controller
                    removePreferenceSelection(screen)

                    // Add the selection indicator to the controller we just clicked
                    modificationDateS.showSelection()
                    
                    // Set new value for saving modification date
                    PhotoSyncPrefs.setPreference(config, "pref_key_modification_date_method", PREF_KEY_MODIFICATION_DATE_S)
                    config.save()
                })
                screen.addPreference(modificationDateS)

                // A plain text footnote with no click listener, so it never takes part in the
                // selection.
                val descriptionPreference = CustomTextblockPreference(ctx)
                descriptionPreference.key = "pref_key_web_sharing_description"
                descriptionPreference.title = R.string.webdav_modification_date_footnote.resourceTranslation()
                screen.addPreference(descriptionPreference)            
            }
        }
    }

    /**
     * Empty, so the call from onViewCreated does nothing.
     */
    override fun populateSettings() {
      
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and again in onResume, and unregistered only in onPause.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    override fun onResume() {
        super.onResume()
        // Sets the action bar title to the translated modification_date_method string.
        setActionBar(R.string.modification_date_method.resourceTranslation(), true, false)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Saves the global PhotoSyncPrefs, while each click has already saved the service
        // configuration.
        PhotoSyncPrefs.save()
    }

    /**
     * Left empty, so the registered listener has no effect on the screen.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
      
    }
    
    /**
     * Each constant serves both as the stored method value and as the base of a preference key
     * passed through customizeKey.
     */
    companion object {
        private const val PREF_KEY_MODIFICATION_DATE_NONE: String = "set_modification_date_none"
        private const val PREF_KEY_MODIFICATION_DATE_MS: String = "set_modification_date_ms"
        private const val PREF_KEY_MODIFICATION_DATE_S: String = "set_modification_date_s"
    }
}
