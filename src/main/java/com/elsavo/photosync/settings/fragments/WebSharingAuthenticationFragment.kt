/*
 * Lets the user switch web sharing authentication on or off and enter a username and password,
 * then passes those values back when the screen closes. onCreate seeds the three state fields from
 * the arguments. createPreferenceHierarchy then builds the screen from those fields, adding the
 * two text inputs only while the switch is on. Each switch change rebuilds the screen, and focus
 * listeners copy typed text into the state fields so a rebuild keeps it. onFragmentClose reads the
 * live editor values and reports them with the switch state, using the same three keys as the
 * arguments.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.TextView
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlin.math.roundToInt

class WebSharingAuthenticationFragment : PhotoSyncPreferenceFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {
    /**
     * Switch state; decides whether the username and password inputs are added on each rebuild.
     */
    private var isActivated = false
    private var usernamePref: CustomTextInputPreference? = null
    private var passwordPref: CustomTextInputPreference? = null
    /**
     * Last known texts, from the arguments or captured when an input loses focus; used to refill
     * the inputs whenever the screen is rebuilt.
     */
    private var usernameText = ""
    private var passwordText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (arguments?.apply {
            usernameText = getString(EXTRA_USERNAME, "")
            passwordText = getString(EXTRA_PASSWORD, "")
            isActivated = getBoolean(EXTRA_AUTHENTICATION, false)
        })

        // Must run after the arguments are read, because the hierarchy is built from isActivated
        // and the two texts.
        preferenceScreen = createPreferenceHierarchy()
        (requireActivity() as CustomSettingsActivity).setFragmentCloseListener(this)
    }

    override fun onResume() {
        super.onResume()
        setActionBar(R.string.web_sharing_authentication.resourceTranslation(), true, false)
    }

    /**
     * Reuses one root screen, clears it, re-adds the switch, and adds the two inputs only when
     * isActivated is true. It is called from onCreate and again on every switch change.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // Root
        if (root == null) {
            root = preferenceManager.createPreferenceScreen(requireActivity())
            if (root != null) {
                root?.setTitle(R.string.custom_format)
                root?.setSummary("")
            }
        }
        // Without this, each rebuild would add a second copy of every preference.
        root?.removeAll()

        val provideAuthenticationPref = CustomSwitchPreference(requireActivity())
        provideAuthenticationPref.setKey("pref_key_web_sharing_authentication")
        provideAuthenticationPref.setTitle(R.string.web_sharing_authentication)
        provideAuthenticationPref.setChecked(isActivated)
        // Turning the switch off hides the keyboard first, because the inputs it serves are about
        // to be removed by the rebuild.
        provideAuthenticationPref.setOnSwitchChangeListener {
                buttonView: CompoundButton?, isChecked: Boolean ->
            isActivated = isChecked
            if (!isActivated) {
                dismissKeyboard()
            }
            createPreferenceHierarchy()
        }
        root?.addPreference(provideAuthenticationPref)

        // The inputs are present in this branch, so the soft keyboard is shown for typing.
        if (isActivated) {
            (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

            usernamePref = CustomTextInputPreference(requireActivity()).apply {
                key = "pref_key_web_sharing_username"
            }
            usernamePref?.setTitle(R.string.username)
            usernamePref?.setEditText(usernameText)
            // The title column takes half the visible width, for example 1080 px gives 540 px.
            usernamePref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.5F).roundToInt()
            usernamePref?.textInputEditText?.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            usernamePref?.setOnClickClistener { usernamePref?.textInputEditText?.requestFocus() }
            // Losing focus saves the typed text, so a later rebuild refills it. Gaining focus
            // moves the cursor to the end.
            usernamePref?.setOnFocusChangeListener { v: View?, hasFocus: Boolean ->
                if (!hasFocus) {
                    usernameText = (v as TextInputEditText?)?.text.toString()
                } else {
                     // setSelection throws if the stored length is longer than the editor's
                     // current text, for example 8 saved characters against 5 shown. That case is
                     // ignored.
                     try {
                            (v as TextInputEditText?)?.setSelection(usernameText.length) // Put cursor right after text to avoid initial text selected for editing
                     } catch (ignored: IndexOutOfBoundsException) {
                     }
                }
            }
            // Done hides the keyboard and consumes the action. Any other action returns false,
            // leaving default handling.
            usernamePref?.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dismissKeyboard()
                    true
                } else false
            }
            usernamePref?.isFocusableInTouchMode = true
            usernamePref?.canRequestFocus = true
            // Non-null, since it was assigned just above.
            root?.addPreference(usernamePref!!)

            passwordPref = CustomTextInputPreference(requireActivity()).apply {
                key = "pref_key_web_sharing_password"
            }
            passwordPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.5F).roundToInt()
            passwordPref?.setPasswordInput(true)
            passwordPref?.setTitle(R.string.password)
            passwordPref?.setEditText(passwordText)
            passwordPref?.setOnClickClistener { passwordPref?.textInputEditText?.requestFocus() }
            passwordPref?.setOnFocusChangeListener { v: View?, hasFocus: Boolean ->
                if (!hasFocus) {
                    passwordText = (v as TextInputEditText?)?.text.toString()
                } else {
                    try {
                        (v as TextInputEditText?)?.setSelection(passwordText.length) // Put cursor right after text to avoid initial text selected for editing
                    } catch (ignored: IndexOutOfBoundsException) {
                    }
                }
            }
            passwordPref?.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dismissKeyboard()
                    true
                } else false
            }
            passwordPref?.isFocusableInTouchMode = true
            passwordPref?.canRequestFocus = false
            root?.addPreference(passwordPref!!)
        }

        return root
    }

    /**
     * Reads the live editor text rather than usernameText, so text typed without a focus change is
     * still returned. It is empty only if no username input was ever created.
     */
    private val username: String
        get() = usernamePref?.editText ?: ""

    private val password: String
        get() = passwordPref?.editText ?: ""

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }


    /**
     * Uses the username input's window token to find the window whose keyboard should close.
     */
    private fun dismissKeyboard() {
        (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(usernamePref?.textInputEditText?.windowToken, 0)
    }

    /**
     * Works only while attached to an activity. It hides the keyboard and returns the current
     * values through the return listener. It always returns true.
     */
    override fun onFragmentClose(): Boolean {
        if (activity != null) {
            dismissKeyboard()

            val bundle = Bundle()
            bundle.putString(EXTRA_USERNAME, username)
            bundle.putString(EXTRA_PASSWORD, password)
            bundle.putBoolean(EXTRA_AUTHENTICATION, isActivated)
            returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(bundle)
        }

        return true
    }

    companion object {
        val TAG: String = "WebSharingAuthenticationFragment"

        /**
         * These keys are used both for reading the arguments and for the returned bundle, so
         * caller and fragment stay in step.
         */
        const val EXTRA_USERNAME: String = "username"
        const val EXTRA_PASSWORD: String = "password"
        const val EXTRA_AUTHENTICATION: String = "auth"

    }
}
