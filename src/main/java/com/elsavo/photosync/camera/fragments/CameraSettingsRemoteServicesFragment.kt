/*
 * Builds the list where the user picks the remote target for camera transfers: a "none" entry, one
 * entry per non-web service, and, for each configured web service, one entry that either opens a
 * further screen (several configurations) or selects its only configuration. Picking a target
 * writes string preferences through PhotoSyncPrefs (target id, configuration id, display name) and
 * closes the screen. Each time the fragment resumes or returns to the top of the back stack, the
 * entry matching the stored target is highlighted. If the only configuration has no target folder
 * yet, it is stored in unconfiguredConfiguration and the folder browser is opened. The next resume
 * commits that configuration once a folder exists and pops two fragments.
 */
package com.elsavo.photosync.camera.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.serviceTitle
import com.elsavo.extensions.settingsIconResource
import com.elsavo.extensions.startTabletAwareActivity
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
import com.elsavo.photosync.settings.views.CustomTextblockPreference
import org.apache.log4j.Logger

class CameraSettingsRemoteServicesFragment : PhotoSyncPreferenceFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Configuration whose folder browser was launched from this list and whose selection is still
     * open; it is read in callOnResume and reset whenever the hierarchy is rebuilt.
     */
    private var unconfiguredConfiguration: ServiceConfiguration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // createPreferenceHierarchy returns null when the fragment has no activity, so the screen
        // may be null at this point.
        preferenceScreen = createPreferenceHierarchy()

        setAllowDividerAfterLastItem(false)
    }

    /**
     * Creates a fresh root screen bound to the current activity and fills it through addEntries,
     * which reads this.root and so must run after root is assigned.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {

        // Clears any pending configuration so that a new hierarchy never commits a folder choice
        // started from an earlier one.
        unconfiguredConfiguration = null

        activity?.let {
            this.root = preferenceManager.createPreferenceScreen(it)

            addEntries()
        }

        return this.root
    }

    /**
     * Rebuilds every entry from the current services and configurations. The keys set here are
     * "service_none", "service_" plus title, the bare title, or a configuration id, and
     * updateSettings finds entries by these same keys, so the two methods must change together.
     */
    fun addEntries() {

        // Runs before the early returns, so an old root is emptied even when there is no activity
        // to rebuild with.
        root?.removeAll()

        val activity = activity ?: return
        val root = this.root ?: return
        val context: Context = activity

        val categoryPreference = CustomPreferenceCategory(context)
        categoryPreference.setTitle(R.string.remote_target)
        root.addPreference(categoryPreference)

        val preference = CustomSelectablePreference(context)
        preference.setIcon(R.drawable.forbidden_fullsize)
        preference.key = "service_none"
        preference.icon?.setTintList(PhotoSyncApp.buttonImageColorStateList(R.color.TBAlbumNoneColorLight, R.color.TBAlbumNoneColorDark))

        preference.setTitle(resourceTranslation(R.string.target_none))
        // Stores the literal "none" as target, which is the value updateSettings checks for,
        // together with the translated label as the name.
        preference.setOnClickListener { _ -> run {
            PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target", "none")
            PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target_name", resourceTranslation(R.string.target_none))

            (activity as CameraSettingsActivity).popOrClose()

        } }

        root.addPreference(preference)

        // Category with an empty title, placed between the "none" entry and the service entries.
        val categoryPreference2 = CustomPreferenceCategory(context)
        categoryPreference2.setTitle("")
        root.addPreference(categoryPreference2)

        AppPreferences.sendServices.forEach { service ->

            val serviceEntryPreference = CustomSelectablePreference(context)

            // Non-web services never store a selection here; their click only opens the service's
            // device scanner fragment.
            if (!service.isWebService) {

                service.settingsIconResource()?.let {
                    serviceEntryPreference.setIcon(it)
                }
                service.serviceTitle()?.let { serviceEntryPreference.setTitle(it) }
                serviceEntryPreference.key = "service_" + service.title

                // Set device scanner mode
                PhotoSyncApp.setDeviceScannerMode(3)

                serviceEntryPreference.setOnClickListener { _ ->
                    run {
                        PhotoSyncApp.setSettingsService(service)
                        // A NullPointerException while pushing the fragment is logged and the list
                        // stays visible.
                        try {
                            (activity as CameraSettingsActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                service.deviceScannerFragement,
                                null
                            )
                        } catch (e:NullPointerException) {
                            Logger.getLogger(TAG)
                                .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment " + service.deviceScannerFragement + ": "))
                        }
                    }
                }

                root.addPreference(serviceEntryPreference)

            } else {

                // Web services that are not configured get no entry, and neither do configured
                // ones with zero configurations, because neither size branch matches.
                if (PhotoSyncApp.isServiceConfigured(service)) {
                    val serviceConfigurations = AppPreferences.configuredConfigurationsForService(service)
                    if (serviceConfigurations.size > 1) {
                        service.settingsIconResource()?.let {
                            serviceEntryPreference.setIcon(it)
                        }
                        service.serviceTitle()?.let { serviceEntryPreference.setTitle(it) }

                        // Bare title with no prefix, which updateSettings matches via
                        // service.title!!.
                        serviceEntryPreference.key = service.title
                        serviceEntryPreference.setOnClickListener { _ ->
                            run {
                                PhotoSyncApp.setSettingsService(service)
                                // When forceProRestrictions is true, the quality fragment opens
                                // instead of the list of configurations.
                                if (PhotoSyncPrefs.forceProRestrictions(service)) {
                                    try {
                                        (activity as CameraSettingsActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                            "com.elsavo.photosync.camera.fragments.QuickTransferTargetServiceQualityFragment",
                                            null
                                        )
                                    } catch (e:NullPointerException) {
                                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment QuickTransferTargetServiceQualityFragment: "))
                                    }
                                } else {
                                    try {
                                        (activity as CameraSettingsActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                            "com.elsavo.photosync.camera.fragments.CameraSettingsRemoteServiceConfigurationsFragment",
                                            null
                                        )
                                    } catch (e:NullPointerException) {
                                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment CameraSettingsRemoteServiceConfigurationsFragment: "))
                                    }
                                }
                            }
                        }

                        root.addPreference(serviceEntryPreference)

                    } else if (serviceConfigurations.size == 1) {
                        val serviceConfiguration: ServiceConfiguration =
                            serviceConfigurations.get(0)
                        service.settingsIconResource()?.let {
                            serviceEntryPreference.setIcon(it)
                        }
                        service.serviceTitle()?.let { serviceEntryPreference.setTitle(it) }

                        // Key is the configuration id as text, for example id 42 becomes "42",
                        // matching the lookup in updateSettings.
                        serviceEntryPreference.key = serviceConfiguration.id.toString()
                        serviceEntryPreference.setOnClickListener { _ ->
                            run {
                                PhotoSyncApp.setSettingsService(service)

                                // With no target folder the selection cannot be completed yet. The
                                // configuration becomes the settings and active configuration, is
                                // remembered as pending, and the folder browser opens.
                                // callOnResume completes the selection.
                                if (serviceConfiguration.targetFolder.isEmpty()) {
                                    PhotoSyncApp.setSettingsServiceConfiguration(serviceConfiguration)
                                    PhotoSyncApp.setActiveServiceConfiguration(serviceConfiguration)

                                    unconfiguredConfiguration = serviceConfiguration

                                    var bundle = Bundle()
                                    // The bundle tells the browser which fragment to show and that
                                    // it was started for a result. It also sets "gallery" to "1"
                                    // for services that are not folder based.
                                    bundle.putString("fragment", service.remoteFolderBrowserFragment)
                                    bundle.putBoolean("isStartedForResult", true)
                                    if (!service.isFolderBased) {
                                        bundle.putString("gallery", "1")
                                    }

                                    this.activity?.let {
                                        startTabletAwareActivity(
                                            it,
                                            FolderBrowserActivity::class.java,
                                            emptyResultContract, bundle
                                        )
                                    }

                                } else {
                                    // The target is the service's targetId, not the configuration
                                    // id, which is stored separately under its own key.
                                    PhotoSyncPrefs.setStringPreference(
                                        "pref_key_camera_remote_target",
                                        serviceConfiguration.service.targetId.toString()
                                    )
                                    PhotoSyncPrefs.setStringPreference(
                                        "pref_key_camera_remote_target_configuration",
                                        serviceConfiguration.id.toString()
                                    )
                                    PhotoSyncPrefs.setStringPreference(
                                        "pref_key_camera_remote_target_name",
                                        serviceConfiguration.configurationIdentifier
                                    )

                                    (activity as CameraSettingsActivity).popOrClose()
                                }
                            }
                        }

                        root.addPreference(serviceEntryPreference)

                    }
                }

            }

        }

        // Text
        val textPreference = CustomTextblockPreference(context)
        // The description string is formatted with the app name as its single argument.
        val text = String.format(resources.getString(R.string.quick_transfer_service_description), PhotoSyncPrefs.appName())
        textPreference.setTitle(text)
        root.addPreference(textPreference)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

    }

    /**
     * The toolbar home button pops this fragment or closes the activity instead of using the
     * default handling.
     */
    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.let {
                (it as CameraSettingsActivity).popOrClose()
            }
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Highlights the entry for the stored target. Example: stored "7" makes serviceWithId(7) the
     * service, and its entry is found by the same key scheme addEntries used. A stored value that
     * is not a number throws NumberFormatException, which is swallowed, so nothing is highlighted.
     */
    private fun updateSettings() {

        val root = root ?: return

        val serviceEntry = PhotoSyncPrefs.getStringPreference("pref_key_camera_remote_target", "none")
        if (serviceEntry == "none") {
            val preference = root.findPreference<CustomSelectablePreference>("service_none")
            preference?.showSelection()
        } else {

            try {
                // A null result, when no service has that id, also leaves every entry
                // unhighlighted.
                val service = AppPreferences.serviceWithId(serviceEntry.toLong())

                if (service != null) {
                    if (!service.isWebService) {
                        val preference = root.findPreference<CustomSelectablePreference>("service_" + service.title)
                        preference?.showSelection()
                    } else {
                        if (PhotoSyncApp.isServiceConfigured(service)) {
                            val serviceConfigurations = AppPreferences.configuredConfigurationsForService(service)
                            if (serviceConfigurations.size > 1) {
                                val preference = root.findPreference<CustomSelectablePreference>(service.title!!)
                                preference?.showSelection()
                            } else if (serviceConfigurations.size == 1) {
                                // With one configuration its entry is highlighted without
                                // comparing against the stored configuration id.
                                val serviceConfiguration = serviceConfigurations.get(0)
                                val preference = root.findPreference<CustomSelectablePreference>(serviceConfiguration.id.toString())
                                preference?.showSelection()
                            }
                        }
                    }
                }

            } catch (e: NumberFormatException) {}

        }

    }

    /**
     * Shared by onResume and backStackChanged: sets the title, refreshes the highlight, then
     * completes a pending folder selection.
     */
    private fun callOnResume() {

        setActionBar(resourceTranslation(R.string.select_target), true, false)
        updateSettings()

        val serviceConfiguration = unconfiguredConfiguration
        if (serviceConfiguration != null) {
            // A non-empty folder means the user picked one in the browser. The same three
            // preferences as a direct selection are written, and both this list and the fragment
            // beneath it are popped. An empty folder leaves the configuration pending.
            if (serviceConfiguration.targetFolder.length > 0) {

                PhotoSyncPrefs.setStringPreference(
                    "pref_key_camera_remote_target",
                    serviceConfiguration.service.targetId.toString()
                )
                PhotoSyncPrefs.setStringPreference(
                    "pref_key_camera_remote_target_configuration",
                    serviceConfiguration.id.toString()
                )
                PhotoSyncPrefs.setStringPreference(
                    "pref_key_camera_remote_target_name",
                    serviceConfiguration.configurationIdentifier
                )

                // Close 2 fragments on the stack
                activity?.let {
                    (it as CustomSettingsActivity).popOrClose(2)
                }
            }
        }

    }

    /**
     * Returning to this fragment after a fragment pushed above it is removed goes through here, so
     * the title, highlight and pending selection are refreshed then as well.
     */
    override fun backStackChanged() {
        super.backStackChanged()

        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered here and unregistered in onPause, so the listener is only attached while the
        // fragment is resumed.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        callOnResume()

    }

    override fun onPause() {
        super.onPause()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

    }

    /**
     * Changes are received but ignored; the highlight is refreshed only through callOnResume.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    companion object {

        val TAG = "CameraSettingsRemoteServicesFragment"

    }

}
