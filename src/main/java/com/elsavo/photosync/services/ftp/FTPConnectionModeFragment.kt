/*
 * Settings screen that offers the FTP connection modes automatic, passive and active as selectable
 * rows and returns the chosen key to the screen that opened it. onCreate fills the mode list with
 * pairs of a stored key and a translated title, reads the current key from the "ftp_mode" argument
 * and then builds the screen once. Clicking a row moves the selection mark to it and records its
 * key, and closing the screen unregisters the fragment and sends the key back in a Bundle.
 */
package com.elsavo.photosync.services.ftp

import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class FTPConnectionModeFragment : ServiceSettingsFragment(), FragmentCloseListener {

    /**
     * Each pair holds the key that is stored and compared (first) and the translated label shown
     * as the row title (second).
     */
    protected var ftpModes = ArrayList<Pair<String, String>>()

    protected var ftpmode = "automatic"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before createPreferenceHierarchy, because addEntries adds nothing while
        // serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        ftpModes.add(Pair("automatic", R.string.ftp_mode_automatic.resourceTranslation()))
        ftpModes.add(Pair("passive", R.string.ftp_mode_passive.resourceTranslation()))
        ftpModes.add(Pair("active", R.string.ftp_mode_active.resourceTranslation()))

        val extras = arguments
        if (extras != null) {
            // When the argument is absent, "automatic" is used, which is the same value as the
            // field default.
            ftpmode = extras.getString("ftp_mode", "automatic")
        }

        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onResume() {
        super.onResume()
        setActionBar(R.string.ftp_mode.resourceTranslation(), true, false, true)
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // The screen is built only on first use; later calls return the same root.
        if (root == null) {
            root = preferenceManager.createPreferenceScreen(requireActivity())
            root?.let { addEntries(it) }
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration makes SettingsActivity call onFragmentClose on exit; the cast assumes that
        // host type.
        if (activity != null) {
            (activity as SettingsActivity).setFragmentCloseListener(this)
        }
    }

    override fun onFragmentClose(): Boolean {
        if (activity != null) {
            (activity as SettingsActivity).setFragmentCloseListener(null)
        }
        if (activity != null) {
            val bundle = Bundle()
            // The value returned is the key, not the translated title. Example: tapping the row
            // labelled with the passive text returns ftp_mode = "passive".
            bundle.putString("ftp_mode", ftpmode)
            if (returnFromPrefFragmentListener != null) returnFromPrefFragmentListener!!.onReturnFromPreferenceFragment(bundle)
        }
        return true
    }

    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity
        if (activity == null || serviceConfiguration == null) {
            return
        }

        // Clearing the screen first prevents duplicate rows if entries are added again.
        screen.removeAll()

        val preferenceScreen = screen
        for (pair in ftpModes) {
            val preference = CustomSelectablePreference(activity)
            preference.title = pair.second
            // Matching is done on the key, so the initial selection works regardless of the
            // display language.
            if (ftpmode == pair.first) {
                preference.showSelection()
            }
            preference.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Unmarking all rows before marking the clicked one leaves a single visible
                    // selection.
                    var i = 0
                    val ilen = screen.preferenceCount
                    while (i < ilen) {
                        removePreferenceSelection(preferenceScreen.getPreference(i))
                        i++
                    }
                    preference.showSelection()
                    ftpmode = pair.first
                }
            })

            preferenceScreen.addPreference(preference)
        }
    }
}
