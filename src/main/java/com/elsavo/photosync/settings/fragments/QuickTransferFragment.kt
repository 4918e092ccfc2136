/*
 * Builds the quick transfer settings screen: a switch to turn the feature on and, once it is on
 * and a target exists, a row for the chosen target plus a long-press hint. onCreate builds the
 * root through createPreferenceHierarchy, which fills it with addEntries and, when PhotoSyncPrefs
 * has no quick transfer yet, also pushes QuickTransferTargetServicesFragment. addEntries rebuilds
 * the rows from PhotoSyncPrefs each time, and updateSettings then copies the target description,
 * icon and switch state onto the rows it finds by key. The fragment listens for shared preference
 * changes, registering in onViewCreated and onResume and unregistering in onPause.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference

class QuickTransferFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        val TAG: String = "QuickTransferFragment"
    }

    /**
     * The screen comes from createPreferenceHierarchy, which yields null when no activity is
     * attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceScreen = createPreferenceHierarchy()

        setAllowDividerAfterLastItem(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering here routes switch toggles to onSharedPreferenceChanged, which keeps the two
        // stored flags and the visible rows in step.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        updateSettings()
    }

    /**
     * Shared by onResume and backStackChanged, so the title and rows are refreshed both on resume
     * and when this fragment becomes top of the stack again, such as after the target selection
     * page is popped.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.quick_transfer), true, false)

        // addEntries must come first: updateSettings only fills in rows it can find by key, so it
        // needs the rebuilt rows.
        addEntries()
        updateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        if(onTopOfStack) {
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
        // After this, preference changes made while the fragment is paused no longer trigger
        // rebuilds here.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            // The screen is kept in root, so addEntries can clear and refill the same screen
            // later.
            root = preferenceManager.createPreferenceScreen(activity)

            addEntries()

            // If a quick transfer service is not setup yet, immediately transfer to the subpage for selecting the service
            if (!PhotoSyncPrefs.hasQuickTransfer()) {
                val fragmentClass = QuickTransferTargetServicesFragment::class.java.name
                // A NullPointerException from the push is logged rather than thrown, and root is
                // still returned.
                try {
                    (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(fragmentClass, null)
                } catch (e: NullPointerException) {
                    org.apache.log4j.Logger.getLogger(TAG).error(
                        PhotoSyncApp.getLogInfo() +
                                PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "Cannot open fragment QuickTransferTargetServicesFragment: "
                                )
                    )
                }
            }

            return root
        }
        return null
    }

    fun addEntries() {
        // Does nothing before createPreferenceHierarchy has set root or while no activity is
        // attached.
        if(root == null) return

        val activity = activity ?: return

        // Clearing first lets this run on every resume and every switch change without duplicating
        // rows.
        root!!.removeAll()

        val context = activity

        // Quick transfer enabled
        val quickTransferEnabledPreference = CustomSwitchPreference(context)
        // This is the key that onSharedPreferenceChanged reacts to and that updateSettings uses to
        // find the switch.
        quickTransferEnabledPreference.key = "pref_key_quick_transfer_enabled"
        quickTransferEnabledPreference.setTitle(R.string.quick_transfer)
        quickTransferEnabledPreference.isChecked = PhotoSyncPrefs.isQuickTransferEnabled
        root!!.addPreference(quickTransferEnabledPreference)

        // Both conditions are required: with the feature enabled but no target set, only the
        // switch is shown.
        if(PhotoSyncPrefs.isQuickTransferEnabled && PhotoSyncPrefs.hasQuickTransfer()) {
            val quickTransferCategory = CustomPreference(context)
            quickTransferCategory.setHasChildren(true)
            quickTransferCategory.setIconSpaceReserved(false)
            quickTransferCategory.setShowTextIconForIcon(true)
            quickTransferCategory.setTitle(R.string.target)
            // updateSettings looks up this key to set the row's summary and icon.
            quickTransferCategory.key = "pref_key_quick_transfer_target"
            quickTransferCategory.onClickListener = object : View.OnClickListener {
                override fun onClick(v: View) {
                    // select target service
                    val fragmentClass = QuickTransferTargetServicesFragment::class.java.name
                    try {
                        // The activity is read at click time, so it reflects whether the fragment
                        // is still attached when the row is tapped.
                        val activity = this@QuickTransferFragment.activity
                        (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(fragmentClass, null)
                    } catch (e: NullPointerException) {
                        org.apache.log4j.Logger.getLogger(TAG).error(
                            PhotoSyncApp.getLogInfo() +
                                    PhotoSyncApp.getExceptionMessage(
                                        e,
                                        "Cannot open fragment QuickTransferTargetServicesFragment: "
                                    )
                        )
                    }
                }
            }
            root!!.addPreference(quickTransferCategory)

            // longpress description
            val quickTransferLongpressPreference = CustomTextblockPreference(context)
            quickTransferLongpressPreference.setTitle(R.string.quick_transfer_longpress_description)

            root!!.addPreference(quickTransferLongpressPreference)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the switch key changes stored flags and rebuilds rows; any other key just refreshes
        // the shown values.
        if (key == "pref_key_quick_transfer_enabled") {
            if (!PhotoSyncPrefs.hasQuickTransfer()) {
                // while there is no quick transfer target selected, don't allow the quick transfer feature
                PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer_enabled", false)
                PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", false)
            } else {
                // Mirrors the switch into "pref_key_quick_transfer": with a target set and the
                // switch on, both flags end up true.
                PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", PhotoSyncPrefs.getBoolPreference("pref_key_quick_transfer_enabled", false))
            }

            // Rebuilding makes the target row and hint appear or disappear with the switch.
            addEntries()
        }
        updateSettings()
    }

    protected fun updateSettings() {
        val quickTransferTargetPreference =
            findPreference<Preference>("pref_key_quick_transfer_target")
        // The summary and icon are set only when a target exists and the target row is currently
        // shown.
        if (quickTransferTargetPreference != null && PhotoSyncPrefs.hasQuickTransfer()) {
            quickTransferTargetPreference.summary = PhotoSyncPrefs.quickTransferDescription
            val quickTransferIconRes = PhotoSyncPrefs.quickTransferIconResource
            // 0 is not a valid resource id, so in that case the row keeps whatever icon it already
            // has.
            if (quickTransferIconRes != 0) {
                quickTransferTargetPreference.setIcon(quickTransferIconRes)
            }
        }

        val quickTransferEnabledPreference =
            findPreference<Preference>("pref_key_quick_transfer_enabled")
        // Re-syncs the shown switch from PhotoSyncPrefs. For example, if it was turned on with no
        // target, the listener stored false, and this turns the switch back off.
        quickTransferEnabledPreference?.let {
            (quickTransferEnabledPreference as CustomSwitchPreference).isChecked = PhotoSyncPrefs.isQuickTransferEnabled
        }
    }
}
