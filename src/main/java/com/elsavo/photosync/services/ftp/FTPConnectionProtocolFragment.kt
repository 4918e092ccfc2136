/*
 * Settings screen that offers the transfer protocols ftp, ftps and sftp as selectable rows and
 * returns the chosen key to the screen that opened it. onCreate fills the protocol list with pairs
 * of a key and a translated title, reads the current key from the "ftp_protocol" argument and
 * builds the screen once. A row click moves the selection mark and records the key, and closing
 * the screen unregisters the fragment and sends the key back in a Bundle.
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

class FTPConnectionProtocolFragment : ServiceSettingsFragment(), FragmentCloseListener {

    /**
     * In each pair, first is the stored key compared against protocol, and second is the label
     * shown to the user.
     */
    protected var ftpProtocols = ArrayList<Pair<String, String>>()

    protected var protocol = "ftp"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to be assigned before the screen is built, because addEntries returns early when it
        // is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        ftpProtocols.add(Pair("ftp", R.string.ftp.resourceTranslation()))
        ftpProtocols.add(Pair("ftps", R.string.ftps.resourceTranslation()))
        ftpProtocols.add(Pair("sftp", R.string.sftp.resourceTranslation()))

        val extras = arguments
        if (extras != null) {
            // A missing argument falls back to "ftp", the same as the field default.
            protocol = extras.getString("ftp_protocol", "ftp")
        }

        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onResume() {
        super.onResume()
        setActionBar(R.string.protocol.resourceTranslation(), true, false, true)
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // The root is created once and then reused, so rows are built a single time per fragment
        // instance.
        if (root == null) {
            root = preferenceManager.createPreferenceScreen(requireActivity())
            root?.let { addEntries(it) }
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets SettingsActivity invoke onFragmentClose when the user leaves; the host must be a
        // SettingsActivity for the cast to hold.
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
            // The key, not the label, is returned. Example: choosing the sftp row sends
            // ftp_protocol = "sftp" back to the caller.
            bundle.putString("ftp_protocol", protocol)
            if (returnFromPrefFragmentListener != null) returnFromPrefFragmentListener!!.onReturnFromPreferenceFragment(bundle)
        }
        return true
    }

    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity
        if (activity == null || serviceConfiguration == null) {
            return
        }

        // Removing existing rows avoids duplicates when entries are added again.
        screen.removeAll()

        val preferenceScreen = screen
        for (pair in ftpProtocols) {
            val preference = CustomSelectablePreference(activity)
            preference.title = pair.second
            if (protocol == pair.first) {
                preference.showSelection()
            }
            preference.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Every row loses its mark before the clicked one is marked, so only one
                    // protocol appears selected.
                    var i = 0
                    val ilen = screen.preferenceCount
                    while (i < ilen) {
                        removePreferenceSelection(preferenceScreen.getPreference(i))
                        i++
                    }
                    preference.showSelection()
                    protocol = pair.first
                }
            })

            preferenceScreen.addPreference(preference)
        }
    }
}
