/*
 * Shows a preference screen listing the configured configurations of the service held in
 * PhotoSyncApp.settingsService, so the user can pick an auto-transfer target. Tapping a
 * configuration that already has a target folder writes the service id and configuration id into
 * the current autotransfer setting and moves on. Tapping one without a folder remembers it in
 * unconfiguredConfiguration and opens the folder browser. When the fragment resumes or returns to
 * the top of the back stack, callOnResume finishes that pending choice once the folder is set.
 * gotoNextFragment then either pushes the types step or pops two screens.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.settingsIconResource
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import java.util.Locale

class AutoTransferTargetServiceConfigurationsFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Configuration whose folder browser was opened, kept so the return path knows which selection
     * to finish; it is null when nothing is pending.
     */
    var unconfiguredConfiguration: ServiceConfiguration? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once here; with no activity or no settings service the screen is null and nothing
        // is listed.
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Runs from onResume and backStackChanged, and sets the action bar title from the lowercased
     * service title.
     */
    private fun callOnResume() {
        val settingsService: PhotoSyncService? = PhotoSyncApp.settingsService
        val settingsServiceConfiguration: ServiceConfiguration? = unconfiguredConfiguration
        if (settingsService != null) {
            setActionBar(
                translationForResourceName(settingsService.title.lowercase(Locale.ROOT)),
                true,
                false
            )
        }
        if (settingsServiceConfiguration != null) {
            if (PhotoSyncApp.settingsService != null) {
                // Only a configuration whose folder is now filled in is completed; otherwise it
                // stays pending and tapping it again reopens the browser.
                if (settingsServiceConfiguration.targetFolder.isNotEmpty()) {
                    PhotoSyncApp.getCurrentAutotransferSetting()
                        ?.target = PhotoSyncApp.settingsService!!.id.toString()
                    PhotoSyncApp.getCurrentAutotransferSetting()
                        ?.targetConfiguration = settingsServiceConfiguration.id.toString()
                    // Cleared before navigating so a later resume cannot apply the same selection
                    // a second time.
                    unconfiguredConfiguration = null
                    gotoNextFragment()
                }
            }
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Checked so that a fragment covered by another screen does not advance on its own.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    public override fun onResume() {
        super.onResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    public override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Persists the preferences, including any target written to the autotransfer setting.
        PhotoSyncPrefs.save()
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // Reset so a pending configuration from an earlier build is not completed by mistake.
        unconfiguredConfiguration = null
        val activity: FragmentActivity? = activity
        if (activity != null) {
            val settingsService: PhotoSyncService? = PhotoSyncApp.settingsService
            if (settingsService != null) {
                val screen = preferenceManager.createPreferenceScreen(activity)
                val category = CustomPreferenceCategory(activity)
                category.setTitle(R.string.quick_transfer_step_2_select_configuration)
                screen.addPreference(category)
                // Each configured configuration of the service becomes one selectable row.
                val configurations = AppPreferences.configuredConfigurationsForService(settingsService)
                for (configuration in configurations) {
                    val macPreference = CustomSelectablePreference(activity)
                    val autotransfer = AppPreferences.autotransfer
                    if (autotransfer != null) {
                        try {
                            // The stored target is a string, so it is parsed and compared with the
                            // Long id; for example "42" marks the row with id 42, and a
                            // non-numeric value marks none.
                            if (configuration.id == autotransfer.targetConfiguration.toLong()) {
                                macPreference.showSelection()
                            }
                        } catch (e: NumberFormatException) {
                            // Stored target configuration is not a number
                        }
                    }
                    macPreference.title = configuration.configurationIdentifier
                    val resource: Int? = settingsIconResource(settingsService)
                    if (resource != null) {
                        macPreference.setIcon(resource)
                    }
                    // The key is the configuration id, which keeps each row's key distinct as long
                    // as ids differ.
                    macPreference.key = configuration.id.toString()
                    macPreference.onClickListener = View.OnClickListener {

                        // Only proceed if folder has been selected
                        if (configuration.targetFolder.isEmpty()) {

                            // No folder selected yet: make this configuration the active one before browsing
                            PhotoSyncApp.settingsServiceConfiguration = configuration
                            // Both globals point at this configuration while the folder browser is
                            // open.
                            PhotoSyncApp.activeServiceConfiguration = configuration
                            // Recorded so callOnResume can finish this choice after the browser
                            // closes.
                            unconfiguredConfiguration = configuration

                            // Open the folder browser for this configuration
                            val fragmentArgs = Bundle()
                            fragmentArgs.putString(
                                "fragment",
                                settingsService.remoteFolderBrowserFragment
                            )
                            // The chosen folder is not read from a returned value; callOnResume
                            // checks targetFolder when this screen is shown again.
                            fragmentArgs.putBoolean("isStartedForResult", true)
                            if (!settingsService.isFolderBased) {
                                // Mark this as Gallery
                                fragmentArgs.putString("gallery", "1")
                            }
                            this@AutoTransferTargetServiceConfigurationsFragment.activity?.let {
                                startTabletAwareActivity(
                                    it,
                                    FolderBrowserActivity::class.java,
                                    emptyResultContract,
                                    fragmentArgs
                                )
                            }
                        } else {
                            // Same two writes as in callOnResume; if there is no current
                            // autotransfer setting, both writes are skipped but navigation still
                            // happens.
                            PhotoSyncApp.getCurrentAutotransferSetting()
                                ?.target = settingsService.id.toString()
                            PhotoSyncApp.getCurrentAutotransferSetting()
                                ?.targetConfiguration = configuration.id.toString()
                            gotoNextFragment()
                        }
                    }
                    screen.addPreference(macPreference)
                }
                return screen
            }
        }
        return null
    }

    /**
     * Picks the next screen from the fragment arguments after a target has been chosen.
     */
    fun gotoNextFragment() {
        val activity: FragmentActivity? = activity
        if (activity != null) {
            val headers: Bundle? = arguments
            if (headers != null) {
                // In the intro flow the wizard continues with the transfer types step, copying
                // every incoming argument forward.
                if (headers.getBoolean("isAutotransferIntro", false)) {
                    val args = Bundle()
                    args.putAll(headers)
                    // Advances the step counter, for example configStep 2 becomes 3, and a missing
                    // value gives 1.
                    args.putInt(
                        "configStep", 1 + (headers?.getInt("configStep", 0)
                            ?: 0)
                    )
                    (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                        AutoTransferTypesFragment::class.java.name, args
                    )
                } else {
                    (activity as CustomSettingsActivity).popOrClose(2)
                }
            } else {
                (activity as CustomSettingsActivity).popOrClose(2)
            }
        }
    }

    /**
     * Registered and unregistered with the lifecycle, but changes are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    companion object {
        /**
         * Fixed tag string for this fragment class.
         */
        val TAG = "AutoTransferTargetServiceConfigurationsFragment"
    }
}
