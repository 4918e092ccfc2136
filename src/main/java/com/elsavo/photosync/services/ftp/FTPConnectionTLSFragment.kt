/*
 * Presents a settings screen where the user picks explicit or implicit TLS for an FTP connection,
 * one selectable row per mode. The starting choice comes from the fragment arguments under
 * "tls_mode" and defaults to explicit. Tapping a row updates tlsmode in place, and when the screen
 * closes that value is returned in a bundle under the same key. onCreate fills tlsModes before
 * building the hierarchy, because addEntries creates one row per list item. onViewCreated
 * registers the fragment as the activity's close listener, and onFragmentClose unregisters it.
 */
package com.elsavo.photosync.services.ftp

import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.services.ftp.FTPConnectionFragment.Companion.TLS_MODE_EXPLICIT
import com.elsavo.photosync.services.ftp.FTPConnectionFragment.Companion.TLS_MODE_IMPLICIT
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import kotlin.Pair

class FTPConnectionTLSFragment : ServiceSettingsFragment(), FragmentCloseListener {
    /**
     * Holds one of the TLS_MODE constants and is the value handed back on close.
     */
    protected var tlsmode: String = TLS_MODE_EXPLICIT // implicit or explicit
    /**
     * Each pair maps a mode constant to its displayed label, and the list order sets the row
     * order.
     */
    protected var tlsModes = ArrayList<Pair<String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration

        // These must be added before createPreferenceHierarchy runs below, or addEntries finds an
        // empty list and shows no rows.
        tlsModes.add(Pair(TLS_MODE_EXPLICIT, resourceTranslation(R.string.tls_mode_explicit)))
        tlsModes.add(Pair(TLS_MODE_IMPLICIT, resourceTranslation(R.string.tls_mode_implicit)))

        val extras = arguments
        if (extras != null) {
            tlsmode = extras.getString("tls_mode", TLS_MODE_EXPLICIT)
        }

        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onResume() {
        super.onResume()

        setActionBar(resourceTranslation(R.string.tls_mode), true, false, true)
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // The screen is built and filled only once, and later calls return the existing root
        // without adding entries again.
        if (root == null) {
            val screen = preferenceManager.createPreferenceScreen(requireActivity())
            root = screen

            if (root != null) {
                addEntries(screen)
            }
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast requires the host to be a SettingsActivity, or a ClassCastException is thrown.
        activity?.let { (it as SettingsActivity).setFragmentCloseListener(this) }
    }

    /**
     * The listener is cleared before the result bundle is sent, and the method returns true
     * whether or not an activity is attached.
     */
    override fun onFragmentClose(): Boolean {
        activity?.let { (it as SettingsActivity).setFragmentCloseListener(null) }

        if (activity != null) {
            val bundle = Bundle()
            bundle.putString("tls_mode", tlsmode)

            apply {
                returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(bundle)
            }
        }

        return true
    }

    protected override fun addEntries(screen: PreferenceScreen) {
        val activity = activity
        // Without an activity or a service configuration, the screen is left as it is and no rows
        // are added.
        if (activity == null || serviceConfiguration == null) {
            return
        }

        // Clearing first keeps a repeated call from adding each mode a second time.
        screen.removeAll()

        run {
            for (tlsMode in tlsModes) {
                val preference = CustomSelectablePreference(activity)
                preference.title = tlsMode.second
                if (tlsmode == tlsMode.first) {
                    preference.showSelection()
                }
                // The click clears the selection mark on every row of the screen and then marks
                // this one, so only one row looks selected; for example, tapping implicit while
                // explicit is marked leaves only implicit marked and sets tlsmode to
                // TLS_MODE_IMPLICIT.
                preference.setOnClickListener(View.OnClickListener {
                    val count = screen.preferenceCount
                    for (i in 0..<count) {
                        removePreferenceSelection(screen.getPreference(i))
                    }
                    preference.showSelection()
                    tlsmode = tlsMode.first
                })
                screen.addPreference(preference)
            }
        }
    }
}
