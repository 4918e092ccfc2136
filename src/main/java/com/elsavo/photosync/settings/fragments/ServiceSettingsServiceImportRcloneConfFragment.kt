/*
 * Lets the user pick one crypt remote out of an rclone configuration passed in as the "conf"
 * string extra of the hosting activity's intent. onCreate stores that text, then builds the screen
 * once; addEntries parses it as INI and adds one row per section whose "type" option is "crypt".
 * Tapping a row ends the activity with RESULT_OK and returns both the section name and the full
 * configuration text. The shared-preference listener is registered in onViewCreated and onResume
 * and removed in onPause.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomServicePasscodePreference

import java.io.ByteArrayInputStream
import java.io.IOException

import kotlinx.coroutines.launch

import org.ini4j.Ini

class ServiceSettingsServiceImportRcloneConfFragment : ServiceSettingsFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    protected var mode: Int = 0
    /**
     * Raw configuration text from the "conf" extra; it stays empty when the intent carries no
     * extras, which leaves the list empty.
     */
    protected var rCloneConfig = ""
    protected var passcodePref: CustomServicePasscodePreference? = null

    protected var passcode = ""
    protected var newPasscode = ""
    protected var newPasscodeConfirmation = ""
    protected var passcodeConfirmation = ""
    protected var checkPasscode = ""
    protected var errorCount = 0
    protected var hasError = false

    companion object {
        val TAG: String = "ServiceSettingsServiceImportRcloneConfFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setServiceConfiguration(PhotoSyncApp.getSettingsServiceConfiguration())
        activity?.let { ctx ->
            val extras = ctx.intent.extras
            if (extras != null) {
                // getString with a default never yields null, so a missing "conf" key becomes an
                // empty string rather than failing later in toByteArray().
                rCloneConfig = extras.getString("conf", "")
            }
        }
        errorCount = 0
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Builds the screen only while root is null, so later calls return the existing screen instead
     * of adding the rows again.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            activity?.let {
                root = preferenceManager.createPreferenceScreen(it)
                root?.let {
                    addEntries(it)
                    populateSettings()
                }
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        activity?.let { ctx ->
            getServiceConfiguration()?.let { config ->
                screen.removeAll()
                // Parses the whole text in one pass; if loading throws IOException the parsed data
                // is cleared, so no rows are shown rather than a partial list.
                val ini = Ini()
                try {
                    ini.load(ByteArrayInputStream(rCloneConfig.toByteArray()))
                } catch (e: IOException) {
                    ini.clear()
                }
                val entries = ini.entries
                // List only the sections describing crypt remotes
                for (entry in entries) {
                    val options = entry.value
                    for (option in options) {
                        // Only an option named exactly "type" with the value "crypt" counts: a
                        // section "[vault]" with "type = crypt" gives a row titled "vault", while
                        // "[gdrive]" with "type = drive" gives none.
                        if (option.key == "type") {
                            if (option.value == "crypt") {
                                val entryPref = CustomPreference(ctx)
                                entryPref.key = entry.key
                                entryPref.hasChildren = false
                                entryPref.title = entry.key
                                // Each listener captures its own entry, so the row returns the
                                // section it was built for and not the last one in the loop.
                                entryPref.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        // Hand the chosen section and the config back to the caller
                                        val intent = Intent()
                                        intent.putExtra("section", entry.key)
                                        // The unchanged configuration text is returned as well, so
                                        // the caller gets back the same text it passed in,
                                        // alongside the section name.
                                        intent.putExtra("conf", rCloneConfig)
                                        activity?.setResult(Activity.RESULT_OK, intent)
                                        activity?.finish()
                                    }

                                })
                                screen.addPreference(entryPref)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.let { screen ->
            screen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * Runs from onResume and again whenever the back stack changes while this fragment is on top,
     * so the title is restored after a fragment above it is popped.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.select_crypt_configuration), false, false, true)
        // Focus and keyboard requests run inside a coroutine on uiScope; while passcodePref is
        // null the null-safe calls do nothing.
        uiScope.launch {
            passcodePref?.codeInput?.requestFocus()
            passcodePref?.codeInput?.run { showSoftKeyboard(this) }
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
        preferenceScreen?.let { screen ->
            screen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.let { screen ->
            screen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    override fun populateSettings() {
    }
}
