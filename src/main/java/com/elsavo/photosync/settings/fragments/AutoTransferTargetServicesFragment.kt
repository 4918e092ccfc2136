/*
 * Builds the settings screen that lists send targets for automatic transfer, and routes the user's
 * pick to the next step. createPreferenceHierarchy walks AppPreferences.getSendServices(), marks
 * the current autotransfer target and gives each listed entry a click handler. The computer target
 * opens its device scanner fragment, and a configured web service with several configurations
 * opens the configuration list. A web service with a single configuration either writes that
 * configuration into the current autotransfer setting or, when it has no target folder yet, first
 * opens a folder browser. unconfiguredConfiguration carries that pending configuration across the
 * browser round trip, and callOnResume finishes the choice once a folder has been set.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.safeToLong
import com.elsavo.extensions.serviceTitle
import com.elsavo.extensions.settingsIconResource
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference
import org.apache.log4j.Logger
import java.util.Locale

class AutoTransferTargetServicesFragment: PhotoSyncPreferenceFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        val TAG = "AutoTransferTargetServicesFragment"
    }
    /**
     * A non-null value means a single-configuration click opened the folder browser and the choice
     * is still open. callOnResume reads it and clears it once that configuration's targetFolder is
     * no longer empty.
     */
    var unconfiguredConfiguration: ServiceConfiguration? = null

    // Fragment lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hierarchy is built once, here; if the fragment has no activity yet,
        // createPreferenceHierarchy returns null and the screen is set to null.
        this.setPreferenceScreen(this.createPreferenceHierarchy())
        this.allowDividerAfterLastItem = false
    }

    // service preferences
    private fun createPreferenceHierarchy(): PreferenceScreen? {
            val attachedActivity: FragmentActivity = activity ?: return null
            val context: Context = attachedActivity
            val allPreferences = this.preferenceManager.createPreferenceScreen(context)
            val serviceCategory = CustomPreferenceCategory(context)
            serviceCategory.setTitle(R.string.quick_transfer_step_1_select_target)
            allPreferences.addPreference(serviceCategory)
            // Reset on every build so that a pending configuration from an earlier build cannot be
            // completed by callOnResume.
            unconfiguredConfiguration = null
            for (configurableWebService in AppPreferences.getSendServices()) {
                val servicePreference =
                    CustomSelectablePreference(
                        context
                    )
                // The entry shows as selected when the stored target converts with safeToLong to
                // this service's id; for example, target "3" marks the service whose id is 3.
                val autoTransfer = AppPreferences.getAutotransfer()
                if ((autoTransfer != null) && (configurableWebService.id == autoTransfer.target.safeToLong())) {
                    servicePreference.showSelection()
                }

                // Computer targets open the device scanner
                if (!configurableWebService.isWebService && configurableWebService.title.lowercase(
                        Locale.ROOT
                    ) == "computer"
                ) {
                    // Only non-web services whose title, lowercased with Locale.ROOT, equals
                    // "computer" take this branch, so "Computer" matches too.
                    val resId: Int? = configurableWebService.settingsIconResource()
                    if (resId!=null) servicePreference.setIcon(resId)
                    val title: String? = configurableWebService.serviceTitle()
                    if (title!=null) servicePreference.title = title

                    // The "service_" prefix keeps this key apart from the other branches, which
                    // use the bare service title or a configuration id.
                    servicePreference.key = "service_" + configurableWebService.title

                    // The scanner mode is set while the list is built, not when the entry is
                    // tapped.
                    PhotoSyncApp.setDeviceScannerMode(2)
                    servicePreference.setOnClickListener {
                        PhotoSyncApp.setSettingsService(configurableWebService)
                        try {
                            val extras = Bundle()
                            if (arguments != null) {
                                extras.putAll(arguments)
                            }
                            // The next fragment gets every incoming argument plus configStep
                            // raised by one; arriving with configStep 1 passes 2, and with no
                            // arguments passes 1.
                            extras.putInt("configStep", (if (arguments != null) arguments!!.getInt("configStep", 0) else 0) + 1)
                            (attachedActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                configurableWebService.deviceScannerFragement, extras
                            )
                        } catch (e: NullPointerException) {
                            // Only a NullPointerException is caught; it is logged with the
                            // fragment class name and the tap then does nothing more.
                            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                e, "Cannot open fragment " + configurableWebService.deviceScannerFragement + ": "))
                        }
                    }

                    allPreferences.addPreference(servicePreference)
                    // The computer entry is added here and skips the web-service handling below.
                    continue
                }

                // Configured web services: choose a configuration or browse for a target folder
                if (configurableWebService.isWebService && PhotoSyncApp.isServiceConfigured(configurableWebService)) {
                    // Services that are neither the computer target nor a configured web service
                    // fall through, and their preference is never added to the screen.
                    val currentConfigurations: List<ServiceConfiguration> =
                        AppPreferences.configuredConfigurationsForService(
                            configurableWebService
                        )
                    // More than one configuration pushes a chooser, exactly one is handled in
                    // place, and zero configurations leave the service off the list.
                    if (currentConfigurations.size>1) {
                        val resId: Int? = configurableWebService.settingsIconResource()
                        if (resId!=null) servicePreference.setIcon(resId)
                        val title: String? = configurableWebService.serviceTitle()
                        if (title!=null) servicePreference.title = title
                        // Keyed by the service title, while the single-configuration case below is
                        // keyed by its configuration id.
                        servicePreference.key = configurableWebService.title
                        servicePreference.setOnClickListener {
                            PhotoSyncApp.setSettingsService(configurableWebService)
                            try {
                                val extras = Bundle()
                                if (arguments != null) {
                                    extras.putAll(arguments)
                                }
                                extras.putInt("configStep", (if (arguments != null) arguments!!.getInt("configStep", 0) else 0) + 1)
                                (attachedActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                    AutoTransferTargetServiceConfigurationsFragment::class.java.name, extras
                                )
                            } catch (e: NullPointerException) {
                                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                    e, "Cannot open fragment AutoTransferTargetServiceConfigurationsFragment: "))
                            }
                        }
                        allPreferences.addPreference(servicePreference)
                    } else if (currentConfigurations.size==1) {
                        val currentConfiguration: ServiceConfiguration = currentConfigurations[0]
                        val resId: Int? = configurableWebService.settingsIconResource()
                        if (resId!=null) servicePreference.setIcon(resId)
                        val title: String? = configurableWebService.serviceTitle()
                        if (title!=null) servicePreference.title = title
                        servicePreference.key = currentConfiguration.id.toString()
                        servicePreference.setOnClickListener {
                            // An empty target folder means the configuration can't be used yet, so
                            // a folder must be picked first.
                            if (currentConfiguration.targetFolder.isEmpty()) {
                                // The configuration is set as both the settings and the active
                                // configuration before the browser starts, and it is remembered so
                                // callOnResume can complete the choice when this fragment comes
                                // back.
                                PhotoSyncApp.setSettingsServiceConfiguration(currentConfiguration)
                                PhotoSyncApp.setActiveServiceConfiguration(currentConfiguration)
                                unconfiguredConfiguration = currentConfiguration
                                val extras = Bundle()
                                // The browser is told which remote folder fragment to show and
                                // that it was started for a result; services that are not folder
                                // based also get "gallery" set to "1".
                                extras.putString("fragment", configurableWebService.remoteFolderBrowserFragment)
                                extras.putBoolean("isStartedForResult", true)
                                if (!configurableWebService.isFolderBased) {
                                    extras.putString("gallery", "1")
                                }
                                // The result goes to emptyResultContract and is not read here;
                                // completion is detected instead by callOnResume checking
                                // targetFolder.
                                this.activity?.let { activity ->
                                    activity.startTabletAwareActivity(
                                        FolderBrowserActivity::class.java, this.emptyResultContract, extras)
                                }
                                return@setOnClickListener
                            } else {
                                // Target and targetConfiguration are each written only when a
                                // current autotransfer setting exists, using the service id and
                                // the configuration id as strings.
                                if (PhotoSyncApp.getCurrentAutotransferSetting() != null) {
                                    PhotoSyncApp.getCurrentAutotransferSetting()!!.target = configurableWebService.id.toString()
                                }
                                if (PhotoSyncApp.getCurrentAutotransferSetting() != null) {
                                    PhotoSyncApp.getCurrentAutotransferSetting()!!.targetConfiguration = currentConfiguration.id.toString()
                                }

                                val extras = this.arguments
                                if (extras!=null) {
                                    // In the intro flow the user goes on to
                                    // AutoTransferTypesFragment with configStep raised by one;
                                    // otherwise, including when there are no arguments, the screen
                                    // is popped or closed.
                                    if (extras.getBoolean("isAutotransferIntro", false)) {
                                        val extras = Bundle()
                                        extras.putAll(this.arguments)
                                        extras.putInt("configStep", (this.arguments?.getInt("configStep", 0) ?: 0) + 1)
                                        (attachedActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                            AutoTransferTypesFragment::class.java.name, extras
                                        )
                                            return@setOnClickListener
                                    } else {
                                        (attachedActivity as CustomSettingsActivity).popOrClose()
                                    }
                                } else {
                                    (attachedActivity as CustomSettingsActivity).popOrClose()
                                }
                            }
                        }
                        allPreferences.addPreference(servicePreference)
                    }
                }
            }
            val descriptionPreference =
                CustomTextblockPreference(
                    context
                )
            var descriptionText: String? = resources.getString(R.string.quick_transfer_service_description)
            if (descriptionText != null) {
                // The description string is formatted with the app name before it becomes the text
                // block's title.
                descriptionText = String.format(descriptionText, PhotoSyncPrefs.appName())
                descriptionPreference.title = descriptionText
            }
            allPreferences.addPreference(descriptionPreference)
            return allPreferences
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (preferenceScreen?.sharedPreferences)?.registerOnSharedPreferenceChangeListener(this)
    }

    private fun callOnResume() {
        // Runs from onResume and whenever this fragment comes back to the top of the back stack,
        // so it must cope with running more than once.
        setActionBar(R.string.target.resourceTranslation(), true, false)

        if (unconfiguredConfiguration != null) {
            // While the pending configuration still has an empty folder nothing happens and it
            // stays pending, so a later resume checks it again.
            if (!unconfiguredConfiguration!!.targetFolder.isEmpty()) {
                if (PhotoSyncApp.getCurrentAutotransferSetting() != null) {
                    // Here the target comes from the configuration's service.targetId, while the
                    // click handler uses the service's id.
                    PhotoSyncApp.getCurrentAutotransferSetting()!!.target =
                        unconfiguredConfiguration!!.service.targetId.toString()
                }
                if (PhotoSyncApp.getCurrentAutotransferSetting() != null) {
                    PhotoSyncApp.getCurrentAutotransferSetting()?.targetConfiguration = unconfiguredConfiguration!!.id.toString()
                }
                // Cleared before navigating so that a second resume or back-stack change cannot
                // repeat the navigation.
                unconfiguredConfiguration = null
                // Without an activity the autotransfer setting has already been updated, but no
                // navigation takes place.
                val attachedActivity = activity ?: return
                val extras = arguments
                if (extras != null) {
                    if (extras.getBoolean("isAutotransferIntro", false)) {
                        val extras = Bundle()
                        extras.putAll(arguments)
                        // Same rule as the click handler: incoming configStep, or 0 when absent,
                        // plus one.
                        extras.putInt(
                            "configStep", (if (arguments != null) arguments!!.getInt(
                                "configStep", 0
                            ) else 0) + 1
                        )
                        (attachedActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                            AutoTransferTypesFragment::class.java.name, extras
                        )
                        return
                    } else {
                        (attachedActivity as CustomSettingsActivity).popOrClose()
                    }
                } else {
                    (attachedActivity as CustomSettingsActivity).popOrClose()
                }
            }
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Only when this fragment is again on top of the back stack is the pending choice checked.
        if (this.getOnTopOfStack()) {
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
        // Preferences are saved on every pause, after the listener is removed.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
