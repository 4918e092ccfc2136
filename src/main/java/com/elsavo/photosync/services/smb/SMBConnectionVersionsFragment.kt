/*
 * Lets the user pick one SMB protocol version from a fixed list and hands the choice back when the
 * fragment closes. onCreate reads the starting choice from the "smb_version" argument, falling
 * back to "automatic", then builds the screen. addEntries adds one selectable row per version and
 * marks the current one. Clicking a row moves the mark to it and stores its key in smbVersion.
 * onViewCreated registers the fragment as the activity's close listener, and onFragmentClose
 * unregisters it and returns the key in a bundle under the same "smb_version" name.
 */
package com.elsavo.photosync.services.smb

import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class SMBConnectionVersionsFragment : ServiceSettingsFragment(), FragmentCloseListener
{

    // Holds the same strings passed as titles to addVersionEntry, so a row is marked as selected
    // only on an exact == match.
    var smbVersion = "automatic"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideCommandButton()
        val args = arguments
        if (args != null) {
            smbVersion = args.getString("smb_version", "automatic")
        }

        preferenceScreen = createPreferenceHierarchy()
    }

    // The screen and its entries are built only when root is still null; later calls return the
    // existing root unchanged.
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            root = preferenceManager.createPreferenceScreen(requireActivity())

            root?.let { addEntries(it) }
        }
        return root
    }

    override fun onResume() {
        super.onResume()

        setActionBar(resourceTranslation(R.string.smb_version), true, false, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the hosting activity to be a SettingsActivity, otherwise it throws
        // ClassCastException.
        activity?.let { (it as SettingsActivity).setFragmentCloseListener(this) }
    }

    override fun onFragmentClose(): Boolean {
        // Unregisters first, so later close events are no longer routed to this fragment.
        activity?.let { (it as SettingsActivity).setFragmentCloseListener(null) }

        if (activity != null) {
            val bundle = Bundle()
            bundle.putString("smb_version", smbVersion)

            returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(bundle)
        }
        return true
    }

    // The title is both the resource name looked up for the visible label and the value stored on
    // click; for example, "smb3enc" shows a translated label but sets smbVersion to "smb3enc".
    private fun addVersionEntry(title: String, screen: PreferenceScreen) {
        val context = activity
        if (context != null) {
            val pref = CustomSelectablePreference(context)
            pref.title = translationForResourceName(title, context)
            if (smbVersion == title) {
                pref.showSelection()
            }
            pref.setOnClickListener {
                // Clears the mark on every row, including the clicked one, before marking it, so
                // only one row shows as selected.
                for (i in 0 until screen.preferenceCount) {
                    val item = screen.getPreference(i)
                    removePreferenceSelection(item)
                }
                pref.showSelection()
                smbVersion = title
            }

            screen.addPreference(pref)
        }
    }

    protected override fun addEntries(screen: PreferenceScreen) {
        if (activity != null) {
            screen.removeAll()

            addVersionEntry("automatic", screen)
            addVersionEntry("smb1", screen)
            addVersionEntry("smb2", screen)
            addVersionEntry("smb3", screen)
            addVersionEntry("smb3enc", screen)
        }
    }
}
