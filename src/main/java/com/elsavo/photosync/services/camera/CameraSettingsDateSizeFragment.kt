/*
 * Shows a picker of five mutually exclusive camera date sizes, held as an index from 0 (very
 * small) to 4 (very large) in valueSize. onCreate builds the screen once, and addEntries fills it
 * from a background coroutine while handing each change to the screen to the UI scope. Clicking an
 * option stores its index, clears the other marks and marks itself. When the activity reports the
 * fragment closing, the index goes back to the caller in a Bundle; nothing here writes it to
 * PhotoSyncPrefs.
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
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import kotlinx.coroutines.launch

class CameraSettingsDateSizeFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {

    /**
     * Read once when the instance is created. The click handlers overwrite it, and onFragmentClose
     * returns whatever it holds at that point.
     */
    var valueSize = PhotoSyncPrefs.cameraDateSize

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before the hierarchy is built, because addEntries adds nothing while
        // serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var sp = preferenceScreen?.sharedPreferences
        if (sp != null) sp.registerOnSharedPreferenceChangeListener(this)
        val mActivity = activity
        if (mActivity != null) {
            (mActivity as SettingsActivity).setFragmentCloseListener(this)
        }
    }

    override fun onFragmentClose(): Boolean {
        val mActivity = activity
        if (mActivity != null) {
            val result = Bundle()
            // Example: after tapping the Large option, the Bundle carries 3 under this key.
            // Nothing is sent when the fragment has no activity, yet true is still returned.
            result.putInt("PREF_KEY_CAMERA_DATE_SIZE", valueSize)
            returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(result)
        }
        return true
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // The root is reused, so entries are built at most once per root. With no activity, root
        // stays null and a later call tries again.
        if (root == null) {
            val mActivity = activity
            if (mActivity != null) {
                root = preferenceManager.createPreferenceScreen(mActivity)
                root?.let {
                    addEntries(it)
                }
            }
        }

        return root
    }

    override fun addEntries(screen: PreferenceScreen) {

        // Returns before the entries exist. The preferences are created off the UI thread, but
        // removeAll and every addPreference are posted to uiScope so that the preference screen is
        // only changed there.
        defaultScope.launch {

            activity?.let { activity ->
                serviceConfiguration?.let { serviceConfiguration ->
                    uiScope.launch {
                        screen.removeAll()
                    }

                    val sizeVerySmall = CustomSelectablePreference(activity)
                    sizeVerySmall.key = "sizeVerySmall"
                    sizeVerySmall.title = R.string.font_very_small.resourceTranslation()
                    // The initial mark follows valueSize. A stored value outside 0..4 leaves no
                    // option marked.
                    if (valueSize == 0)
                        sizeVerySmall.showSelection()
                    sizeVerySmall.setOnClickListener {
                        valueSize = 0
                        // Clears the existing mark before this option marks itself, so that
                        // exactly one option appears selected.
                        removePreferenceSelection(screen)
                        sizeVerySmall.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(sizeVerySmall)
                    }

                    val sizeSmall = CustomSelectablePreference(activity)
                    sizeSmall.key = "sizeSmall"
                    sizeSmall.title = R.string.font_small.resourceTranslation()
                    if (valueSize == 1)
                        sizeSmall.showSelection()
                    sizeSmall.setOnClickListener {
                        valueSize = 1
                        removePreferenceSelection(screen)
                        sizeSmall.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(sizeSmall)
                    }

                    val sizeMedium = CustomSelectablePreference(activity)
                    sizeMedium.key = "sizeMedium"
                    sizeMedium.title = R.string.font_medium.resourceTranslation()
                    if (valueSize == 2)
                        sizeMedium.showSelection()
                    sizeMedium.setOnClickListener {
                        valueSize = 2
                        removePreferenceSelection(screen)
                        sizeMedium.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(sizeMedium)
                    }

                    val sizeLarge = CustomSelectablePreference(activity)
                    sizeLarge.key = "sizeLarge"
                    sizeLarge.title = R.string.font_large.resourceTranslation()
                    if (valueSize == 3)
                        sizeLarge.showSelection()
                    sizeLarge.setOnClickListener {
                        valueSize = 3
                        removePreferenceSelection(screen)
                        sizeLarge.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(sizeLarge)
                    }

                    val sizeVeryLarge = CustomSelectablePreference(activity)
                    sizeVeryLarge.key = "sizeVeryLarge"
                    sizeVeryLarge.title = R.string.font_very_large.resourceTranslation()
                    if (valueSize == 4)
                        sizeVeryLarge.showSelection()
                    sizeVeryLarge.setOnClickListener {
                        valueSize = 4
                        removePreferenceSelection(screen)
                        sizeVeryLarge.showSelection()
                    }
                    uiScope.launch {
                        screen.addPreference(sizeVeryLarge)
                    }

                }
            }

        }

    }

    private fun callOnResume() {
        // Sets the action bar title to the size string. It runs both on resume and when the
        // fragment comes back to the top of the back stack.
        setActionBar(R.string.size.resourceTranslation(), true, false)

        val sharedPrefs = preferenceScreen?.sharedPreferences
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // The check skips changes that leave another fragment on top, so this fragment does not
        // take over the title.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        val sharedPrefs = preferenceScreen?.sharedPreferences
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this)
        }
        // callOnResume registers the same listener again right after the line above.
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        val sharedPrefs = preferenceScreen?.sharedPreferences
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this)
        }
        // Saves on every pause. valueSize is not stored by this call, since it is only handed back
        // through onFragmentClose.
        PhotoSyncPrefs.save()
    }

    /**
     * Left empty, so registering this listener has no effect on the picker.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * The launched coroutine only checks serviceConfiguration and activity and does no work.
     */
    override fun populateSettings() {
        uiScope.launch {
            serviceConfiguration?.let {
                activity?.let {
                }
            }
        }
    }

    companion object {
    }
}
