/*
 * Builds the legal and privacy menu from three rows; each row pushes its own detail fragment onto
 * CustomSettingsActivity by class name, with null arguments. onCreate builds the hierarchy through
 * createPreferenceHierarchy and addEntries, in the same way as the About screen. Once the view
 * exists, updateSettings runs and the fragment registers as a listener on the screen's
 * SharedPreferences, so every change calls updateSettings. onPause removes that listener and then
 * persists preferences with PhotoSyncPrefs.save(). The title is set on resume and whenever a back
 * stack change leaves this fragment on top.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreference
import org.apache.log4j.Logger

class AboutLegalPrivacyFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no activity is attached, createPreferenceHierarchy returns root unchanged and
        // addEntries never runs.
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateSettings()
        preferenceScreen?.let {
            // The ?. chain skips registration when there is no screen yet or the screen has no
            // SharedPreferences.
            it.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let {
                addEntries(it)
            }
        }
        return root
    }

    /**
     * Clears first so rebuilding does not duplicate rows. Rows appear in the order added: privacy
     * policy, terms and conditions, licenses.
     */
    override fun addEntries(screen: PreferenceScreen) {
        activity?.let { activity ->
            screen.removeAll()

            // Privacy Policy
            CustomPreference(activity).apply {
                key = "pref_key_privacy_policy"
                setTitle(R.string.privacy_policy)
                setHasChildren(true)
                // The cast expects CustomSettingsActivity as host. A NullPointerException while
                // pushing is logged under this class's TAG rather than thrown.
                setOnClickListener {
                    try {
                        val settingsActivity = activity as CustomSettingsActivity
                        settingsActivity.pushPreferenceFragmentWithClassname(AboutLegalPrivacyPrivacyPolicyFragment::class.java.name, null)
                    } catch (e: NullPointerException) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment AboutLegalPrivacyPrivacyPolicyFragment: "))
                    }
                }
            }.also {
                // apply finishes configuring the key, title, child marker and click handler before
                // also attaches the row, so the row never sits on the screen half set up.
                screen.addPreference(it)
            }

            // Terms & Conditions
            CustomPreference(activity).apply {
                key = "pref_key_terms_conditions"
                setTitle(R.string.terms_conditions)
                setHasChildren(true)
                setOnClickListener {
                    try {
                        val settingsActivity = activity as CustomSettingsActivity
                        settingsActivity.pushPreferenceFragmentWithClassname(AboutLegalPrivacyTermsConditionsFragment::class.java.name, null)
                    } catch (e: NullPointerException) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment AboutLegalPrivacyTermsConditionsFragment: "))
                    }
                }
            }.also {
                screen.addPreference(it)
            }

            // Licenses
            CustomPreference(activity).apply {
                key = "pref_key_licenses"
                setTitle(R.string.licenses)
                setHasChildren(true)
                setOnClickListener {
                    try {
                        val settingsActivity = activity as CustomSettingsActivity
                        settingsActivity.pushPreferenceFragmentWithClassname(AboutLegalPrivacyLicensesFragment::class.java.name, null)
                    } catch (e: NullPointerException) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment AboutLegalPrivacyLicensesFragment: "))
                    }
                }
            }.also {
                screen.addPreference(it)
            }
        }
    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.legal_and_privacy), true, false)
        updateSettings()
    }

    /**
     * Refreshes the title only when this fragment is on top after the stack changes, which covers
     * returning here from one of the pushed detail screens.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.let {
            // This removes the same listener object that onViewCreated registered, so it must be
            // the same SharedPreferences instance reached through preferenceScreen.
            it.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
        PhotoSyncPrefs.save()
    }

    /**
     * Runs for every key, including a null key, without checking which preference changed.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        updateSettings()
    }

    protected fun updateSettings() {

    }

    companion object {
        val TAG = "AboutLegalPrivacyFragment"
    }
}
