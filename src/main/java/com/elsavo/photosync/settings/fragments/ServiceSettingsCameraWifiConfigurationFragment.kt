/*
 * Edits the camera Wi-Fi settings of the current service configuration: an SSID row, a password
 * row shown only when encryption is not "none", and an encryption choice among none, wep and wpa.
 * The ssid, password and encryption fields are the working copy: onCreate loads them from the
 * stored configuration, addEntries rebuilds the rows from them, and populateSettings writes them
 * back into the rows. Picking an encryption first copies typed text into the fields, then rebuilds
 * and repopulates the screen so the password row appears or disappears. The save button checks the
 * password length for the chosen encryption, stores all values and closes the screen.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.ChoicePreferenceListener
import com.elsavo.photosync.settings.views.CustomChoicePreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Also registered as a shared-preference listener, but its change callback does nothing, so all
 * edits travel through the fields and the row listeners below.
 */
class ServiceSettingsCameraWifiConfigurationFragment :
    ServiceSettingsFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Reassigned on every addEntries call, so it always points at the newest row instance.
     */
    private var encryptionPref: CustomChoicePreference? = null

    private var ssidPref: CustomTextInputPreference? = null

    private var passwordPref: CustomTextInputPreference? = null

    /**
     * Starts as the translated default and is replaced by a "title" argument when one is passed;
     * callOnResume shows it in the action bar.
     */
    var actionbarTitle: String = resourceTranslation(R.string.wifi_configuration)

    /**
     * Working value of the SSID; it is updated when the row loses focus or when
     * assignFieldContents runs, not on every keystroke.
     */
    protected var ssid: String = ""

    protected var password: String = ""

    /**
     * One of "none", "wep" or "wpa"; it decides whether the password row exists and which length
     * rule saveConfiguration applies.
     */
    protected var encryption: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When no configuration is returned, the three reads below fall back to their defaults,
        // and addEntries and populateSettings return early.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        arguments?.let { args ->
            actionbarTitle = args.getString("title", actionbarTitle)
        }
        ssid = serviceConfiguration?.let { config ->
            PhotoSyncPrefs.getStringPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI_SSID", "")
        } ?: ""
        password = serviceConfiguration?.let { config ->
            PhotoSyncPrefs.getStringPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI_PASSWORD", "")
        } ?: ""
        // Defaults to "wpa", so a fresh configuration shows the password row and needs at least 8
        // characters.
        encryption = serviceConfiguration?.let { config ->
            PhotoSyncPrefs.getStringPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI_ENCRYPTION", "wpa")
        } ?: "wpa"
        // Runs after the fields are loaded because addEntries seeds each row with their values.
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates the root screen only while an activity is attached; otherwise it returns whatever
     * root already holds, which may be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { context ->
            root = preferenceManager.createPreferenceScreen(context)
            root?.let {
                addEntries(it)
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // Needs both a context and a configuration; with either missing the screen keeps its
        // current rows.
        val context: Context = activity ?: return
        if (serviceConfiguration == null) return
        // Clearing first makes this method safe to call again, as onChoiceSelected and
        // callOnResume do, without duplicating rows.
        screen.removeAll()

        ssidPref = CustomTextInputPreference(context).apply {
            key = customizeKey("PREF_KEY_SERVICE_CAMERA_WIFI_SSID")
        }
        ssidPref?.let { pref ->
            pref.setTitle(R.string.ssid)
            // The title column takes 30% of the visible width, rounded; for example 1080 px gives
            // 324 px.
            pref.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx().toFloat() * 0.3f).roundToInt())
            pref.setHint(resources.getString(R.string.required))
            pref.setEditText(ssid)
            // A tap anywhere on the row moves focus into its text field and opens the keyboard.
            pref.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    ssidPref?.getTextInputEditText()?.requestFocus()
                    ssidPref?.getTextInputEditText()?.let { input ->
                        this@ServiceSettingsCameraWifiConfigurationFragment.showSoftKeyboard(input)
                    }
                }
            })
            pref.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    // Losing focus is where typed SSID text is copied back into the ssid field.
                    if (!hasFocus) {
                        val editText = v as TextInputEditText?
                        ssid = editText?.text.toString()
                    } else {
                        // Places the cursor at the end of the stored value; if that length is
                        // beyond the field's current text, the thrown exception is ignored and the
                        // cursor stays where it was.
                        try {
                            (v as TextInputEditText?)?.setSelection(ssid.length)
                        } catch (_: IndexOutOfBoundsException) {
                        }
                        // Launched through uiScope rather than called directly, so the keyboard
                        // request runs as a separate coroutine after the focus callback returns.
                        uiScope.launch {
                            this@ServiceSettingsCameraWifiConfigurationFragment.showSoftKeyboard(v)
                        }
                    }
                }
            })
            // All three callbacks are empty; text is read from the row only through focus loss or
            // assignFieldContents.
            pref.setTextChangeListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
            // Done closes the keyboard and consumes the action; any other action returns false so
            // the default handling runs.
            pref.setOnEditorActionListener { textView, id, _ ->
                if (id == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(textView!!)
                    true
                } else {
                    false
                }
            }
            pref.setFocusableInTouchMode(true)
            screen.addPreference(pref)
        }

        // With "none" selected no password row is added, so populateSettings and setPasswordError
        // find no password field.
        if (encryption != "none") {
            passwordPref = CustomTextInputPreference(context).apply {
                key = customizeKey("PREF_KEY_SERVICE_CAMERA_WIFI_PASSWORD")
            }
            passwordPref?.let { pref ->
                pref.setTitle(R.string.password)
                pref.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx().toFloat() * 0.3f).roundToInt())
                pref.setPasswordInput(true)
                pref.setHint(resources.getString(R.string.required))
                pref.setEditText(password)
                pref.setTextChangeListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                    }
                })
                pref.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        passwordPref?.getTextInputEditText()?.requestFocus()
                        passwordPref?.getTextInputEditText()?.let { input ->
                            this@ServiceSettingsCameraWifiConfigurationFragment.showSoftKeyboard(input)
                        }
                    }
                })
                // Unlike the SSID row, gaining focus here only moves the cursor and does not
                // request the keyboard.
                pref.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val editText = v as TextInputEditText?
                            password = editText?.text.toString()
                        } else {
                            try {
                                (v as TextInputEditText?)?.setSelection(password.length)
                            } catch (_: IndexOutOfBoundsException) {
                            }
                        }
                    }
                })
                pref.setOnEditorActionListener { textView, id, _ ->
                    if (id == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(textView!!)
                        true
                    } else {
                        false
                    }
                }
                pref.setFocusableInTouchMode(true)
                screen.addPreference(pref)
            }
        }

        encryptionPref = CustomChoicePreference(context).apply {
            key = customizeKey("PREF_KEY_SERVICE_CAMERA_WIFI_ENCRYPTION")
        }
        encryptionPref?.let { pref ->
            pref.setTitle(R.string.encryption)
            pref.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx().toFloat() * 0.3f).roundToInt())

            // Display names and stored values are matched by position: index 0 is none, 1 is wep,
            // 2 is wpa.
            val translatedEncryptionChoices = ArrayList<String>()
            translatedEncryptionChoices.add(resourceTranslation(R.string.encryption_none))
            translatedEncryptionChoices.add(resourceTranslation(R.string.encryption_wep))
            translatedEncryptionChoices.add(resourceTranslation(R.string.encryption_wpa))

            val encryptionChoices = ArrayList<Any>()
            encryptionChoices.add("none")
            encryptionChoices.add("wep")
            encryptionChoices.add("wpa")

            pref.setSelectedChoice(encryption)
            pref.setChoiceNamesAndValues(translatedEncryptionChoices, encryptionChoices)

            pref.setChoiceListener(object : ChoicePreferenceListener {
                override fun onChoiceSelected(value: Any) {
                    // The order matters: store the new value, capture typed text before removeAll
                    // discards the rows, rebuild, then refill. For example, switching wpa to none
                    // keeps the typed SSID and drops the password row.
                    encryption = value.toString()
                    assignFieldContents()
                    addEntries(screen)
                    populateSettings()
                }
            })
            screen.addPreference(pref)
        }
    }

    override fun addCustomButton() {
        addSaveButton()
    }

    /**
     * Reads the rows' current text so edits still count when the field never lost focus.
     */
    private fun assignFieldContents() {
        ssidPref?.let { pref ->
            ssid = pref.getEditText()
        }
        passwordPref?.let { pref ->
            password = pref.getEditText()
        }
    }

    /**
     * Runs on uiScope; sets the error, focuses the password field and opens the keyboard. With no
     * password row it does nothing.
     */
    protected fun setPasswordError(message: String) {
        uiScope.launch {
            passwordPref?.getTextInputEditText()?.let { input ->
                input.error = message
                input.requestFocus()
                this@ServiceSettingsCameraWifiConfigurationFragment.showSoftKeyboard(input)
            }
        }
    }

    /**
     * Password checks run before the SSID check, so a bad password is reported even when the SSID
     * is empty.
     */
    private fun saveConfiguration() {
        assignFieldContents()

        if (encryption != "none") {
            if (password.isEmpty()) {
                val errorString = resources.getString(R.string.error_wifi_encryption_requires_password)
                setPasswordError(errorString)
                return
            }
            // WEP needs at least 5 characters and WPA at least 8; for example, "abcd" fails for
            // WEP and "abcdefg" fails for WPA.
            if (encryption == "wep" && password.length < 5) {
                val errorString = resources.getString(R.string.error_wifi_encryption_password_too_short)
                setPasswordError(errorString)
                return
            }
            if (encryption == "wpa" && password.length < 8) {
                val errorString = resources.getString(R.string.error_wifi_encryption_password_too_short)
                setPasswordError(errorString)
                return
            }
        }

        // An empty SSID closes the screen without writing anything, leaving the stored
        // configuration as it was.
        if (ssid.isEmpty()) {
            activity?.let {
                (it as SettingsActivity).popOrClose()
            }
            return
        }

        // Marks camera Wi-Fi as enabled and writes all three values, including the held password
        // when encryption is "none", then persists the configuration.
        serviceConfiguration?.let { config ->
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI", true)
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI_SSID", ssid)
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI_PASSWORD", password)
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI_ENCRYPTION", encryption)
            config.save()
        }

        activity?.let {
            (it as SettingsActivity).popOrClose()
        }
    }

    /**
     * The command button is added, shown and enabled in that order, and each click runs
     * saveConfiguration.
     */
    protected fun addSaveButton() {
        val saveString = resources.getString(R.string.save)
        addCommandButtonWithTitle(saveString, object : View.OnClickListener {
            override fun onClick(v: View) {
                saveConfiguration()
            }
        })
        showCommandButton()
        enableCommandButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    /**
     * Shared by onResume and backStackChanged: sets the title, rebuilds the rows from the fields
     * and refills them.
     */
    private fun callOnResume() {
        setActionBar(actionbarTitle, true, false)
        root?.let {
            addEntries(it)
        }
        populateSettings()
    }

    /**
     * Refreshes only when this fragment is back on top of the back stack, such as after a screen
     * above it is popped.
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
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Unregisters the listener added in onViewCreated and onResume and saves the global
     * preferences.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Finds rows by their customized keys, so a missing row, such as the password row under
     * "none", is skipped.
     */
    override fun populateSettings() {
        if (activity == null) return
        if (serviceConfiguration == null) return

        val ssidPref = findPreference<CustomTextInputPreference>(customizeKey("PREF_KEY_SERVICE_CAMERA_WIFI_SSID"))
        ssidPref?.setEditText(ssid)

        val passwordPref = findPreference<CustomTextInputPreference>(customizeKey("PREF_KEY_SERVICE_CAMERA_WIFI_PASSWORD"))
        passwordPref?.setEditText(password)

        findPreference<Preference>(customizeKey("PREF_KEY_SERVICE_CAMERA_WIFI_ENCRYPTION"))
    }

    companion object {

    }
}
