/*
 * Builds and runs the web sharing settings screen: an enable switch, an authentication entry that
 * opens a sub-fragment, a port input, a "selected only" switch and a description line.
 * updateSettings copies the stored values from PhotoSyncPrefs into these widgets. Preference
 * changes restart, announce or unannounce the web server on background threads and then refresh
 * the screen. The port is checked and stored only when the fragment is asked to close, and that
 * check can keep it open. Credentials come back from the authentication sub-fragment through
 * onReturnFromPreferenceFragment and are written to PhotoSyncPrefs.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen

import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference

import kotlinx.coroutines.launch

/**
 * The listener interfaces let SettingsActivity ask this fragment before it closes, and let the
 * authentication sub-fragment hand its result back here.
 */
class WebSharingFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener, ReturnFromPreferenceFragmentListener, FragmentCloseListener {

    private var portnumber: CustomTextInputPreference? = null
    /**
     * Read once, when the fragment is constructed. It is used as the field's starting text and for
     * cursor placement, and it is overwritten whenever the port field loses focus.
     */
    private var portnumberText: String = PhotoSyncPrefs.getWebServerPort().toString()

    private var activateSwitch: SwitchMaterial? = null
    private var usernameInput: EditText? = null
    private var passwordInput: EditText? = null
    private var websharing_username: String = ""
    private var websharing_password: String = ""
    private var websharing_authentication_active = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns null when the fragment has no activity yet, in which case the screen is left
        // null.
        createPreferenceHierarchy().also { preferenceScreen = it }
        setAllowDividerAfterLastItem(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast assumes the host is a SettingsActivity. Registering here is what makes
        // onFragmentClose get called.
        activity?.let { (it as SettingsActivity).setFragmentCloseListener(this) }
        preferenceScreen?.let { preferenceScreen -> preferenceScreen.sharedPreferences?.let { shpref -> shpref.registerOnSharedPreferenceChangeListener(this) }}
        updateSettings()

        // The summary reads "on" only when the flag is set and both the stored username and
        // password are non-empty. updateSettings and getHasWebsharingAuthentication use the same
        // three-part test.
        val authenticationSwitchPreference = findPreference<Preference>("pref_key_web_sharing_authentication_switch")
        if (PhotoSyncPrefs.getBoolPreference("pref_key_web_sharing_authentication", false) &&
                PhotoSyncPrefs.getStringPreference("pref_key_web_sharing_username", "").length > 0 &&
                PhotoSyncPrefs.getStringPreference("pref_key_web_sharing_password", "").length > 0) {
            authenticationSwitchPreference?.summary = resources.getString(R.string.on)
        } else {
            authenticationSwitchPreference?.summary = resources.getString(R.string.off)
        }
    }

    private fun getHasWebsharingAuthentication(): Boolean {
        return PhotoSyncPrefs.getBoolPreference("pref_key_web_sharing_authentication",false) &&
                PhotoSyncPrefs.getStringPreference("pref_key_web_sharing_username", "").length > 0 &&
                PhotoSyncPrefs.getStringPreference("pref_key_web_sharing_password", "").length > 0
    }

    private fun getWebsharingAuthenticationUsername(): String {
        return PhotoSyncPrefs.getStringPreference("pref_key_web_sharing_username", "")
    }

    private fun getWebsharingAuthenticationPassword(): String {
        return PhotoSyncPrefs.getStringPreference("pref_key_web_sharing_password", "")
    }

    /**
     * The current credentials go into the bundle, and this fragment is passed as the return
     * listener so that the result lands in onReturnFromPreferenceFragment.
     */
    private fun addAuthenticationFragment() {
        this.activity?.let {
            val bundle = Bundle()
            bundle.putString("username", getWebsharingAuthenticationUsername())
            bundle.putString("password", getWebsharingAuthenticationPassword())
            bundle.putBoolean("auth", getHasWebsharingAuthentication())
            (it as SettingsActivity?)!!.pushPreferenceFragmentWithClassname(WebSharingAuthenticationFragment::class.java.getName(), bundle, this)
        }
    }

    /**
     * Returning false keeps the fragment open. Empty text or a port equal to the stored one saves
     * nothing. For example, "8080" against a stored 80 is saved, while "70000" or "abc" (which
     * becomes -1) shows an error.
     */
    override fun onFragmentClose(): Boolean {
        portnumber?.let { portnumber ->
            if (portnumber.editText.isNotEmpty()) {
                val newPort = portnumber.editText.toIntOrNull() ?: -1
                if (newPort != PhotoSyncPrefs.getWebServerPort()) {
                    if (!isPortValid(newPort)) {
                        val warningText = resources.getString(R.string.error_port_number)
                        // The warning text is formatted with 0 and 65536 as its two arguments.
                        val warning = String.format(warningText, 0, 65536)
                        setPortError(warning)
                        return false
                    } else {
                        PhotoSyncPrefs.setWebServerPort(newPort)
                    }
                }
            }
        }
        return true
    }

    /**
     * Runs through uiScope, so the error is shown, the field takes focus and the keyboard opens
     * from a coroutine rather than inline.
     */
    protected fun setPortError(message: String) {
        uiScope.launch {
            portnumber?.let {
                it.textInputEditText?.apply {
                    error = message
                    requestFocus()
                    showSoftKeyboard(this)
                }
            }
        }
    }

    /**
     * The existing root is reused and cleared with removeAll, so calling this again rebuilds the
     * list without duplicate entries.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        return activity?.let { activity ->
            if (root == null) {
                root = preferenceManager.createPreferenceScreen(activity)
                root?.setTitle(R.string.web_sharing)
            }
            root?.removeAll()

            //Web sharing enabled
            var preference: Preference = CustomSwitchPreference(activity)
            with(preference) {
                key = "pref_key_web_sharing_enabled"
                setTitle(R.string.web_sharing_enabled)
            }
            root?.addPreference(preference)

            //Web sharing category
            var preferenceCategory: PreferenceCategory = CustomPreferenceCategory(activity)
            with(preferenceCategory) {
                setTitle(R.string.web_sharing)
            }
            root?.addPreference(preferenceCategory)

            //Authentication
            preference = CustomPreference(activity)
            // The cast is needed because the variable is typed as Preference, and the click
            // listener setter belongs to CustomPreference.
            with(preference as CustomPreference) {
                key = "pref_key_web_sharing_authentication_switch"
                setTitle(R.string.web_sharing_authentication)
                setHasChildren(true)
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        addAuthenticationFragment()
                    }
                })
            }
            root?.addPreference(preference)

            //Port Number
            portnumber = CustomTextInputPreference(activity).apply {
                key = "pref_key_web_sharing_port"
            }
            portnumber?.let { portnumber ->
                portnumber.setTitle(R.string.web_sharing_port)
                portnumber.setEditText(portnumberText)
                portnumber.gravity = Gravity.END
                portnumber.isNumericInput = true
                // The title column takes a third of the visible screen width.
                portnumber.setTitleColumnWidth(PhotoSyncApp.visibleScreenWidthPx() / 3)
                portnumber.setOnClickClistener(object : View.OnClickListener {
                    // Tapping the row moves focus into the text field and opens the soft keyboard.
                    override fun onClick(v: View?) {
                        this@WebSharingFragment.portnumber?.let { entryPreference ->
                            entryPreference.textInputEditText?.let { editText ->
                                editText.requestFocus()
                            }
                        }
                        this@WebSharingFragment.portnumber?.let { entryPreference ->
                            entryPreference.textInputEditText?.let { editText ->
                                showSoftKeyboard(editText)
                            }
                        }
                    }
                })
                portnumber.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        // Losing focus saves the typed text. Gaining focus puts the cursor after
                        // the last saved text. If portnumberText is "8080" but the field shows
                        // "80", setSelection(4) throws, and that exception is swallowed.
                        if (!hasFocus) {
                            portnumberText = (v as TextInputEditText?)?.text.toString()
                        } else {
                            try {
                                if (v != null)
                                    (v as TextInputEditText?)!!.setSelection(portnumberText.length)
                            } catch (e: IndexOutOfBoundsException) {
                            }
                        }
                    }
                })
                val fragment = this
                // Done hides the keyboard and consumes the event. Any other action returns false,
                // so it gets default handling.
                portnumber.setOnEditorActionListener { v, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        fragment.hideSoftKeyboard(v)
                        true
                    } else {
                        false
                    }
                }
                portnumber.isFocusableInTouchMode = true
            }
            // portnumber was assigned just above, so the non-null assertion holds here.
            if (root != null)
                root?.addPreference(portnumber!!)

            preference = CustomSwitchPreference(activity)
            with(preference) {
                key = "pref_key_web_selected_only"
                setTitle(R.string.web_selected_only)
            }
            root?.addPreference(preference)

            //Description
            preference = CustomTextblockPreference(activity)
            with(preference) {
                key = "pref_key_web_sharing_description"
            }
            root?.addPreference(preference)
            root
        }
    }

    /**
     * Shared by onResume and backStackChanged, so returning from a sub-fragment refreshes the
     * title bar and the values just as a real resume does.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.web_sharing), true, false)
        updateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Refreshes only when this fragment is on top again, for example after the authentication
        // sub-fragment is popped.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * The listener is unregistered before saving, so any change events that saving triggers are
     * not handled here.
     */
    override fun onPause() {
        super.onPause();
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * Copies the current state from PhotoSyncPrefs into the widgets. Every widget lookup is
     * null-tolerant, so an entry that is missing is simply skipped.
     */
    protected fun updateSettings() {
        val pref = findPreference<CustomSwitchPreference>("pref_key_web_sharing_enabled")
        pref?.setChecked(PhotoSyncPrefs.isWebSharingEnabled())

        val authenticationSwitchPreference = findPreference<Preference>("pref_key_web_sharing_authentication_switch")
        if (PhotoSyncPrefs.getBoolPreference("pref_key_web_sharing_authentication", false) &&
            PhotoSyncPrefs.getStringPreference("pref_key_web_sharing_username", "").length > 0 &&
            PhotoSyncPrefs.getStringPreference("pref_key_web_sharing_password", "").length > 0) {
            authenticationSwitchPreference?.summary = resources.getString(R.string.on)
        } else {
            authenticationSwitchPreference?.summary = resources.getString(R.string.off)
        }

        val prefDescription = findPreference<Preference>("pref_key_web_sharing_description")
        // When sharing is on, the description shows the device's current IP address and the stored
        // port, formatted into the address string.
        if (PhotoSyncPrefs.isWebSharingEnabled()) {
            prefDescription?.let {
                val desTemp = String.format(resources.getText(R.string
                        .web_sharing_enabled_address).toString(), PhotoSyncApp.getCurrentIpAddress(), PhotoSyncPrefs.getWebServerPort())
                prefDescription.title = desTemp
            }
        } else {
            prefDescription?.setTitle(R.string.web_sharing_disabled)
        }
        val prefSelectedOnly = findPreference<CustomSwitchPreference?>("pref_key_web_selected_only")
        prefSelectedOnly?.setChecked(PhotoSyncPrefs.getBoolPreference("pref_key_web_selected_only", false))
    }

    /**
     * A port or authentication change restarts the server using the current enabled flag. Turning
     * sharing on announces the server, and turning it off unannounces it unless
     * keepWebserverActive says otherwise; the album-status broadcast is sent in both cases. These
     * threads are started but not awaited, so the updateSettings call below may run before they
     * finish.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == "pref_key_web_sharing_port" || key == "pref_key_web_sharing_authentication") {
            Thread {
                PhotoSyncApp.restartWebserver(PhotoSyncPrefs.isWebSharingEnabled())
            }.start()
        }
        if (key == "pref_key_web_sharing_enabled") {
            Thread {
                if (PhotoSyncPrefs.isWebSharingEnabled()) {
                    PhotoSyncApp.announceWebServer()
                }
                else if (!PhotoSyncPrefs.keepWebserverActive()) {
                    PhotoSyncApp.unannounceWebServer()
                }
                PhotoSyncApp.getAppContext().sendBroadcast(Intent("com.elsavo.photosync.album-status"))
            }.start()
        }
        updateSettings()
    }

    /**
     * Null arguments change nothing. With auth off, the credentials are cleared. With auth on and
     * both fields non-empty, they are stored. With auth on but a field empty, such as username "a"
     * and password "", the credentials are cleared and auth is stored as false.
     */
    override fun onReturnFromPreferenceFragment(arguments: Bundle?) {
        arguments?.let {
            val username = it.getString("username", "")
            val password = it.getString("password", "")
            val auth = it.getBoolean("auth", false)
            if (!auth) {
                PhotoSyncPrefs.setStringPreference("pref_key_web_sharing_username", "")
                PhotoSyncPrefs.setStringPreference("pref_key_web_sharing_password", "")
                PhotoSyncPrefs.setBoolPreference("pref_key_web_sharing_authentication", auth)
                uiScope.launch {
                    updateSettings()
                }
            } else if (username.length > 0 && password.length > 0) {
                PhotoSyncPrefs.setStringPreference("pref_key_web_sharing_username", username)
                PhotoSyncPrefs.setStringPreference("pref_key_web_sharing_password", password)
                PhotoSyncPrefs.setBoolPreference("pref_key_web_sharing_authentication", auth)
                uiScope.launch {
                    updateSettings()
                }
            } else {
                PhotoSyncPrefs.setStringPreference("pref_key_web_sharing_username", "")
                PhotoSyncPrefs.setStringPreference("pref_key_web_sharing_password", "")
                PhotoSyncPrefs.setBoolPreference("pref_key_web_sharing_authentication", false)
                uiScope.launch {
                    updateSettings()
                }
            }
        }
    }

    /**
     * Accepts 1 through 65535. Zero, negative values (including -1 for non-numeric text) and
     * values of 65536 or more are rejected.
     */
    private fun isPortValid(port: Int): Boolean {
        return port > 0 && port < 65536
    }
}
