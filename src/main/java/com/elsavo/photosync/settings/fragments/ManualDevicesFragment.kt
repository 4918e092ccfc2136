/*
 * Lists the user's manually added devices as editable, deletable preference entries under one
 * category. onCreate marks the fragment as editable and builds the root screen. addEntries clears
 * the root and refills it from AppPreferences.manualDevices, so it can be called again to refresh
 * the list. A delete click removes the device, leaves edit mode once the list is empty, and
 * rebuilds the entries. onPause saves PhotoSyncPrefs, so changes are persisted when the screen
 * goes to the background.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ManualDevice
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import kotlinx.coroutines.launch

class ManualDevicesFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isEditable = true
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * The root is only (re)built when an activity is attached, because addEntries needs it as the
     * context for the preference views.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { activity ->
            root = preferenceManager.createPreferenceScreen(activity)
            addEntries()
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        setActionBar(resourceTranslation(R.string.manage_manual_devices), true, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(pref: SharedPreferences, key: String) {

    }

    override fun onResume() {
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        super.onResume();
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * This is true while at least one manual device exists. The delete handler uses it to decide
     * whether edit mode should stay on.
     */
    override val hasEditableContent: Boolean
        get() = AppPreferences.manualDevices.size > 0

    private var deviceToRemove: ManualDevice? = null
    /**
     * The root is cleared first, so repeated calls after a deletion do not duplicate the category
     * or entries.
     */
    internal fun addEntries() {
        activity?.let { activity ->
            root?.let { root ->
                root.removeAll()

                val cat = CustomPreferenceCategory(activity)
                cat.setTitle(R.string.manual_devices)
                root.addPreference(cat)

                val manualDevices = AppPreferences.manualDevices
                val count = manualDevices.size
                for (i in 0 until count) {
                    val device = manualDevices[i]
                    val pref = CustomEditablePreference(activity)
                    pref.setCanDelete(true)
                    // The key is derived from the device id, so each device gets its own distinct
                    // key.
                    pref.key = "manualDevice_${device.id}"
                    pref.title = device.devicename
                    val model = device.system
                    // The icon is chosen from the lowercase prefix of device.system. iPhone, iPad,
                    // iPod and Android phone entries get "picker_iphone", Mac and Windows entries
                    // get "picker_computer", and Android devices whose devicetype is "tablet" get
                    // "picker_ipad". Any other system leaves drawableName empty, and no icon is
                    // set.
                    var drawableName = ""
                    var deviceImageName = "picker_iphone"
                    if (model.lowercase().startsWith("iphone")) {
                        drawableName = deviceImageName
                    } else if (model.lowercase().startsWith("ipad")) {
                        drawableName = deviceImageName
                    } else if (model.lowercase().startsWith("ipod")) {
                        drawableName = deviceImageName
                    } else if (model.lowercase().startsWith("mac")) {
                        drawableName = "picker_computer"
                    } else if (model.lowercase().startsWith("win")) {
                        drawableName = "picker_computer"
                    } else if (model.lowercase().startsWith("android")) {
                        if (device.devicetype == "tablet") {
                            drawableName = "picker_ipad"
                        } else {
                            drawableName = deviceImageName
                        }
                    }

                    if (drawableName.count() > 0) {
                        // The drawable is looked up by name at runtime with the current theme
                        // suffix appended, so each theme can supply its own variant of the icon.
                        pref.setIcon(resources.getIdentifier(
                            drawableName + PhotoSyncApp.getThemeSuffix(), "drawable",
                            activity.packageName))
                    }

                    // For a device with port 8080, the summary ends in "Port: 8080". The port is
                    // formatted with %d, so it must be an integer.
                    pref.summary = String.format("Address: %1\$s, Port: %2\$d", device.address, device.port)
                    // New entries copy the activity's current edit mode, so a rebuild during
                    // editing keeps showing the delete buttons.
                    pref.editMode = ((activity) as SettingsActivity).editMode
                    pref.setDeleteButtonClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The device is looked up again by id at click time, so a device that
                            // is already gone makes the click do nothing.
                            AppPreferences.manualDeviceWithId(device.id)?.let { device ->
                                activity.let {
                                    device.delete()
                                }
                                // When the last device was deleted, edit mode is switched off and
                                // the edit toolbar slides out, because nothing is left to edit.
                                if (!hasEditableContent) {
                                    (activity as SettingsActivity).editMode = false
                                    (requireActivity() as SettingsActivity).slideOutEditToolbar()
                                }
                                // The list is rebuilt on uiScope after the deletion, so the
                                // removed device's entry disappears.
                                uiScope.launch {
                                    addEntries()
                                }
                            }
                        }
                    })
                    root.addPreference(pref)
                }
            }
        }
    }

}
