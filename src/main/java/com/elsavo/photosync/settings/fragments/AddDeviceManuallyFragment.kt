/*
 * Lets the user enter a device's host address and port, checks them, and probes the device over
 * HTTP before handing its details back to the calling activity. onCreate reads the target service
 * from the launching intent, then builds a preference screen with an address input, a port input
 * and a text block whose layout depends on that service. The typed values live in the address and
 * port fields, whose setters re-check the save button; losing focus copies the edit text into
 * them, and searchDeviceManually copies it again before validating. A successful probe puts the
 * device data into a RESULT_OK intent and finishes the activity, while a failed probe hands off to
 * a coroutine.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.isValidHostname
import com.elsavo.extensions.isValidIPAddress
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.services.PhotoSyncRESTClient
import com.elsavo.photosync.services.PhotoSyncRESTClientIsAliveListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference
import java.util.ArrayList
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

/**
 * Registers itself as the close listener of the hosting CustomSettingsActivity while building the
 * screen, and as a shared preference listener from onViewCreated and onResume until onPause.
 */
class AddDeviceManuallyFragment : PhotoSyncPreferenceFragment(), FragmentCloseListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Both inputs stay null until addEntries runs, and canSave reports false while either is null.
     */
    var addressPref: CustomTextInputPreference? = null
    var portPref: CustomTextInputPreference? = null
    /**
     * Assigned in onCreate before addEntries reads it, so reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var targetService: String

    protected var address: String = ""
        set(value) {
            field = value
            // Every assignment, including those made from focus listeners, re-evaluates the
            // command button on uiScope.
            uiScope.launch {
                setSaveButtonState()
            }
        }
    protected var port: String = ""
        set(value) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }

    /**
     * Only checks that both inputs are present and non-empty, not that their text is valid: a port
     * of "abc" enables the button and is rejected later by searchDeviceManually.
     */
    protected val canSave: Boolean
        /**
         * When save button has to be enabled
         */
        get() {
            val addressPref = addressPref
            val portPref = portPref
            return if (addressPref != null && portPref != null && addressPref.editText.isNotEmpty() && portPref.editText.isNotEmpty()) {
                true
            } else {
                false
            }
        }

    protected fun setSaveButtonState() {
        if (canSave) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to the computer service when there is no activity, no intent or no such
        // extra, so any missing value gets the computer layout and port hint.
        targetService = this.activity?.intent?.getStringExtra(PARAM_SERVICE)
            ?: PARAM_SERVICE_COMPUTER

        // Must follow the targetService assignment, because addEntries branches on it for the port
        // hint and the layout.
        preferenceScreen = createPreferenceHierarchy()
        allowDividerAfterLastItem = false
    }

    /**
     * Without an activity nothing is built, and whatever root already holds, possibly null, is
     * returned.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val context = activity
        if (context != null) {
            root = preferenceManager.createPreferenceScreen(context)
            (context as CustomSettingsActivity).setFragmentCloseListener(this)
            addEntries()
            return root
        }
        return root
    }

    fun addEntries() {
        lateinit var customPreference: CustomTextblockPreference

        val context = this.activity
        if (context != null) {
            val root = this.root

            if (root != null) {
                // Clears earlier entries so a repeated call rebuilds the screen instead of adding
                // the inputs twice.
                root.removeAll()
                val category = CustomPreferenceCategory(context)
                category.title = String.format(resourceTranslation(R.string.add_photosync_device), PhotoSyncPrefs.appName())
                root.addPreference(category)

                addressPref = CustomTextInputPreference(context)
                addressPref?.setTitle(R.string.ip_address)
                // The title column takes 40% of the visible width, for example 1080 px times 0.4
                // gives 432 px.
                addressPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4F).roundToInt() // Take 40% of screen width
                addressPref?.hint = String.format(resourceTranslation(R.string.eg_ip_address), PhotoSyncApp.getCurrentIpAddress())
                // Refills the input from the stored field, so a rebuilt screen keeps the last
                // committed address.
                addressPref?.editText = address
                addressPref?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        addressPref?.textInputEditText?.requestFocus()
                        addressPref?.textInputEditText?.let { showSoftKeyboard(it) }
                    }
                })
                addressPref?.setOnFocusChangeListener(object: View.OnFocusChangeListener {
                    override fun onFocusChange(p0: View, p1: Boolean) {
                        if (!p1) {
                            // Losing focus commits the typed text, and the setter then updates the
                            // save button.
                            address = (p0 as TextInputEditText?)?.text.toString()
                        } else {
                            // Moves the cursor to the end of the stored address; if that length is
                            // past the current text, the exception is swallowed and the cursor
                            // stays put.
                            try {
                                (p0 as TextInputEditText?)?.setSelection(address.length)
                            } catch (ex: IndexOutOfBoundsException) {
                            }
                            uiScope.launch {
                                addressFocusCoroutine(p0, this@AddDeviceManuallyFragment)
                            }
                        }
                    }
                })
                addressPref?.setTextChangeListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }
                })
                addressPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    override fun onEditorAction(p0: TextView, p1: Int, p2: KeyEvent?): Boolean {
                        // Only editor action code 6 hides the keyboard and is consumed; any other
                        // action returns false so default handling still runs.
                        if (p1 == 6) {
                            hideSoftKeyboard(p0)
                            return true
                        }
                        return false
                    }
                })
                addressPref?.isFocusableInTouchMode = true
                addressPref?.let { root.addPreference(it) }

                portPref = CustomTextInputPreference(context)
                portPref?.setTitle(R.string.port)
                // The example port shown is 9000 for the computer service and 8080 for every other
                // service.
                portPref?.hint = String.format(resourceTranslation(R.string.eg_port), if (targetService == PARAM_SERVICE_COMPUTER) 9000 else 8080)
                portPref?.isNumericInput = true
                portPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4F).roundToInt() // Take 40% of screen width
                portPref?.editText = port
                portPref?.setShowTrailingIcon(false)
                // Together with the line above, removes the trailing icon from the numeric port
                // input.
                portPref?.setTrailingIconResource(0)
                portPref?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        portPref?.textInputEditText?.requestFocus()
                        portPref?.textInputEditText?.let { showSoftKeyboard(it) }
                    }
                })
                portPref?.setOnFocusChangeListener(object: View.OnFocusChangeListener {
                    override fun onFocusChange(p0: View, p1: Boolean) {
                        if (!p1) {
                            port = (p0 as TextInputEditText?)?.text.toString()
                        } else {
                            try {
                                (p0 as TextInputEditText?)?.setSelection(port.length)
                            } catch (ex: IndexOutOfBoundsException) {
                            }
                            uiScope.launch {
                                portFocusCoroutine(p0, this@AddDeviceManuallyFragment)
                            }
                        }
                    }
                })
                // Unlike the address input, the port input re-checks the save button on every
                // edit, and canSave then reads the current text of both inputs.
                portPref?.setTextChangeListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        setSaveButtonState()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }
                })
                portPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    override fun onEditorAction(p0: TextView, p1: Int, p2: KeyEvent?): Boolean {
                        if (p1 == 6) {
                            hideSoftKeyboard(p0)
                            return true
                        }
                        return false
                    }
                })
                portPref?.isFocusableInTouchMode = true
                portPref?.let { root.addPreference(it) }

                customPreference = CustomTextblockPreference(context)
                // Only the exact computer value picks the computer layout; any other service gets
                // the phone layout.
                if (targetService == PARAM_SERVICE_COMPUTER) {
                    customPreference.layoutResource = R.layout.preference_custom_manually_add_computer
                } else {
                    customPreference.layoutResource = R.layout.preference_custom_manually_add_phone
                }
                root.addPreference(customPreference)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.manually_add_device),
            true,
            true)
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Restores the action bar title only when this fragment has come back to the top of the
        // back stack.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    /**
     * Reports true without any check.
     */
    override fun onFragmentClose(): Boolean {
        return true
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Persists app preferences on every pause, after the listener has been removed.
        PhotoSyncPrefs.save()
    }

    override fun addCustomButton() {
        addSaveButton()
    }

    /**
     * Add save button to commandButton of parent Activity
     */
    protected fun addSaveButton() {
        // Accessing resources of a fragment that is not attached throws IllegalStateException,
        // which is logged here instead of crashing.
        try {
            addCommandButtonWithTitle(resources.getString(R.string.done), object : View.OnClickListener {
                override fun onClick(p0: View) {
                    searchDeviceManually()
                }
            })
            showCommandButton()
            // Sets the button's initial enabled state from the inputs as soon as it is shown.
            setSaveButtonState()
        } catch (ex: IllegalStateException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(ex, "Error adding save button: "))
        }
    }


    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    /**
     * Picks up text typed into an input that still has focus and so never went through the
     * focus-loss copy.
     */
    private fun assignFieldContents() {
        addressPref?.let { address = it.editText }
        portPref?.let { port = it.editText }
    }

    /**
     * Shows the error on the address input, focuses it and raises the keyboard so the user can
     * correct it at once.
     */
    fun setAddressError(message: String) {
        uiScope.launch {
            addressPref?.textInputEditText?.let {
                it.error = message
                it.requestFocus()
                showSoftKeyboard(it)
            }
        }
    }

    protected fun setPortError(message: String) {
        uiScope.launch {
            portPref?.textInputEditText?.let {
                it.error = message
                it.requestFocus()
                showSoftKeyboard(it)
            }
        }
    }

    /**
     * Search for the device manually and return
     */
    protected fun searchDeviceManually() {
        assignFieldContents()
        // The address passes if it is either a valid IP address or a valid hostname, so every
        // other string stops here.
        if (!address.isValidIPAddress() && !address.isValidHostname()) {
            var errorMsg = resources.getString(R.string.error_no_address_or_hostname)
            setAddressError(errorMsg)
            return
        }
        if (port.isEmpty()) {
            var errorMsg = resources.getString(R.string.error_no_port)
            setPortError(errorMsg)
            return
        }
        // toInt accepts "08080" as 8080, while a non-number or a value beyond Int range such as
        // "99999999999" throws and gets the missing-port message.
        var portField = 0
        try {
            portField = port.toInt()
        } catch (ex: NumberFormatException) {
            val errorMsg = resources.getString(R.string.error_no_port)
            setPortError(errorMsg)
            return
        }
        // Accepts only 1 to 65535: "0" and "65536" both fail and show the message filled with
        // those limits.
        if (portField <= 0 || portField >= 65536) {
            val errorMsg = resources.getString(R.string.error_port_number)
            val errorMsgWithMinMax = String.format(errorMsg, 1, 65535)
            setPortError(errorMsgWithMinMax)
            return
        }

        // The command button is hidden before the probe starts, so the search cannot be started
        // twice while it runs.
        hideCommandButton()
        showProgress(resourceTranslation(R.string.searching))

        PhotoSyncRESTClient.isAlive(object : PhotoSyncRESTClientIsAliveListener {
            override fun onSuccess(
                devicename: String,
                macs: ArrayList<String>,
                service: String,
                devicetype: String,
                isPhotoKit: Boolean
            ) {
                // The caller reads these extras through the PARAM_RESULT keys; the port is
                // returned as the entered string, not as a number.
                val result = Intent()
                result.putExtra(PARAM_RESULT_DEVICENAME, devicename)
                result.putExtra(PARAM_RESULT_SYSTEM, service)
                result.putExtra(PARAM_RESULT_DEVICETYPE, devicetype)
                result.putExtra(PARAM_RESULT_ADDRESS, address)
                result.putExtra(PARAM_RESULT_PORT, port)
                activity?.setResult(Activity.RESULT_OK, result)
                activity?.finish()
            }

            // Failure handling is passed to searchFailedCoroutine on uiScope, and the activity
            // stays open.
            override fun onFailure(error: String) {
                uiScope.launch {
                    searchFailedCoroutine(this@AddDeviceManuallyFragment)
                }
            }

        },  String.format("http://%1\$s:%2\$s/", address, port))
    }

    companion object {
        private const val TAG = "AddDeviceManuallyFragment"

        // Parameters to be decided by the caller and send for return value
        const val PARAM_SERVICE = "service"
        /**
         * Values the caller may pass under PARAM_SERVICE; only the computer value is tested here.
         */
        const val PARAM_SERVICE_COMPUTER = "computer"
        const val PARAM_SERVICE_PHONETABLET = "phone"

        // Parameters returned to the caller
        const val PARAM_RESULT_DEVICENAME = "devicename"
        /**
         * Extra keys of the result intent set in searchDeviceManually on a successful probe.
         */
        const val PARAM_RESULT_SYSTEM = "system"
        const val PARAM_RESULT_DEVICETYPE = "type"
        const val PARAM_RESULT_ADDRESS = "address"
        const val PARAM_RESULT_PORT = "port"
    }
}
