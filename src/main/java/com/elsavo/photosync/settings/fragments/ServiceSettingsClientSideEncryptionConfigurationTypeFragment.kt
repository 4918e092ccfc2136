/*
 * Builds a settings screen that offers two client-side encryption types and links to a help page.
 * Tapping either type copies this fragment's arguments, adds the flag
 * isClientSideEncryptionConfig, and asks the hosting SettingsActivity to push the matching
 * follow-up fragment by class name. The action bar title is applied on every resume and whenever
 * the fragment returns to the top of the back stack. A shared-preference listener is registered
 * once the view exists and again on resume, and removed on pause, when PhotoSyncPrefs is also
 * saved.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomTextblockPreference
import org.apache.log4j.Logger
import java.util.Locale

class ServiceSettingsClientSideEncryptionConfigurationTypeFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hierarchy is built once, before any view exists; if the fragment has no activity
        // yet, the builder returns null and no preferences are added.
        preferenceScreen = createPreferenceHierarchy()
        setAllowDividerAfterLastItem(false)
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity ?: return null

        // Root
        val root = preferenceManager.createPreferenceScreen(activity)

        // MARK: - Encryption section

        val categoryEncryption = CustomPreferenceCategory(activity)
        categoryEncryption.setTitle(R.string.encryption_type)
        root.addPreference(categoryEncryption)

        // rclone compatibility
        val rcloneGlobalEncryption = CustomPreference(activity, 1)
        rcloneGlobalEncryption.title = resourceTranslation(R.string.rclone_compatible)
        rcloneGlobalEncryption.setSummary(resourceTranslation (R.string.easy_access_from_desktop))
        rcloneGlobalEncryption.setIcon(R.drawable.encryption_icon)
        // getResourceForTheme receives both the light and the dark color resource and picks the
        // tint; the same pair is used for both rows so they look alike.
        rcloneGlobalEncryption.setIconTintColor(PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBClientSideEncryptionSettingsIconColorLight, R.color.TBClientSideEncryptionSettingsIconColorDark))
        rcloneGlobalEncryption.setOnClickListener {
            // The activity is read again at tap time rather than captured from the builder,
            // because the fragment may have detached since the screen was built; a tap while
            // detached does nothing.
            val activity = getActivity() ?: return@setOnClickListener
            try {
                val args = Bundle()
                // The incoming arguments are copied first, so the next fragment sees everything
                // this one was given; the flag is added after the copy, so it is true even if the
                // arguments held it as false.
                if (arguments != null) {
                    args.putAll(arguments)
                }
                args.putBoolean("isClientSideEncryptionConfig", true)
                (activity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsClientSideEncryptionAddConfigurationFragment::class.java.name, args)
            } catch (e: NullPointerException) {
                // Only a NullPointerException is logged here; any other exception from the push,
                // including a failed cast to SettingsActivity, is not caught.
                Logger.getLogger(MainSettingsFragment.TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ServiceSettingsClientSideEncryptionAddConfigurationFragment:"))
            }
        }
        root.addPreference(rcloneGlobalEncryption)

        // openssl compatibility
        val openSslGlobalEncryption = CustomPreference(activity, 1)
        openSslGlobalEncryption.title = resourceTranslation(R.string.openssl_compatible)
        openSslGlobalEncryption.setSummary(resourceTranslation (R.string.for_custom_encryption_solutions_scripts))
        openSslGlobalEncryption.setIcon(R.drawable.encryption_icon)
        openSslGlobalEncryption.setIconTintColor(PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBClientSideEncryptionSettingsIconColorLight, R.color.TBClientSideEncryptionSettingsIconColorDark))
        openSslGlobalEncryption.setOnClickListener {
            // Same flow as the rclone row, differing only in the fragment class that is pushed.
            val activity = getActivity() ?: return@setOnClickListener
            try {
                val args = Bundle()
                if (arguments != null) {
                    args.putAll(arguments)
                }
                args.putBoolean("isClientSideEncryptionConfig", true)
                (activity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment::class.java.name, args)
            } catch (e: NullPointerException) {
                Logger.getLogger(MainSettingsFragment.TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment:"))
            }
        }
        root.addPreference(openSslGlobalEncryption)

        // MARK: Info Link
        val supportPage = CustomTextblockPreference(activity)
        supportPage.setTitle(resourceTranslation(R.string.learn_more_about_encryption_types))
        // Compares only the language part of the default locale, so every German locale, whatever
        // its region, gets the German page and all others get the default page.
        if (Locale.getDefault().language.equals("de")) {
            supportPage.setUrl("https://www.app-vendor.example/de/support/encryption")
        } else {
            supportPage.setUrl("https://www.app-vendor.example/support/encryption")
        }
        root.addPreference(supportPage)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the screen or its SharedPreferences is null, no listener is registered.
        val sharedPreferences = preferenceScreen?.sharedPreferences ?: return
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.encryption_type), true, false);
        hideDoneButton()
    }

    /**
     * When a fragment above this one is removed, this re-applies this screen's title and hides the
     * done button again, replacing the state the fragment above had set.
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

        val sharedPreferences = preferenceScreen?.sharedPreferences ?: return
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        // Unregistering mirrors the registration in onResume, so the listener is active only while
        // the fragment is resumed.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Preferences are saved every time the fragment pauses, including when the user opens one
        // of the encryption types.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    companion object {
        val TAG = "ServiceSettingsClientSideEncryptionConfigurationTypeFragment"
    }
}
