/*
 * Shows a settings screen with one color picker for the camera date color. onCreate takes the
 * settings service configuration, then createPreferenceHierarchy calls addEntries. addEntries
 * builds the picker on defaultScope and posts the screen changes to uiScope. The chosen color is
 * not stored here. onFragmentClose hands it back in a Bundle through
 * returnFromPrefFragmentListener, falling back to the initial color. The action bar title and the
 * shared-preference listener are set in onResume, and again when a back-stack change leaves this
 * fragment on top.
 */
package com.elsavo.photosync.services.camera

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomColorPickerPreference
import kotlinx.coroutines.launch

class CameraSettingsColorPickerFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener,
    FragmentCloseListener {

    companion object

    var colorPickerPref: CustomColorPickerPreference? = null

    /**
     * Read once when the instance is created; it is both the picker's initial color and the value
     * returned when nothing was picked.
     */
    private var valueColor : String = PhotoSyncPrefs.cameraDateColor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before createPreferenceHierarchy, because addEntries builds nothing
        // when serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sharedPref = preferenceScreen?.sharedPreferences
        if (sharedPref != null) {
            sharedPref.registerOnSharedPreferenceChangeListener(this)
        }

        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(this)
        }
    }

    override fun onFragmentClose(): Boolean {
        // Without an attached activity no Bundle is sent, but true is still returned.
        if (activity != null) {
            var b = Bundle()
            // Fall back to the initial color when nothing was picked
            colorPickerPref?.pickedColor?.let {
                b.putString("PREF_KEY_CAMERA_DATE_COLOR", it)
            } ?: b.putString("PREF_KEY_CAMERA_DATE_COLOR", valueColor)
            // The Bundle key matches the picker's preference key set in addEntries.
            returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(b)
        }
        return true
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // An existing root is reused, so entries are only added when the screen is first built.
        if (root == null) {
            activity?.let {
                root = preferenceManager.createPreferenceScreen(it)
                root?.let { prefScreen ->
                    addEntries(prefScreen)
                }
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // The preference object is built on defaultScope, while removeAll and addPreference are
        // each launched on uiScope, with removeAll launched first.
        defaultScope.launch {

            activity?.let { context ->
                serviceConfiguration?.let { serviceConfiguration ->

                    uiScope.launch{
                        screen.removeAll()
                    }

                    // Until this assignment runs, colorPickerPref is null and onFragmentClose
                    // sends valueColor instead.
                    colorPickerPref = CustomColorPickerPreference(context)
                    colorPickerPref?.key = "PREF_KEY_CAMERA_DATE_COLOR"
                    colorPickerPref?.setTitle(R.string.color)
                    colorPickerPref?.setInitialColor(valueColor)

                    colorPickerPref?.let { colorPickerPref ->
                        uiScope.launch{
                            screen.addPreference(colorPickerPref)
                        }
                    }
                }
            }
        }
    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.color), true, false)
        val sharedPref = preferenceScreen?.sharedPreferences
        if (sharedPref != null) {
            sharedPref.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Title and listener are reapplied only when this fragment ends up on top after a
        // back-stack change.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        val sharedPref = preferenceScreen?.sharedPreferences
        if (sharedPref != null) {
            sharedPref.registerOnSharedPreferenceChangeListener(this)
        }
        // Registration happens both here and inside callOnResume.
        callOnResume()
    }

    override fun onPause() {
        super.onPause()

        val sharedPref = preferenceScreen?.sharedPreferences
        if (sharedPref != null) {
            sharedPref.unregisterOnSharedPreferenceChangeListener(this)
        }

        // Preferences are saved on every pause, even though the color itself is passed back
        // through the Bundle.
        PhotoSyncPrefs.save()

    }

    override fun populateSettings() {
        uiScope.launch{

            serviceConfiguration?.let {
                activity?.let {

                }
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
