/*
 * Lets the user pick which configured receive service a shortcut will use, as one step in building
 * a receive shortcut. The shortcut id, service id and service-configuration id arrive as fragment
 * arguments, and onCreate builds the list once from them. Tapping a service moves the selection
 * mark to its row. It also pushes the configuration-choosing fragment with the same three ids, the
 * service id replaced by the tapped one. selectedPreference remembers the marked row so that the
 * next tap can clear it.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.serviceTitle
import com.elsavo.extensions.settingsIconResource
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

class ShortcutsAddReceiveServicesFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Row currently showing the selection mark; null until a row matches shortcut_service or the
     * user taps one.
     */
    var selectedPreference: CustomSelectablePreference? = null

    /**
     * Ids carried through the shortcut flow; each stays 0 when arguments are missing or lack its
     * key, because Bundle.getLong defaults to 0.
     */
    var shortcut_id: Long = 0
    var shortcut_service: Long = 0
    var shortcut_serviceconfiguration: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            shortcut_id = args.getLong("shortcut_id")
            shortcut_service = args.getLong("shortcut_service")
            shortcut_serviceconfiguration = args.getLong("shortcut_serviceconf")
        }

        allowDividerAfterLastItem = false
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Returns null when the fragment has no activity, leaving the screen unset. Otherwise it
     * builds, in order, a heading, one selectable row per configured receive service and a closing
     * description block.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity ?: return null

        val root = preferenceManager.createPreferenceScreen(activity)

        val cat = CustomPreferenceCategory(activity)
        cat.setTitle(R.string.shortcuts_receive_step_1_select_target)
        root.addPreference(cat)

        val supportedServices = AppPreferences.configuredReceiveWebServices

        for (service in supportedServices) {
            val selectablePref = CustomSelectablePreference(activity)

            // Pre-marks the row of the service already stored on the shortcut: opening with
            // shortcut_service = 5 marks the row whose service id is 5.
            if (service.id == shortcut_service) {
                selectedPreference = selectablePref
                selectablePref.showSelection()
            }

            if (!PhotoSyncApp.isServiceConfigured(service)) {
                continue
            }

            AppPreferences.configuredConfigurationsForService(service)
            service.serviceTitle()?.let { selectablePref.setTitle(it) }

            // The premium badge is shown only when no purchase unlocks the service
            if (PhotoSyncPrefs.billingHelper().hasPremium || PhotoSyncPrefs.billingHelper().hasPremiumCross || PhotoSyncPrefs.billingHelper().hasAutotransferSupport || PhotoSyncPrefs.billingHelper().hasBundleSupport || PhotoSyncPrefs.isValidService(service)) {
                selectablePref.hidePremiumBadge()
            } else {
                selectablePref.showPremiumBadge()
            }

            service.settingsIconResource()?.let { selectablePref.setIcon(it) }
            // The service title serves as this row's preference key.
            selectablePref.key = service.title

            val fService = service
            selectablePref.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Records the tapped service app-wide and updates shortcut_service, so the
                    // bundle below carries the new choice while the shortcut id and configuration
                    // id pass through unchanged.
                    PhotoSyncApp.setSettingsService(fService)

                    shortcut_service = fService.id

                    // The mark swap runs in uiScope: the old row is cleared first, then the tapped
                    // row is marked and remembered for the next tap.
                    uiScope.launch {
                        if (selectedPreference != null) {
                            selectedPreference?.hideSelection()
                        }

                        selectablePref.showSelection()

                        selectedPreference = selectablePref
                    }

                    // A NullPointerException while opening the configuration step is logged under
                    // TAG, and the user stays on this list.
                    try {
                        val bundle_service = Bundle()
                        bundle_service.putLong("shortcut_id", shortcut_id)
                        bundle_service.putLong("shortcut_service", shortcut_service)
                        bundle_service.putLong("shortcut_serviceconf", shortcut_serviceconfiguration)

                        (activity as SettingsActivity).pushPreferenceFragmentWithClassname(ShortcutsAddReceiveServiceConfigurationsFragment::class.java.name, bundle_service)
                    } catch (e: NullPointerException) {
                        Logger.getLogger(TAG).error("${PhotoSyncApp.logInfo}${PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ShortcutsAddReceiveServiceConfigurationsFragment: ")}")
                    }
                }
            })

            root.addPreference(selectablePref)
        }

        val textPref = CustomTextblockPreference(activity)
        // The description resource is a format string, filled in with the app name before it is
        // shown.
        var title = resources.getString(R.string.shortcuts_receive_service_description)
        title = String.format(title, PhotoSyncPrefs.appName())

        textPref.setTitle(title)

        root.addPreference(textPref)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val screen = preferenceScreen
        // Listening starts here and is registered again in onResume; onPause removes it.
        screen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button steps back through SettingsActivity; any other item goes to the
        // superclass handling.
        when (item.itemId) {
            android.R.id.home -> {
                activity?.let { (it as SettingsActivity).popOrClose() }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Sets the action bar title to the translated receive label each time the fragment
        // resumes.
        setActionBar(resourceTranslation(R.string.receive), true, false)

        val screen = preferenceScreen
        screen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        val screen = preferenceScreen
        screen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Changes are delivered here but nothing is done with them.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    companion object {
        val TAG: String = "ShortcutsAddReceiveServicesFragment"
    }
}
