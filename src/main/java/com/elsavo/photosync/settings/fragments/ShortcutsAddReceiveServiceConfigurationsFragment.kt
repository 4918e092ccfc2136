/*
 * Lists the configurations the settings service already has and lets the user attach one to an
 * existing shortcut. The shortcut id, its service id and its current configuration id are read
 * from the fragment arguments in onCreate before the hierarchy is built, so the current
 * configuration can be marked as selected. Choosing a row rewrites that shortcut in the shortcut
 * box, sends the update-shortcuts broadcast and closes via popOrClose(2). A text block below the
 * list describes the feature using the app name.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.data.Shortcut_
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference
import java.util.ArrayList

class ShortcutsAddReceiveServiceConfigurationsFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        val TAG = "ShortcutsAddReceiveServicesFragment"
    }

    /**
     * Stays empty when no settings service is available, so the screen then shows only the
     * category title and the description.
     */
    var configuredConfigurations: List<ServiceConfiguration> = ArrayList()
    private var shortcut_id: Long = 0L
    private var shortcut_service: Long = 0L
    private var shortcut_serviceconfiguration: Long = 0L

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val service = PhotoSyncApp.getSettingsService()
        if (service != null) {
            this.configuredConfigurations = AppPreferences.configuredConfigurationsForService(service)
        }

        // Keys missing from the arguments read as 0L, and with no arguments all three stay 0L.
        arguments?.let {
            shortcut_id = it.getLong("shortcut_id")
            shortcut_service = it.getLong("shortcut_service")
            shortcut_serviceconfiguration = it.getLong("shortcut_serviceconf")
        }

        setAllowDividerAfterLastItem(false)
        this.preferenceScreen = createPreferenceHierarchy()
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = this.activity ?: return null

        val root = preferenceManager.createPreferenceScreen(activity)

        val services = CustomPreferenceCategory(activity)
        services.setTitle(R.string.shortcuts_receive_step_2_select_configuration)
        root.addPreference(services)

        for (configuration in configuredConfigurations) {
            val configPref = CustomSelectablePreference(activity)

            // Only the row whose id equals the shortcut's current configuration id is marked; with
            // 0L from missing arguments, a row is marked only if its id is also 0.
            if (configuration.id == this.shortcut_serviceconfiguration) {
                configPref.showSelection()
            }

            configPref.setTitle(configuration.configurationIdentifier)
            configPref.key = configuration.id.toString()
            configPref.setOnClickListener {
                // Looks the shortcut up by id on each click; the update runs only when exactly one
                // record matches, and the screen is closed in either case.
                val configs = AppPreferences.getShortcutBox().query().order(Shortcut_.order).equal(Shortcut_.id, this.shortcut_id).build().find()
                if (configs.size == 1) {
                    // The service id comes from the arguments, not from the selected
                    // configuration.
                    configs[0].serviceIdentifier = this.shortcut_service
                    configs[0].serviceConfigurationIdentifier = configuration.id
                    AppPreferences.getShortcutBox().put(configs[0])

                    val updateIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
                    PhotoSyncApp.getAppContext().sendBroadcast(updateIntent)
                }
                (activity as CustomSettingsActivity).popOrClose(2)
            }
            root.addPreference(configPref)
        }

        val description = CustomTextblockPreference(activity)
        // The resource string is a format pattern whose placeholder is filled with the app name
        // from PhotoSyncPrefs.
        val descriptionString = String.format(
            resources.getString(R.string.shortcuts_receive_service_description),
            PhotoSyncPrefs.appName()
        )
        description.setTitle(descriptionString)
        root.addPreference(description)

        return root
    }

    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.available_configurations), true, false)
        this.preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        this.preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // UNUSED
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The toolbar home button leaves with a plain popOrClose(), unlike the row clicks, which
        // pass 2.
        if (id == android.R.id.home) {
            (this.activity as CustomSettingsActivity?)?.popOrClose()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

}
