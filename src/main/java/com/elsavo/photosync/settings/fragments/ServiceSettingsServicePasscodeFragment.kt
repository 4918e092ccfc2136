/*
 * Runs a four-digit passcode screen for a service configuration, driven by the mode and current
 * passcode read from the launching intent. onCreate reads the extras and builds a screen holding
 * one passcode preference. addEntries sets the first hint and attaches a listener that moves the
 * mode through create-then-confirm, verify-then-replace, or a single check. Each completed
 * four-character entry is compared with the stored values; a mismatch increments errorCount and
 * shakes the input, and a third mismatch or a successful final step calls closeActivity.
 * closeActivity hands the outcome back as a "passcode" extra (empty on failure) plus the config ID
 * when one was supplied.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.views.CodeInputListener
import com.elsavo.photosync.settings.views.CustomServicePasscodePreference
import kotlinx.coroutines.launch

// Modes: 0 = create, 1 = confirm new, 2 = enter current (edit), 3 = enter new (edit), 4 = confirm new (edit), 5 = check
class ServiceSettingsServicePasscodeFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Current step of the state machine; set from the intent in onCreate and advanced only inside
     * the code-input listener (0 to 1, 2 to 3, 3 to 4).
     */
    protected var mode: Int = 0

    /**
     * Existing passcode supplied by the caller; modes 2 and 5 compare entries against it, and it
     * stays "" when the intent has no extra.
     */
    protected var passcode: String = ""
    /**
     * First entry of a new passcode (modes 0 and 3); it is returned on a successful confirmation
     * in mode 1 or 4.
     */
    protected var newPasscode: String = ""
    /**
     * Second entry of a new passcode; it must equal newPasscode for mode 1 or 4 to succeed.
     */
    protected var newPasscodeConfirmation: String = ""
    /**
     * Entry typed in mode 2, held only for the comparison with passcode.
     */
    protected var passcodeConfirmation: String = ""
    /**
     * Entry typed in mode 5; on a match it is returned to the caller.
     */
    protected var checkPasscode: String = ""
    /**
     * Consecutive mismatches in the current verification step; the value 3 closes the screen with
     * an empty result. It is reset only by onCreate and by a correct entry in modes 2 and 5, so it
     * is not cleared when mode 0 moves to 1.
     */
    protected var errorCount = 0
    /**
     * Whether the last comparison failed; closeActivity blanks the returned passcode while this is
     * true, so a close forced by the third mismatch returns "".
     */
    protected var hasError = false
    /**
     * Configuration ID passed through to the result; null when the intent had no "config" extra.
     */
    protected var configID: Long? = null
    /**
     * The only preference on the screen, created in addEntries and used by the listener to change
     * hint, error text and input.
     */
    protected var passcodePref: CustomServicePasscodePreference? = null

    companion object {
        /**
         * Base key for the passcode preference; it always goes through customizeKey, both when the
         * preference is created and when populateSettings looks it up.
         */
        private const val PREF_KEY_PASSCODE = "PREF_KEY_PASSCODE"

        val TAG = "ServiceSettingsServicePasscodeFragment"
    }

    /**
     * Builds the result intent and finishes the host activity. The result code is always
     * RESULT_OK, so callers tell success from failure by whether the "passcode" extra is empty.
     * Modes 1 and 4 return newPasscode, mode 5 returns checkPasscode, and every other mode returns
     * "".
     */
    fun closeActivity() {
        val data = Intent()
        when (mode) {
            0 -> {
                data.putExtra("passcode", "")
            }
            1 -> {
                // Example: three mismatched confirmations leave hasError true, so the caller
                // receives "" instead of the unconfirmed first entry.
                if (hasError)
                    data.putExtra("passcode", "")
                else
                    data.putExtra("passcode", newPasscode)
            }
            4 -> {
                if (hasError)
                    data.putExtra("passcode", "")
                else
                    data.putExtra("passcode", newPasscode)
            }
            5 -> {
                if (hasError)
                    data.putExtra("passcode", "")
                else
                    data.putExtra("passcode", checkPasscode)
            }
            else -> {
                data.putExtra("passcode", "")
            }
        }
        // The ID is only attached when onCreate found a non-negative value, so an absent extra
        // stays absent in the result.
        if (configID != null) {
            data.putExtra("config", configID!!)
        }

        activity?.setResult(Activity.RESULT_OK, data)
        // Tablets finish at once; other devices finish on the UI scope with
        // supportFinishAfterTransition so any shared-element return transition can run.
        if (PhotoSyncApp.isTablet()) {
            activity?.finish()
        }
        else {
            uiScope.launch {
                activity?.supportFinishAfterTransition()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be loaded before createPreferenceHierarchy, because addEntries and populateSettings
        // do nothing while serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()

        activity?.intent?.extras?.apply {
            passcode = getString("passcode", "")
            mode = getInt("mode", 0)
            // -1 marks a missing extra; any value of 0 or more, including 0, is kept as configID.
            val configIDFromIntent = getLong("config", -1L)
            if (configIDFromIntent > -1L)
                configID = configIDFromIntent
        }

        // Each fresh creation starts with no counted failures.
        errorCount = 0

        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Builds the screen only on the first call while root is null; later calls return the existing
     * root unchanged. Returns null if there is no activity yet.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // Root
        if (root == null) {
            activity?.let { activity ->
                root = preferenceManager.createPreferenceScreen(activity)
                root?.let {
                    addEntries(it)
                    populateSettings()
                }
            }
        }
        return (root)
    }

    /**
     * Clears the screen and adds one passcode preference. The initial hint depends on mode: 0, 2
     * and 5 name the configuration, 1 asks for confirmation, and any other mode (including 3 and
     * 4, normally reached only through the listener) gets an empty hint. Nothing is added when
     * either the activity or the configuration is missing.
     */
    override fun addEntries(screen: PreferenceScreen) {
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->

                screen.removeAll()

                passcodePref = CustomServicePasscodePreference(activity).apply {
                    key = customizeKey(PREF_KEY_PASSCODE)
                }

                // Hint and error text are applied on the UI scope rather than inline, after the
                // preference has been created.
                uiScope.launch {
                    when (mode) {
                        0 -> {
                            passcodePref?.setPassCodeHint(String.format(resourceTranslation(R.string.create_passcode_for), serviceConfiguration.configurationIdentifier))
                        }

                        1 -> {
                            passcodePref?.setPassCodeHint(resourceTranslation(R.string.confirm_passcode))
                        }

                        2 -> {
                            passcodePref?.setPassCodeHint(String.format(resourceTranslation(R.string.enter_passcode_for), serviceConfiguration.configurationIdentifier))
                        }

                        5 -> {
                            passcodePref?.setPassCodeHint(String.format(resourceTranslation(R.string.enter_passcode_for), serviceConfiguration.configurationIdentifier))
                        }

                        else -> {
                            passcodePref?.setPassCodeHint("")
                        }
                    }
                    passcodePref?.setErrorText("")
                }

                // Handles every code-input callback; only entries of exactly four characters are
                // acted on, so partial input is ignored here.
                passcodePref?.setCodeInputCompleteListener(object: CodeInputListener {
                    override fun onCodeInput(enteredPasscode: String) {

                        uiScope.launch {
                            if (enteredPasscode.length == 4) {

                                // Mode 0 only stores the first entry and switches to confirmation;
                                // no comparison happens yet.
                                if (mode == 0) {
                                    newPasscode = enteredPasscode
                                    mode = 1
                                    passcodePref?.setPassCodeHint(resourceTranslation(R.string.confirm_passcode))
                                    passcodePref?.reset()
                                } else if (mode == 1) {
                                    newPasscodeConfirmation = enteredPasscode
                                    // Example of the failure path: the first mismatch shows the
                                    // single-attempt message with 1, the second shows the
                                    // multiple-attempts message with 2, and the third closes the
                                    // screen without a shake.
                                    if (newPasscodeConfirmation.equals(newPasscode)) {
                                        hasError = false
                                        passcodePref?.setErrorText("")
                                        closeActivity()
                                    } else {
                                        hasError = true
                                        errorCount += 1
                                        if (errorCount == 1) {
                                            passcodePref?.setErrorText(String.format(resourceTranslation(R.string.single_failed_attempt), errorCount))
                                        } else {
                                            passcodePref?.setErrorText(String.format(resourceTranslation(R.string.multiple_failed_attempts), errorCount))
                                        }
                                        passcodePref?.setPassCodeHint(resourceTranslation(R.string.confirm_passcode))

                                        if (errorCount == 3) {
                                            closeActivity()
                                        } else {
                                            val shakeAnimation =
                                                AnimationUtils.loadAnimation(PhotoSyncApp.appContext, R.anim.shake_error)
                                            shakeAnimation.setAnimationListener(object: Animation.AnimationListener {
                                                override fun onAnimationStart(anim: Animation?) {
                                                }

                                                // Resetting at the end of the shake keeps the wrong
                                                // digits visible while the view shakes, then clears
                                                // them for the next try.
                                                override fun onAnimationEnd(anim: Animation?) {
                                                    passcodePref?.reset()
                                                }

                                                override fun onAnimationRepeat(anim: Animation?) {
                                                }
                                            })
                                            // Animation is loaded from the application context; if
                                            // the preference has no view yet, no shake runs.
                                            passcodePref?.view?.startAnimation(shakeAnimation)
                                        }
                                    }
                                } else if (mode == 2) {
                                    passcodeConfirmation = enteredPasscode
                                    // A correct current passcode clears the failure count, so the
                                    // following confirmation step in mode 4 gets its own three
                                    // attempts.
                                    if (passcodeConfirmation.equals(passcode)) {
                                        hasError = false
                                        errorCount = 0
                                        passcodePref?.setErrorText("")
                                        mode = 3
                                        passcodePref?.setPassCodeHint(String.format(resourceTranslation(R.string.enter_new_passcode_for), serviceConfiguration.configurationIdentifier))
                                        passcodePref?.reset()
                                    } else {
                                        hasError = true
                                        errorCount += 1
                                        if (errorCount == 1) {
                                            passcodePref?.setErrorText(String.format(resourceTranslation(R.string.single_failed_attempt), errorCount))
                                        } else {
                                            passcodePref?.setErrorText(String.format(resourceTranslation(R.string.multiple_failed_attempts), errorCount))
                                        }
                                        passcodePref?.setPassCodeHint(String.format(resourceTranslation(R.string.enter_passcode_for), serviceConfiguration.configurationIdentifier))

                                        if (errorCount == 3) {
                                            closeActivity()
                                        } else {
                                            val shakeAnimation =
                                                AnimationUtils.loadAnimation(PhotoSyncApp.appContext, R.anim.shake_error)
                                            shakeAnimation.setAnimationListener(object: Animation.AnimationListener {
                                                override fun onAnimationStart(anim: Animation?) {
                                                }

                                                override fun onAnimationEnd(anim: Animation?) {
                                                    passcodePref?.reset()
                                                }

                                                override fun onAnimationRepeat(anim: Animation?) {
                                                }
                                            })
                                            passcodePref?.view?.startAnimation(shakeAnimation)
                                        }
                                    }
                                } else if (mode == 3) {
                                    // Same as mode 0, but part of the edit flow; confirmation then
                                    // happens in mode 4, which shares mode 1's comparison and
                                    // error handling.
                                    newPasscode = enteredPasscode
                                    mode = 4
                                    passcodePref?.setPassCodeHint(resourceTranslation(R.string.confirm_passcode))
                                    passcodePref?.reset()
                                } else if (mode == 4) {
                                    newPasscodeConfirmation = enteredPasscode
                                    if (newPasscodeConfirmation.equals(newPasscode)) {
                                        hasError = false
                                        passcodePref?.setErrorText("")
                                        closeActivity()
                                    } else {
                                        hasError = true
                                        errorCount += 1
                                        if (errorCount == 1) {
                                            passcodePref?.setErrorText(String.format(resourceTranslation(R.string.single_failed_attempt), errorCount))
                                        } else {
                                            passcodePref?.setErrorText(String.format(resourceTranslation(R.string.multiple_failed_attempts), errorCount))
                                        }
                                        passcodePref?.setPassCodeHint(resourceTranslation(R.string.confirm_passcode))

                                        if (errorCount == 3) {
                                            closeActivity()
                                        } else {
                                            val shakeAnimation =
                                                AnimationUtils.loadAnimation(PhotoSyncApp.appContext, R.anim.shake_error)
                                            shakeAnimation.setAnimationListener(object: Animation.AnimationListener {
                                                override fun onAnimationStart(anim: Animation?) {
                                                }

                                                override fun onAnimationEnd(anim: Animation?) {
                                                    passcodePref?.reset()
                                                }

                                                override fun onAnimationRepeat(anim: Animation?) {
                                                }
                                            })
                                            passcodePref?.view?.startAnimation(shakeAnimation)
                                        }
                                    }
                                } else if (mode == 5) {
                                    checkPasscode = enteredPasscode
                                    // A correct entry closes at once and returns the typed code,
                                    // which equals passcode at this point.
                                    if (checkPasscode.equals(passcode)) {
                                        hasError = false
                                        errorCount = 0
                                        passcodePref?.setErrorText("")
                                        closeActivity()
                                    } else {
                                        hasError = true
                                        errorCount += 1
                                        if (errorCount == 1) {
                                            passcodePref?.setErrorText(String.format(resourceTranslation(R.string.single_failed_attempt), errorCount))
                                        } else {
                                            passcodePref?.setErrorText(String.format(resourceTranslation(R.string.multiple_failed_attempts), errorCount))
                                        }
                                        // The hint is reset to the original prompt after each
                                        // failure, since the error text and hint are set
                                        // independently.
                                        passcodePref?.setPassCodeHint(String.format(resourceTranslation(R.string.enter_passcode_for), serviceConfiguration.configurationIdentifier))

                                        if (errorCount == 3) {
                                            closeActivity()
                                        } else {
                                            val shakeAnimation =
                                                AnimationUtils.loadAnimation(PhotoSyncApp.appContext, R.anim.shake_error)
                                            shakeAnimation.setAnimationListener(object: Animation.AnimationListener {
                                                override fun onAnimationStart(anim: Animation?) {
                                                }

                                                override fun onAnimationEnd(anim: Animation?) {
                                                    passcodePref?.reset()
                                                }

                                                override fun onAnimationRepeat(anim: Animation?) {
                                                }
                                            })
                                            passcodePref?.view?.startAnimation(shakeAnimation)
                                        }
                                    }
                                } else {
                                    // Reached only for a four-character entry in a mode outside 0
                                    // to 5; it clears any error text and changes nothing else.
                                    if (enteredPasscode.length > 0) {
                                        passcodePref?.setErrorText("")
                                    }
                                }
                            }
                        }
                    }
                })


                // Added only after the listener is attached, so the preference is on the screen
                // already configured.
                passcodePref?.let {
                    screen.addPreference(it)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registration here and in onResume is paired with the unregister in onPause; the handler
        // itself does nothing.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    } // onViewCreated

    /**
     * Shared by onResume and backStackChanged so the screen regains its action bar, focus and
     * keyboard both when resumed and when it returns to the top of the back stack.
     */
    private fun callOnResume() {
        setActionBar("", true, false, true)
        // Focus and keyboard are requested on the UI scope, after the current work, so the code
        // input exists and can accept focus.
        uiScope.launch {
            passcodePref?.codeInput?.requestFocus()
            passcodePref?.codeInput?.let { showSoftKeyboard(it) }
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Only the top fragment re-runs the resume setup; fragments underneath leave the action
        // bar and keyboard alone.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        callOnResume()

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    } // onResume


    override fun onPause() {
        super.onPause()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    } // onPause


    /**
     * Called once while the screen is first built; returns early without a configuration or
     * activity. It looks the preference up by the same customized key used in addEntries, then
     * focuses it and opens the keyboard.
     */
    override fun populateSettings() {
        if (serviceConfiguration == null || activity == null) {
            return
        }

        val passcodePreference = findPreference<CustomServicePasscodePreference>(customizeKey(PREF_KEY_PASSCODE))

        passcodePreference?.codeInput?.requestFocus()
        passcodePreference?.codeInput?.let { showSoftKeyboard(it) }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

} // class
