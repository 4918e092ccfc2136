/*
 * Builds a settings screen with two ways to set up client-side encryption: entering the options by
 * hand, or importing them from an rclone-style INI file. The import runs through two
 * activity-result contracts. The file chooser's result is read into text and checked for a section
 * with type crypt. If one is found, the text goes to ImportRcloneConfActivity. Its result, the
 * chosen section, is parsed again into a Bundle of preference values, which opens the rclone
 * configuration fragment. While resumed, the fragment is registered as a shared-preference
 * listener, and it saves PhotoSyncPrefs on pause.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.activities.ImportRcloneConfActivity
import com.elsavo.photosync.encryption.RCloneConfigCryptor
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import org.apache.log4j.Logger
import org.ini4j.Ini

class ServiceSettingsClientSideEncryptionAddConfigurationFragment: PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Handles the result of ImportRcloneConfActivity, which must return the full config text as
     * "conf" and the chosen section name as "section". If either extra is missing or the result is
     * not RESULT_OK, nothing happens. It is registered as a property initializer so that
     * registration happens before the fragment is created.
     */
    val importConfContract = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->

        if (result.resultCode != Activity.RESULT_OK)
            return@registerForActivityResult

        val data = result.data ?: return@registerForActivityResult

        // The whole import is skipped when no settings service configuration is set.
        if (PhotoSyncApp.getSettingsServiceConfiguration() != null) {
            val conf = data.getStringExtra("conf") ?: return@registerForActivityResult
            val section = data.getStringExtra("section") ?: return@registerForActivityResult
            val ini = Ini()
            val bundle = Bundle()
            // The "import" flag tells the pushed fragment that its values came from a file rather
            // than from manual entry.
            bundle.putBoolean("import", true)
            ini.load(ByteArrayInputStream(conf.toByteArray()))
            // Only entries whose section name equals the chosen section are mapped. Every other
            // section in the file is ignored.
            ini.entries.iterator().forEach {
                if (it.key == section) {
                    val crypt = it.value
                    // Keys not matched below are ignored. A key missing from the section adds no
                    // bundle entry at all.
                    crypt.iterator().forEach {
                        when (it.key) {
                            "password" -> {
                                // If RCloneConfigCryptor returns null for the stored value, no
                                // password entry is written.
                                val pass = RCloneConfigCryptor.decryptConfigPassword(it.value)
                                if (pass != null) {
                                    bundle.putString("PREF_KEY_RCLONE_PASSWORD", pass)
                                }
                            }
                            "password2" -> {
                                // The password2 value becomes the salt. PREF_KEY_RCLONE_USE_SALT
                                // is set only when that value decrypts to non-null.
                                val salt = RCloneConfigCryptor.decryptConfigPassword(it.value)
                                if (salt != null) {
                                    bundle.putBoolean("PREF_KEY_RCLONE_USE_SALT", true)
                                    bundle.putString("PREF_KEY_RCLONE_SALT", salt)
                                }
                            }
                            "directory_name_encryption" -> {
                                // Only the exact string "true" enables folder-name encryption.
                                // "True" or "1" stores false.
                                if (it.value == "true")
                                    bundle.putBoolean("PREF_KEY_RCLONE_ENCRYPT_FOLDERNAMES", true)
                                else
                                    bundle.putBoolean("PREF_KEY_RCLONE_ENCRYPT_FOLDERNAMES", false)
                            }
                            "filename_encryption" -> {
                                when (it.value) {
                                    "off" -> bundle.putInt("PREF_KEY_RCLONE_ENCRYPT_FILENAMES", 0)
                                    "obfuscate" -> bundle.putInt("PREF_KEY_RCLONE_ENCRYPT_FILENAMES", 1)
                                    "standard" -> bundle.putInt("PREF_KEY_RCLONE_ENCRYPT_FILENAMES", 2)
                                    else -> bundle.putInt("PREF_KEY_RCLONE_ENCRYPT_FILENAMES", 2)
                                }
                            }
                        }
                    }
                    (activity as SettingsActivity?)?.let {

                        // A NullPointerException during the push is logged under
                        // MainSettingsFragment's tag instead of crashing the screen.
                        try {
                            (it as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                ServiceSettingsClientSideEncryptionRcloneConfigurationFragment::class.java.name, bundle
                            )
                        } catch (e: NullPointerException) {
                            Logger.getLogger(MainSettingsFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment $TAG:"))
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the file chooser's result. It reads the whole chosen document into a string, then
     * either launches the import activity or shows an error dialog.
     */
    val importSettingsFileChooserContract = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->

        var foundrccloneType = false

        if (result.resultCode != Activity.RESULT_OK)
            return@registerForActivityResult

        val data = result.data ?: return@registerForActivityResult

        val uri = data.data ?: return@registerForActivityResult
        // Stops before reading the file if the fragment has no activity, since no dialog or
        // activity could be shown from this result.
        if (activity == null)
            return@registerForActivityResult
        // a missing or unreadable file leaves resultText empty
        var resultText = ""
        var inputStream: BufferedInputStream? = null
        try {
            // A null descriptor, a FileNotFoundException or an IOException all leave resultText
            // empty, which leads to the error dialog below.
            val parcelFileDescriptor: ParcelFileDescriptor? = PhotoSyncApp.getAppContext().contentResolver.openFileDescriptor(uri, "r")
            if (parcelFileDescriptor != null) {
                // AutoCloseInputStream closes the descriptor together with the stream, so the
                // close in the finally block releases both.
                inputStream = BufferedInputStream(ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor))
                // The entire file is held in memory and decoded with the platform default charset.
                val buffer = inputStream.readBytes()
                resultText = String(buffer)
            }
        } catch (_: FileNotFoundException) {
        } catch (_: IOException) {
        } finally {
            try {
                inputStream?.close()
            } catch (_: IOException) {
            }
        }

        // An empty or unreadable file gets an error dialog (dialogtype 2) with a title, a message
        // and only a cancel button. Its result goes to emptyResultContract.
        if (resultText.isEmpty()) {
            val bundle = Bundle()
            bundle.putString("ttitle", resourceTranslation(R.string.error))
            bundle.putString("tmessage", resourceTranslation(R.string.error_empty_settings))
            bundle.putString("tnegative", resourceTranslation(R.string.cancel))
            bundle.putInt("dialogtype", 2)
            activity?.let {
                startAlertDialogFor(it, emptyResultContract, bundle)
            }
        } else {

            val ini = Ini()
            try {
                ini.load(ByteArrayInputStream(resultText.toByteArray()))
            } catch (_: IOException) {
                // A parse failure empties the Ini, so no crypt section is found and the error
                // dialog is shown.
                ini.clear()
            }
            // Scans every key of every section. A single type=crypt pair anywhere in the file is
            // enough to continue.
            ini.entries.iterator().forEach {
                val internalIt = it.value.iterator()
                while (internalIt.hasNext()) {
                    val entry = internalIt.next()
                    if (entry.key == "type" && entry.value == "crypt") {
                        foundrccloneType = true
                    }
                }
            }
            if (foundrccloneType) {
                activity?.let {
                    val extras = Bundle()
                    extras.putBoolean("simpletoolbar", true)
                    // The full file text is passed on, not just the crypt section. The import
                    // activity returns it along with the chosen section to importConfContract.
                    extras.putString("conf", resultText)
                    startTabletAwareActivity(it, ImportRcloneConfActivity::class.java, importConfContract, extras)
                }
            }
            else {

                // The same error dialog as for an empty file is shown when the file has no crypt
                // section.
                val bundle = Bundle()
                bundle.putString("ttitle", resourceTranslation(R.string.error))
                bundle.putString("tmessage", resourceTranslation(R.string.error_empty_settings))
                bundle.putString("tnegative", resourceTranslation(R.string.cancel))
                bundle.putInt("dialogtype", 2)
                activity?.let {
                    startAlertDialogFor(it, emptyResultContract, bundle)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the fragment is not yet attached, createPreferenceHierarchy returns null and the
        // screen is left without preferences.
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates the entire preference hierarchy, by
     * programmatically creating all preference objects
     * here.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {

        // Root
        val activity = activity
        if (activity != null) {
            val root = preferenceManager.createPreferenceScreen(activity)

            // Crypt
            var customPreferenceCategory = CustomPreferenceCategory(activity)
            customPreferenceCategory.setTitle(R.string.create_configuration)
            root.addPreference(customPreferenceCategory)

            var customPreference = CustomPreference(activity, 1)
            customPreference.setTitle(resourceTranslation(R.string.create_new_encryption_configuration))
            customPreference.summary = resourceTranslation(R.string.enter_password_options_manually)
            customPreference.setIcon(R.drawable.new_icon)
            // The icon tint is picked from the light or dark colour according to the current
            // theme.
            customPreference.iconTintColor = PhotoSyncApp.getResourceForTheme(R.color.TBClientSideEncryptionSettingsIconColorLight, R.color.TBClientSideEncryptionSettingsIconColorDark)
            customPreference.setOnClickListener(
                View.OnClickListener {
                    getActivity()?.let {
                        val extras = Bundle()
                        // The fragment's own arguments are copied into extras before the
                        // isClientSideEncryptionConfig flag is added. Unlike the import path, this
                        // manual path forwards whatever the caller passed in.
                        arguments?.let {
                            extras.putAll(it)
                        }
                        extras.putBoolean("isClientSideEncryptionConfig", true)
                        try {
                            (it as SettingsActivity).pushPreferenceFragmentWithClassname(
                                ServiceSettingsClientSideEncryptionRcloneConfigurationFragment::class.java.name, extras
                            )
                        } catch (e: NullPointerException) {
                            Logger.getLogger(MainSettingsFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment $TAG:"))
                        }
                    }
                })
            root.addPreference(customPreference)

            customPreference = CustomPreference(activity, 1)
            customPreference.setTitle(resourceTranslation(R.string.import_existing_encryption_configuration))
            customPreference.summary = resourceTranslation(R.string.import_from_rclone_conf)
            customPreference.setIcon(R.drawable.import_icon)
            customPreference.iconTintColor = PhotoSyncApp.getResourceForTheme(R.color.TBClientSideEncryptionSettingsIconColorLight, R.color.TBClientSideEncryptionSettingsIconColorDark)
            customPreference.setOnClickListener(
                View.OnClickListener {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    importSettingsFileChooserContract.launch(Intent.createChooser(intent, resources.getString(R.string.pick_using)))
                })
            root.addPreference(customPreference)

            return root
        }

        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // register a listener, so that we get notified when any preference has changed
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Does nothing, so preference changes have no effect here beyond keeping the listener
     * registered.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    /**
     * Resets the action bar title and hides the done button. This is shared by onResume and
     * backStackChanged, because returning to this fragment from one pushed above it may not resume
     * it.
     */
    private fun callOnResume() {
        // Fix ActionBar
        setActionBar(resourceTranslation(R.string.create_configuration), true, false)

        hideDoneButton()
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Only the fragment at the top of the stack updates the action bar. Otherwise a fragment
        // underneath would overwrite the title of the one shown.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        callOnResume()

        // register a listener, so that we get notified when any preference has changed
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        // unregister listener
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        PhotoSyncPrefs.save()
    }

    companion object {
        /**
         * Used in error log messages when a fragment cannot be opened.
         */
        val TAG = "ServiceSettingsClientSideEncryptionAddConfigurationFragment"
    }
}
