/*
 * Lets the user pick one of three camera date formats, stored as 0, 1 or 2 in valueFormat.
 * onCreate builds the screen once through createPreferenceHierarchy and addEntries, which creates
 * three selectable entries off the UI thread and adds them on uiScope. A click on an entry sets
 * valueFormat and moves the selection mark to it. When the fragment closes, onFragmentClose hands
 * valueFormat back in a Bundle. Nothing here writes the choice into PhotoSyncPrefs.
 */
package com.elsavo.photosync.services.camera

import android.os.Bundle
import android.content.SharedPreferences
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

class CameraSettingsDateFormatFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {

    var colorPickerPref: CustomColorPickerPreference? = null

    /**
     * Starts from the stored format. Only clicks on the three entries change it, and each click
     * sets the number of that entry: 0, 1 or 2.
     */
    var valueFormat = PhotoSyncPrefs.getCameraWriteDateFormat()

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before createPreferenceHierarchy runs, because addEntries builds nothing while
        // serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        // Registers this fragment with the host so it can call onFragmentClose. The cast throws
        // ClassCastException if the host is not a SettingsActivity.
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(this)
        }
    }

    override fun onFragmentClose(): Boolean {
        activity?.let {
            val returnData = Bundle()
            // The receiving listener reads the choice under this key. For example, after a click
            // on the date-only entry the Bundle carries 1.
            returnData.putInt("PREF_KEY_CAMERA_DATE_FORMAT", valueFormat)
            returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(returnData)
        }
        // Returns true even when activity is null and nothing was sent.
        return true
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // Builds the screen only on the first call and returns the cached root after that. If
        // activity is null, root stays null, so a later call tries again.
        if (root == null) {
            root = activity?.let {
                preferenceManager.createPreferenceScreen(it).also { screen ->
                    addEntries(screen)
                }
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            activity?.let { context ->
                serviceConfiguration?.let {


                    // Clears the screen first so a rebuild does not add duplicate entries. This
                    // relies on uiScope running the removeAll launch before the three
                    // addPreference launches.
                    uiScope.launch {
                        screen.removeAll()
                    }

                    val formatDateTime = CustomSelectablePreference(context)
                    formatDateTime.key = "formatDateTime"
                    formatDateTime.title = resourceTranslation(R.string.format_date_time)
                    // Marks the entry that matches the stored value. A value outside 0 to 2 leaves
                    // no entry marked.
                    if (valueFormat == 0) {
                        formatDateTime.showSelection()
                    }
                    formatDateTime.setOnClickListener {
                        valueFormat = 0
                        // Clears the existing marks on the screen first, then marks the clicked
                        // entry, so only one choice appears selected.
                        removePreferenceSelection(screen)
                        formatDateTime.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(formatDateTime)
                    }

                    val formatDate = CustomSelectablePreference(context)
                    formatDate.key = "formatDate"
                    formatDate.title = resourceTranslation(R.string.format_date_only)
                    if (valueFormat == 1) {
                        formatDate.showSelection()
                    }
                    formatDate.setOnClickListener {
                        valueFormat = 1
                        removePreferenceSelection(screen)
                        formatDate.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(formatDate)
                    }

                    val formatTime = CustomSelectablePreference(context)
                    formatTime.key = "formatTime"
                    formatTime.title = resourceTranslation(R.string.format_time_only)
                    if (valueFormat == 2) {
                        formatTime.showSelection()
                    }
                    formatTime.setOnClickListener {
                        valueFormat = 2
                        removePreferenceSelection(screen)
                        formatTime.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(formatTime)
                    }
                }
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.format), true, false)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Refreshes the action bar when a back-stack change brings this fragment back to the top
        // without a lifecycle resume.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        // callOnResume registers the listener again. SharedPreferences keeps its listeners in a
        // map, so the second registration has no extra effect.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        callOnResume()
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Saves PhotoSyncPrefs on every pause, whatever the selection.
        PhotoSyncPrefs.save()
    }

    override fun populateSettings() {
        uiScope.launch {
            serviceConfiguration?.let {

                activity?.let {
                }
            }
        }
    }
}
