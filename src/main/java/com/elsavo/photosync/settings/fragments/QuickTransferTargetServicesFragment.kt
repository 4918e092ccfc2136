/*
 * Builds a preference screen that lists the send services available as quick transfer targets,
 * marks the one currently stored, and on a tap pushes the next setup step onto
 * CustomSettingsActivity with configStep raised by one. Non-web services lead to their own device
 * scanner fragment. Web services appear only once configured, and lead to the configurations or
 * quality fragment depending on release and pro checks. Each time the fragment resumes or returns
 * to the top of the back stack, a pending configuration with a non-empty target folder is saved as
 * the quick transfer target. The fragment then moves on according to its launch arguments.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.serviceTitle
import com.elsavo.extensions.settingsIconResource
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference
import org.apache.log4j.Logger

class QuickTransferTargetServicesFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Pending configuration read by callOnResume; it is reset to null whenever the hierarchy is
     * rebuilt and after it has been stored, so it is acted on at most once.
     */
    private var unconfiguredConfiguration: ServiceConfiguration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once in onCreate; if the fragment has no activity yet, this assigns null and the
        // screen shows nothing.
        preferenceScreen = createPreferenceHierarchy()
        setAllowDividerAfterLastItem(false)
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // The preferences below need a context, so nothing is built without an attached activity.
        val activity = activity ?: return null

        val root = preferenceManager.createPreferenceScreen(activity)

        val serviceCategory = CustomPreferenceCategory(activity)
        serviceCategory.setTitle(R.string.quick_transfer_step_1_select_target)
        root.addPreference(serviceCategory)

        // Drops any pending configuration left from an earlier build before the list is recreated.
        unconfiguredConfiguration = null
        for (service in AppPreferences.getSendServices()) {
            val servicePref = CustomSelectablePreference(activity)
            // Read again for every service; only the service equal to the stored quick transfer
            // service gets the selection mark.
            val quickTransferService = PhotoSyncPrefs.getQuickTransferService()
            if (quickTransferService != null && quickTransferService == service) {
                servicePref.showSelection()
            }

            // Non-web services are always listed, web services only when configured, and
            // unconfigured web services are left out entirely.
            if (!service.isWebService) {
                service.settingsIconResource()?.apply { servicePref.setIcon(this) }
                service.serviceTitle()?.apply { servicePref.setTitle(this) }
                // Non-web keys carry a "service_" prefix while web keys use the bare title, so the
                // two kinds get different keys even for the same title.
                servicePref.setKey("service_" + service.title)
                // Runs while the list is built, once for each non-web service shown, not when the
                // entry is tapped.
                PhotoSyncApp.setDeviceScannerMode(1)
                servicePref.setOnClickListener {
                    PhotoSyncApp.setSettingsService(service)
                    try {
                        // Forwards all incoming arguments to the next step and raises configStep,
                        // for example 2 becomes 3, and a missing value counts as 0 and becomes 1.
                        val bundle = Bundle()
                        arguments?.also { bundle.putAll(it) }
                        val currentConfigStep = arguments?.getInt("configStep", 0) ?: 0
                        bundle.putInt("configStep", currentConfigStep + 1)
                        (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                            service.deviceScannerFragement,
                            bundle
                        )
                    } catch (e: NullPointerException) {
                        // A NullPointerException while opening the scanner fragment is logged with
                        // the fragment name instead of crashing, and the user stays on this
                        // screen.
                        Logger.getLogger(TAG).error(
                            PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                e, "Cannot open fragment " + service.deviceScannerFragement + ": "
                            )
                        )
                    }
                }
                root.addPreference(servicePref)
            } else if (PhotoSyncApp.isServiceConfigured(service)) {
                AppPreferences.configuredConfigurationsForService(service)
                service.settingsIconResource()?.apply { servicePref.setIcon(this) }
                service.serviceTitle()?.apply { servicePref.setTitle(this) }
                servicePref.setKey(service.title)
                servicePref.setOnClickListener {
                    PhotoSyncApp.setSettingsService(service)
                    // With isRelease40 every configured web service goes to the configurations
                    // list; otherwise forceProRestrictions sends it to the quality step instead.
                    if (PhotoSyncPrefs.isRelease40) {
                        try {
                            val bundle = Bundle()
                            arguments?.also { bundle.putAll(it) }
                            val currentConfigStep = arguments?.getInt("configStep", 0) ?: 0
                            bundle.putInt("configStep", currentConfigStep + 1)
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                QuickTransferTargetServiceConfigurationsFragment::class.java.getName(),
                                bundle
                            )
                        } catch (e: NullPointerException) {
                            Logger.getLogger(TAG).error(
                                PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "Cannot open fragment QuickTransferTargetServiceConfigurationsFragment: "
                                )
                            )
                        }
                    } else {
                        // Each branch builds the same forwarded bundle with configStep + 1 and
                        // differs only in the fragment class pushed.
                        if (PhotoSyncPrefs.forceProRestrictions(service)) {
                            try {
                                val bundle = Bundle()
                                arguments?.also { bundle.putAll(it) }
                                val currentConfigStep = arguments?.getInt("configStep", 0) ?: 0
                                bundle.putInt("configStep", currentConfigStep + 1)
                                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                    QuickTransferTargetServiceQualityFragment::class.java.getName(),
                                    bundle
                                )
                            } catch (e: NullPointerException) {
                                Logger.getLogger(TAG).error(
                                    PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                        e,
                                        "Cannot open fragment QuickTransferTargetServiceQualityFragment: "
                                    )
                                )
                            }
                        } else {
                            try {
                                val bundle = Bundle()
                                arguments?.also { bundle.putAll(it) }
                                val currentConfigStep = arguments?.getInt("configStep", 0) ?: 0
                                bundle.putInt("configStep", currentConfigStep + 1)
                                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                    QuickTransferTargetServiceConfigurationsFragment::class.java.getName(),
                                    bundle
                                )
                            } catch (e: NullPointerException) {
                                Logger.getLogger(TAG).error(
                                    PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                        e,
                                        "Cannot open fragment QuickTransferTargetServiceConfigurationsFragment: "
                                    )
                                )
                            }
                        }
                    }
                }
                root.addPreference(servicePref)
            }
        }

        // Added last, so the description always sits below every service entry.
        val descriptionPref = CustomTextblockPreference(activity)
        var description: String =
            resources.getString(R.string.quick_transfer_service_description)
        // The string resource is a format pattern whose placeholder receives the app name.
        description = String.format(description, PhotoSyncPrefs.appName())
        descriptionPref.setTitle(description)
        root.addPreference(descriptionPref)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and again in onResume, and removed in onPause.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Shared by onResume and backStackChanged, so coming back from a pushed step also checks for a
     * finished configuration.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.target), true, false)

        unconfiguredConfiguration?.let { configuration ->
            if (configuration.targetFolder.length > 0) {
                // Stores the service's targetId and the configuration id as strings, and the "" +
                // concatenation does the conversion.
                PhotoSyncPrefs.setStringPreference(
                    "pref_key_quick_transfer_service",
                    "" + configuration.service.targetId
                )
                PhotoSyncPrefs.setStringPreference(
                    "pref_key_quick_transfer_configuration",
                    "" + configuration.id
                )
                // Quick transfer is switched on only after both the target service and the
                // configuration have been stored.
                PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)
                // Cleared before navigating, so a later resume cannot store it or navigate a
                // second time.
                unconfiguredConfiguration = null

                // Tells shortcut listeners that the quick transfer target has changed.
                val intent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
                PhotoSyncApp.getAppContext().sendBroadcast(intent)

                val activity = activity
                if (activity != null) {
                    var isQuickTransferIntro = false
                    var isShortcutConfig = false
                    arguments?.also {
                        isQuickTransferIntro = it.getBoolean("isQuicktransferIntro", false)
                        isShortcutConfig = it.getBoolean("isShortcutConfig", false)
                    }
                    // Shortcut setup wins over the intro flag: it pops back to ShortcutsFragment,
                    // the intro continues to QuickTransferFragment with the same arguments, and
                    // any other entry just pops or closes.
                    if (isShortcutConfig) {
                        val customSettingsActivity = activity as CustomSettingsActivity
                        customSettingsActivity.popUntil(ShortcutsFragment::class.java.getName(), 0)
                    } else if (isQuickTransferIntro) {
                        val bundle = Bundle()
                        bundle.putAll(arguments)
                        (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                            QuickTransferFragment::class.java.getName(),
                            bundle
                        )
                    } else {
                        (activity as CustomSettingsActivity).popOrClose()
                    }
                }
            }
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Only the visible fragment reacts, so fragments lower in the stack do not save or
        // navigate.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Persists preference changes when the fragment leaves the foreground.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    companion object {
        /**
         * Used as the logger name for the fragment-opening errors.
         */
        val TAG = "QuickTransferTargetServicesFragment"
    }
}
