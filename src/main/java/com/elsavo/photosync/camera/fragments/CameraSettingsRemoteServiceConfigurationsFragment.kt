/*
 * Lists the configurations of PhotoSyncApp.settingsService that report isConfigured, so the user
 * can pick one as the camera's remote upload target. Picking a configuration that already has a
 * target folder writes three string preferences (target id, configuration id, configuration
 * identifier) and calls popOrClose(2). Picking one with an empty folder makes it the settings and
 * active configuration, keeps it in unconfiguredConfiguration, and opens FolderBrowserActivity.
 * When this fragment comes back through onResume, or through backStackChanged while on top,
 * callOnResume checks that kept configuration. If its targetFolder is no longer empty, it writes
 * the same three preferences and closes. onPause calls PhotoSyncPrefs.save so the written values
 * are stored.
 */
package com.elsavo.photosync.camera.fragments

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.settingsIconResource
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.camera.activities.CameraSettingsActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import java.util.ArrayList

class CameraSettingsRemoteServiceConfigurationsFragment : PhotoSyncPreferenceFragment(),
    OnSharedPreferenceChangeListener {
    /**
     * Holds the configuration that is waiting for a folder from the browser. It is cleared
     * whenever the hierarchy is rebuilt and set only in the click handler's empty-folder branch.
     */
    var unconfiguredConfiguration: ServiceConfiguration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {}

    /**
     * Shared by onResume and backStackChanged, so the return from the folder browser is handled
     * whichever of the two reports it.
     */
    private fun callOnResume() {
        val settingsService = PhotoSyncApp.settingsService
        if (settingsService != null) {
            setActionBar(
                settingsService.title
                    .lowercase()
                    .translationForResourceName(),
                true,
                false,
            )
        }

        // The check passes only if the kept configuration object's targetFolder has become
        // non-empty. If the browser closes without a folder, nothing is written and this screen
        // stays open.
        if (unconfiguredConfiguration != null &&
            unconfiguredConfiguration!!.targetFolder.length > 0
        ) {
            // at this point a folder has been selected from the folder browser
            // so set all selected options in the preferences and close this view
            PhotoSyncPrefs.setStringPreference(
                "pref_key_camera_remote_target",
                unconfiguredConfiguration!!.service.targetId.toString(),
            )
            PhotoSyncPrefs.setStringPreference(
                "pref_key_camera_remote_target_configuration",
                unconfiguredConfiguration!!.id.toString(),
            )
            PhotoSyncPrefs.setStringPreference(
                "pref_key_camera_remote_target_name",
                unconfiguredConfiguration!!.configurationIdentifier,
            )
            val context = activity
            if (context != null) {
                (context as CustomSettingsActivity).popOrClose(2)
            }
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Only the fragment on top of the back stack runs the check, so a back stack change below
        // it does not write preferences.
        if (onTopOfStack) {
            // resume the fragment
            // see if the new service configuration is valid
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        (preferenceScreen?.sharedPreferences)?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        (preferenceScreen?.sharedPreferences)?.unregisterOnSharedPreferenceChangeListener(this)
        // Values written with setStringPreference in either path are saved here when the screen
        // pauses.
        PhotoSyncPrefs.save()
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        var root: PreferenceScreen? = null
        // A rebuilt screen starts with no pending configuration, so a stale one cannot be written
        // by callOnResume.
        unconfiguredConfiguration = null
        val context = activity
        if (context != null) {
            val service = PhotoSyncApp.settingsService
            // Without a settings service no rows are built and the screen stays null.
            if (service != null) {
                root = preferenceManager.createPreferenceScreen(context)
                val category = CustomPreferenceCategory(context)
                category.setTitle(R.string.select_configuration)
                root.addPreference(category)
                // Only configurations with isConfigured set get a row. If the service has three
                // configurations and one is not configured, two rows are shown.
                val xconfigurations = AppPreferences.configuredConfigurationsForService(service)
                val configurations = ArrayList<ServiceConfiguration>()
                xconfigurations.forEach { configuration ->
                    if (configuration.isConfigured) {
                        configurations.add(configuration)
                    }
                }
                configurations.forEach { configuration ->
                    val preference = CustomSelectablePreference(context)
                    preference.title = configuration.configurationIdentifier
                    // The icon comes from the service, so every row of this screen shows the same
                    // icon, or none when the service gives no resource.
                    val icon = service.settingsIconResource()
                    if (icon != null) {
                        preference.setIcon(icon)
                    }
                    // Each row's key is the configuration id as a string, the same id written to
                    // pref_key_camera_remote_target_configuration.
                    preference.key = configuration.id
                        .toString()
                    preference.onClickListener =
                        object : OnClickListener {
                            override fun onClick(view: View?) {
                                // An empty targetFolder means the configuration cannot be used
                                // yet, so a folder must be chosen before any preference is
                                // written.
                                if (configuration.targetFolder.length == 0) {
                                    // there is no target folder configured for this configuration. So
                                    // branch to the services folder browser to select a folder.
                                    PhotoSyncApp.setSettingsServiceConfiguration(configuration)
                                    PhotoSyncApp.setActiveServiceConfiguration(configuration)
                                    // Kept so that callOnResume can look at this same object after
                                    // the folder browser returns.
                                    unconfiguredConfiguration = configuration
                                    val extras = Bundle()
                                    extras.putString("fragment", service.remoteFolderBrowserFragment)
                                    extras.putBoolean("isStartedForResult", true)
                                    // Services that are not folder based also get a gallery extra
                                    // set to "1".
                                    if (!service.isFolderBased) {
                                        extras.putString("gallery", "1")
                                    }
                                    val context = activity
                                    if (context != null) {
                                        // The chosen folder is not read from a result here. It is
                                        // picked up later by callOnResume once this fragment
                                        // resumes or comes back on top.
                                        context.startTabletAwareActivity(FolderBrowserActivity::class.java, emptyResultContract, extras)
                                    }
                                } else {
                                    // This is the same three-key write as in callOnResume, done at
                                    // once because a folder is already set.
                                    PhotoSyncPrefs.setStringPreference(
                                        "pref_key_camera_remote_target",
                                        configuration.service.targetId.toString(),
                                    )
                                    PhotoSyncPrefs.setStringPreference(
                                        "pref_key_camera_remote_target_configuration",
                                        configuration.id.toString(),
                                    )
                                    PhotoSyncPrefs.setStringPreference(
                                        "pref_key_camera_remote_target_name",
                                        configuration.configurationIdentifier,
                                    )
                                    (context as CameraSettingsActivity).popOrClose(2)
                                }
                            }
                        }
                    root.addPreference(preference)
                }
            }
        }
        return root
    }
}
