/*
 * Lists the Wi-Fi network SSIDs that the current auto-transfer setting waits for, as deletable
 * entries, followed by an entry that opens AutoTransferWifiFragment to add one. addEntries
 * rebuilds the whole screen from PhotoSyncApp's current setting, so it runs at creation, on
 * resume, when the fragment comes back to the top of the back stack, and after each delete. The
 * activity's editMode decides how taps behave: delete buttons remove SSIDs, and the add entry
 * works only outside edit mode. Changes are persisted through PhotoSyncPrefs.save() on pause.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

import kotlinx.coroutines.launch

import org.apache.log4j.Logger

class AutoTransferWaitForWifiNetworksFragment : PhotoSyncPreferenceFragment(), OnSharedPreferenceChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceScreen = createPreferenceHierarchy()
        isEditable = true
    }

    /**
     * True only when a current auto-transfer setting exists and it holds at least one SSID; a null
     * setting counts as empty.
     */
    override val hasEditableContent: Boolean
        get() {
            var hasEntries = false
            PhotoSyncApp.getCurrentAutotransferSetting()?.let {
                hasEntries = (it.waitForWifiNetworkSSIDs.size != 0)
            }
            return hasEntries
        }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {

        // root is reassigned only while an activity is attached; otherwise the existing root,
        // possibly null, is returned unchanged.
        activity?.let { activity ->
            root = preferenceManager.createPreferenceScreen(activity)
            root?.let { addEntries(it) }
        }

        return root;
    }

    override fun addEntries(screen: PreferenceScreen) {
        // The screen is cleared first so that repeated calls rebuild the list instead of appending
        // duplicate entries.
        activity?.let { activity ->
            screen.removeAll()

            val category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.wifi_networks)
            screen.addPreference(category)

            PhotoSyncApp.getCurrentAutotransferSetting()?.let { currentSetting ->
                for ((index, elem) in currentSetting.waitForWifiNetworkSSIDs.withIndex()) {
                    val pref = CustomEditablePreference(activity)
                    // Saved SSIDs can only be removed here, not edited in place.
                    pref.canEdit = false
                    pref.canDelete = true
                    pref.editMode = (activity as CustomSettingsActivity).editMode
                    // The index keeps keys unique even if the same SSID appears twice, for example
                    // "ssid_Home_0" and "ssid_Home_1".
                    pref.key = "ssid_" + elem + "_" + index
                    // "*" stands for any network
                    if (elem.equals("*")) {
                        pref.setTitle(resources.getString(R.string.wifi_network_any))
                    } else {
                        pref.setTitle(elem)
                    }
                    pref.setDeleteButtonClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            PhotoSyncPrefs.removeWifiNetworkFromAutotransferWaitForWifi(elem, currentSetting)
                            // Once the last SSID is removed, nothing is left to delete, so edit
                            // mode is switched off and the edit toolbar is hidden.
                            if (!hasEditableContent) {
                                (activity as CustomSettingsActivity).editMode = false
                                (activity as CustomSettingsActivity).slideOutEditToolbar()
                            }

                            // The list is rebuilt from the setting as it stands after the removal,
                            // so the deleted row disappears.
                            uiScope.launch {
                                addEntries(screen)
                            }
                        }
                    })
                    screen.addPreference(pref)
                }
            }

            val prefNew = CustomPreference(activity)
            prefNew.key = "pref_key_auto_transfer_wait_for_wifi_add_network"
            prefNew.setHasChildren(true)
            prefNew.setTitle(R.string.wifi_network_add)
            prefNew.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Taps on the add entry are ignored while edit mode is active.
                    if (!(requireActivity() as CustomSettingsActivity).editMode) {
                        try {

                            val args = Bundle()
                            // This flag tells AutoTransferWifiFragment that the chosen network
                            // belongs to the wait-for-Wi-Fi list.
                            args.putBoolean(AutoTransferWifiFragment.NETWORK_SELECTION_WAIT_FOR_WIFI, true)
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                AutoTransferWifiFragment::class.java.name, args
                            )
                        } catch (e: NullPointerException) {
                            // A NullPointerException while opening the fragment is logged instead
                            // of being rethrown, so the tap simply has no effect.
                            Logger.getLogger(AutoTransferWaitForWifiNetworksFragment.TAG).error(
                                PhotoSyncApp.getLogInfo() +
                                      PhotoSyncApp.getExceptionMessage(
                                    e, "Cannot open fragment AutoTransferWifiFragment: "
                                    )
                            )
                        }
                    }
                }

            })
            screen.addPreference(prefNew)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * No preference key is handled here; the list is refreshed in callOnResume instead.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    private fun callOnResume() {
        setActionBar(R.string.wifi_networks.resourceTranslation(), true, false);

        uiScope.launch {
            preferenceScreen?.let {
                addEntries(it)
            }
        }

        // Runs on every resume and on every return to the top of the stack, so the manager is
        // notified after the list may have changed in the pushed Wi-Fi fragment.
        AutotransferManager.autoTransferStateChanged()
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // The refresh happens only when this fragment is again the visible one, for example after
        // returning from AutoTransferWifiFragment.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        callOnResume();
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Writes any SSID removals or additions to storage before the fragment leaves the
        // foreground.
        PhotoSyncPrefs.save()
    }

    companion object {
        /**
         * Used as the logger name for this fragment's error messages.
         */
        val TAG = "AutoTransferWaitForWifiNetworksFragment"
    }
}
