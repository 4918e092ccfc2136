/*
 * Settings screen that lists character-set names as selectable rows and hands the chosen name back
 * to the screen that opened it. onCreate reads the current value from the "ftp_encoding" argument,
 * then builds the preference screen once. Each row click clears the selection mark on every row,
 * marks the clicked row and stores its name. When the screen closes, the fragment unregisters
 * itself from SettingsActivity and returns the selection in a Bundle under the same key.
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

class FTPConnectionEncodingFragment : ServiceSettingsFragment(), FragmentCloseListener {

    /**
     * Rows appear in this order, and each string serves both as the visible title and as the
     * stored value, so no separate display label is needed.
     */
    protected val charsets = arrayOf("UTF-8", "ISO-8859-1", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-6", "ISO-8859-7", "ISO-8859-8", "ISO-8859-9", "ISO-8859-10", "x-iso-8859-11", "ISO-8859-13", "ISO-8859-14", "ISO-8859-15", "macintosh", "windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1254", "windows-1255", "windows-1256", "windows-1257", "windows-1258", "Shift_JIS", "ISO-2022-JP", "EUC-JP", "Big5", "Big5-HKSCS", "ISO-2022-CN", "HZ-GB-2312", "GB18030", "EUC-KR", "ISO-2022-KR", "KOI8-R", "KOI8-U")

    protected var encoding = "ftp"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must be set before the screen is built, because addEntries returns without adding
        // rows while serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()

        val extras = arguments
        if (extras != null) {
            // If the argument key is absent, the selection starts at "UTF-8".
            encoding = extras.getString("ftp_encoding", "UTF-8")
        }

        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onResume() {
        super.onResume()
        setActionBar(R.string.character_encoding.resourceTranslation(), true, false, true)
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // The screen is created only once; later calls return the existing root without rebuilding
        // its rows.
        if (root == null) {
            root = preferenceManager.createPreferenceScreen(requireActivity())
            root?.let { addEntries(it) }
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registering lets the activity call onFragmentClose when this screen is left; the cast
        // requires the host to be a SettingsActivity.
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
            bundle.putString("ftp_encoding", encoding)
            // The key matches the one read in onCreate, so the caller can pass the returned value
            // straight back in on the next visit. Example: after tapping "KOI8-R", the Bundle
            // holds ftp_encoding = "KOI8-R".
            if (returnFromPrefFragmentListener != null) returnFromPrefFragmentListener!!.onReturnFromPreferenceFragment(bundle)
        }
        return true
    }

    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity
        if (activity == null || serviceConfiguration == null) {
            return
        }

        // Clearing first keeps a repeated call from adding a second copy of every row.
        screen.removeAll()

        val preferenceScreen = screen
        for (charset in charsets) {
            val preference = CustomSelectablePreference(activity)
            preference.title = charset
            if (encoding == charset) {
                preference.showSelection()
            }
            preference.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Every row is unmarked before the clicked row is marked, so only the clicked
                    // row is left showing a selection.
                    var i = 0
                    val ilen = screen.preferenceCount
                    while (i < ilen) {
                        removePreferenceSelection(preferenceScreen.getPreference(i))
                        i++
                    }
                    preference.showSelection()
                    encoding = charset
                }
            })

            preferenceScreen.addPreference(preference)
        }
    }
}
