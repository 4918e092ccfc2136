/*
 * Shows a settings screen for picking the corner where the camera date is drawn, and hands the
 * chosen index back when the fragment closes. Indices are 0 top-left, 1 top-right, 2 bottom-left
 * and 3 bottom-right. onCreate builds the screen once. addEntries fills it from defaultScope and
 * posts each screen change to uiScope. A click on an entry updates valuePosition and moves the
 * selection mark, and onFragmentClose then returns that value in a Bundle.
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
import com.elsavo.photosync.settings.views.CustomSelectablePreference

import kotlinx.coroutines.launch

class CameraSettingsDatePositionFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {

    var colorPickerPref: CustomColorPickerPreference? = null

    /**
     * Read from PhotoSyncPrefs once, when the fragment is created. Clicks change only this field.
     * The code here never writes it back to PhotoSyncPrefs, so the new value leaves only through
     * the Bundle built in onFragmentClose.
     */
    var valuePosition = PhotoSyncPrefs.cameraWriteDatePosition

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before createPreferenceHierarchy runs, because addEntries adds nothing while
        // serviceConfiguration is null.
        this.serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        preferenceScreen = this.createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        // Registering as the activity's close listener is what lets onFragmentClose hand the
        // selection back to the caller.
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(this)
        }
    }

    /**
     * Returns true on both paths. The Bundle is sent only while an activity is attached, so
     * choosing bottom-left sends PREF_KEY_CAMERA_DATE_POSITION = 2.
     */
    override fun onFragmentClose():Boolean {
        activity?.let {
            val b = Bundle()
            b.putInt("PREF_KEY_CAMERA_DATE_POSITION", valuePosition)
            returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(b)
            return true
        }
        return true
    }

    /**
     * Builds the screen once and caches it in root, so later calls return the same screen. Returns
     * null if no activity is attached on the first call.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // Root
        if (root == null) {
            activity?.let {
                root = preferenceManager.createPreferenceScreen(it)

                root?.let { screen -> addEntries(screen) }
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // Entries are created on the background scope, but every change to the screen goes through
        // uiScope. removeAll is launched first so that a rebuild clears the old entries before the
        // four new ones are added.
        defaultScope.launch {
            activity?.let { activity ->
                serviceConfiguration?.let {
                    uiScope.launch {
                        screen.removeAll()
                    }

                    val catOverlays = CustomSelectablePreference(activity)
                    catOverlays.key = "posTopLeft"
                    catOverlays.title = "⌜ " + resourceTranslation(R.string.top_left)
                    // The starting mark comes from valuePosition. A value outside 0 to 3 leaves no
                    // entry marked until the user clicks one.
                    if (valuePosition == 0) {
                        catOverlays.showSelection()
                    }
                    // The same pattern repeats for indices 1, 2 and 3. The handler stores the
                    // index, clears the marks on the screen's entries, then marks this entry, so
                    // only one entry stays marked.
                    catOverlays.setOnClickListener {
                        valuePosition = 0
                        removePreferenceSelection(screen)
                        catOverlays.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(catOverlays)
                    }

                    val catExpression = CustomSelectablePreference(activity)
                    catExpression.key = "posTopRight"
                    catExpression.title = "⌝ " + resourceTranslation(R.string.top_right)
                    if (valuePosition == 1) {
                        catExpression.showSelection()
                    }
                    catExpression.setOnClickListener {
                        valuePosition = 1
                        removePreferenceSelection(screen)
                        catExpression.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(catExpression)
                    }

                    val catLandmarks = CustomSelectablePreference(activity)
                    catLandmarks.key = "posBottomLeft"
                    catLandmarks.title = "⌞ " + resourceTranslation(R.string.bottom_left)
                    if (valuePosition == 2) {
                        catLandmarks.showSelection()
                    }
                    catLandmarks.setOnClickListener {
                        valuePosition = 2
                        removePreferenceSelection(screen)
                        catLandmarks.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(catLandmarks)
                    }

                    val catRegistration = CustomSelectablePreference(activity)
                    catRegistration.key = "posBottomRight"
                    catRegistration.title = "⌟ " + resourceTranslation(R.string.bottom_right)
                    if (valuePosition == 3) {
                        catRegistration.showSelection()
                    }
                    catRegistration.setOnClickListener {
                        valuePosition = 3
                        removePreferenceSelection(screen)
                        catRegistration.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(catRegistration)
                    }

                }
            }
        }
    }

    /**
     * The handler is empty, so the listener registrations in this class do not change how it
     * behaves.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Shared by onResume and backStackChanged, so the action bar title is set again whenever this
     * fragment becomes visible.
     */
    private fun callOnResume() {

        setActionBar(resourceTranslation(R.string.position), true, false)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Runs only while this fragment is on top, so that another fragment's title is not
        // overwritten.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Persists PhotoSyncPrefs as it stands. A changed valuePosition is not part of this save,
        // because it is never copied into PhotoSyncPrefs here.
        PhotoSyncPrefs.save()
    }

    override fun populateSettings() {
        uiScope.launch {
            serviceConfiguration?.let {
                activity?.let { it ->

                }
            }
        }
    }

    companion object {

    }
}
