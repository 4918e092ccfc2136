/*
 * Collects a folder name and up to two on/off choices on a settings screen, then hands them back
 * to the calling activity as a result. Every label, default and visibility flag is read from the
 * host activity's intent extras, with an empty string or false when a value is missing. onCreate
 * builds the screen through addEntries, which creates a text input row and, when the extras ask
 * for them, one or two switch rows. Edits to the text keep the save button enabled only while the
 * field is non-empty. Pressing save copies the current field text into foldernName, packs the
 * values into an Intent, sets RESULT_OK and finishes the activity.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Registers itself as the host activity's close listener while building the screen, and always
 * allows the close.
 */
class FolderAddFragment : PhotoSyncPreferenceFragment(), FragmentCloseListener {
    var folderPref: CustomTextInputPreference? = null
    var switchPref: CustomSwitchPreference? = null
    var secondSwitchPref: CustomSwitchPreference? = null
    /**
     * Each assignment launches a coroutine on uiScope to recompute the save button state, so the
     * button updates after the assignment returns rather than inside it.
     */
    protected var foldernName = ""
        set(value) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }

    companion object {
        private const val TAG = "AddDeviceManuallyFragment"
    }

    /* *************************************************************
     * Values passed in through the activity's intent
     * ***********************************************************/
    val mainFragmentTitle: String
        get() {
            // Stays empty when the fragment has no activity, the activity has no intent, or the
            // extra is absent; the next three string getters follow the same pattern.
            var result = ""
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    intent.getStringExtra("fragmenttitle")?.let {
                        result = it
                    }
                }
            }
            return result
        }

    val sectionTitle: String
        get() {
            var result = ""
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    intent.getStringExtra("sectiontitle")?.let {
                        result = it
                    }
                }
            }
            return result
        }

    val folderPrefTitle: String
        get() {
            var result = ""
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    intent.getStringExtra("folderpreftitle")?.let {
                        result = it
                    }
                }
            }
            return result
        }

    val folderPrefDefault: String
        get() {
            var result = ""
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    intent.getStringExtra("folderprefdefault")?.let {
                        result = it
                    }
                }
            }
            return result
        }

    val saveButtonTitle: String
        get() {
            // Unlike the other titles, this falls back to the translated R.string.done text
            // instead of an empty string.
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    intent.getStringExtra("savebuttontitle")?.let { return it }
                }
            }
            return resourceTranslation(R.string.done)
        }

    val folderPrefHint: String
        get() {
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    intent.getStringExtra("folderprefhint")?.let { return it }
                }
            }
            return ""
        }

    val switchPrefTitle: String
        get() {
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    intent.getStringExtra("switchtitle")?.let { return it }
                }
            }
            return ""
        }

    val isSwitch: Boolean
        get() {
            // Boolean extras default to false both when the key is absent and when the fragment is
            // not attached to an activity.
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    return intent.getBooleanExtra("showswitch", false)
                }
            }
            return false
        }

    val switchDefault: Boolean
        get() {
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    return intent.getBooleanExtra("switchdefault", false)
                }
            }
            return false
        }

    /**
     * When true, the first switch's checked state decides whether the second switch is enabled,
     * both when the screen is built and each time the first switch is toggled.
     */
    val firstSwitchEnablesSecondSwitch: Boolean
        get() {
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    return intent.getBooleanExtra("firstswitchenablessecondswitch", false)
                }
            }
            return false
        }

    val secondSwitchPrefTitle: String
        get() {
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    intent.getStringExtra("secondswitchtitle")?.let { return it }
                }
            }
            return ""
        }

    val isSecondSwitch: Boolean
        get() {
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    return intent.getBooleanExtra("showsecondswitch", false)
                }
            }
            return false
        }

    val secondSwitchDefault: Boolean
        get() {
            activity?.let { activity ->
                activity.intent?.let { intent ->
                    return intent.getBooleanExtra("secondswitchdefault", false)
                }
            }
            return false
        }


    /**
     * True only when the folder row exists and its text has at least one character, so a single
     * space counts as savable; before addEntries runs, folderPref is null and this is false.
     */
    protected val canSave: Boolean
        protected get() = folderPref?.getEditText()?.isNotEmpty() ?: false

    // ---------------------------------------------------------------------
    protected fun setSaveButtonState() {
        if (canSave) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }


    /* *************************************************************
     * Lifecycle calls
     * ***********************************************************/
    // ---------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hierarchy is built in onCreate, so the rows already exist before the view is created
        // and before addSaveButton checks canSave.
        preferenceScreen = createPreferenceHierarchy()
        allowDividerAfterLastItem = true
    }

    // ---------------------------------------------------------------------
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // When the fragment has no activity, root is not touched and whatever it already held is
        // returned. The host must be a CustomSettingsActivity, otherwise the cast throws.
        activity?.let { activity ->
            root = preferenceManager.createPreferenceScreen(activity)
            (activity as CustomSettingsActivity).setFragmentCloseListener(this)
            addEntries()
        }
        return root
    }

    // ---------------------------------------------------------------------
    fun addEntries() {
        activity?.let { activity ->
            root?.let { root ->
                root.removeAll()
                val preferenceSection = CustomPreferenceCategory(activity).apply {
                    title = sectionTitle
                }
                root.addPreference(preferenceSection)

                folderPref = CustomTextInputPreference(activity).apply {
                    title = folderPrefTitle
                }
                // The title column takes 40% of the visible screen width; for example, 1080 px
                // gives 432 px after rounding.
                folderPref?.titleColumnWidth =
                    (PhotoSyncApp.visibleScreenWidthPx().toFloat() * .40f).roundToInt()
                folderPref?.hint = folderPrefHint
                // Assigning the default goes through the setter, which schedules a save button
                // update before the field text is set on the next line.
                foldernName = folderPrefDefault
                folderPref?.setEditText(foldernName)
                // Tapping anywhere on the row moves focus into the inner text field and opens the
                // soft keyboard.
                folderPref?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        folderPref?.textInputEditText?.requestFocus()
                        folderPref?.textInputEditText?.let { textInputFieldV ->
                            showSoftKeyboard(textInputFieldV)
                        }
                    }
                })

                folderPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        // Losing focus copies the field text into foldernName. Gaining focus puts
                        // the cursor at foldernName's length; that can be longer than the field's
                        // text, and the IndexOutOfBoundsException that follows is ignored, so the
                        // cursor stays where it was.
                        if (!hasFocus) {
                            foldernName = (v as TextInputEditText?)?.text.toString()
                        } else {
                            // Move cursor to end of text
                            try {
                                (v as TextInputEditText?)?.setSelection(foldernName.length)
                            } catch (indexOutOfBoundsException: IndexOutOfBoundsException) {
                            }
                            // The keyboard is shown from a coroutine on uiScope instead of
                            // directly inside the focus callback.
                            uiScope.launch {
                                v?.let {
                                    showSoftKeyboard(it)
                                }
                            }
                        }
                    }
                })

                folderPref?.setTextChangeListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }

                    // Only the button state follows typing; foldernName is not updated here, just
                    // on focus loss and when save is pressed.
                    override fun afterTextChanged(s: Editable?) {
                        setSaveButtonState()
                    }

                })

                // Returning true for the Done action marks the event as handled after hiding the
                // keyboard; any other action returns false so its default handling still runs.
                folderPref?.setOnEditorActionListener { v, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(v)
                        true
                    } else {
                        false
                    }
                }

                // Both flags let the text field take focus from a touch without a separate click
                // first.
                folderPref?.focusableInTouchMode = true
                folderPref?.canRequestFocus = true
                folderPref?.let {
                    root.addPreference(it)
                }

                // The first switch is created only when "showswitch" is true; its title and
                // initial state come from the intent.
                if (isSwitch) {
                    switchPref = CustomSwitchPreference(activity).apply {
                        title = switchPrefTitle
                    }
                    switchPref?.isChecked = switchDefault
                    switchPref?.let {
                        root.addPreference(it)
                    }

                    // The listener looks up secondSwitchPref each time the switch is toggled, not
                    // when it is attached, so it acts on the second switch created further down.
                    // When no second switch exists, toggling does nothing.
                    if (firstSwitchEnablesSecondSwitch) {
                        switchPref?.setOnSwitchChangeListener(object :
                                CompoundButton.OnCheckedChangeListener {
                                override fun onCheckedChanged(
                                    buttonView: CompoundButton?,
                                    isChecked: Boolean
                                ) {
                                    if (isChecked) {
                                        secondSwitchPref?.let {
                                            it.isEnabled = true
                                        }
                                    } else {
                                        secondSwitchPref?.let {
                                            it.isEnabled = false
                                        }
                                    }
                                }
                            })
                    }
                }

                // The second switch does not depend on the first one being shown; either can
                // appear alone.
                if (isSecondSwitch) {
                    secondSwitchPref = CustomSwitchPreference(activity).apply {
                        title = secondSwitchPrefTitle
                    }
                    secondSwitchPref?.isChecked = secondSwitchDefault
                    secondSwitchPref?.let {
                        root.addPreference(it)
                    }
                }

                // The starting enabled state follows the intent's switchdefault value, not the
                // live switch. For example, switchdefault false with gating on starts the second
                // switch disabled, even when the first switch is not shown.
                if (firstSwitchEnablesSecondSwitch) {
                    if (switchDefault) {
                        secondSwitchPref?.let {
                            it.isEnabled = true
                        }
                    } else {
                        secondSwitchPref?.let {
                            it.isEnabled = false
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    // ---------------------------------------------------------------------
    private fun callOnResume() {
        // The action bar title is reapplied both in onResume and whenever a back stack change
        // leaves this fragment on top.
        setActionBar(mainFragmentTitle, true, true)
    }

    // ---------------------------------------------------------------------
    override fun backStackChanged() {
        super.backStackChanged()
        // Only refreshes the action bar when this fragment is the top entry, so a change beneath
        // another fragment leaves that fragment's title alone.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    // ---------------------------------------------------------------------
    override fun onResume() {
        super.onResume()
        callOnResume()
    }

    // ---------------------------------------------------------------------
    override fun onPause() {
        super.onPause()
    }

    /* *************************************************************
     * Button handling
     * ***********************************************************/
    // ---------------------------------------------------------------------
    override fun addCustomButton() {
        // The only custom command button this screen provides is the save button.
        addSaveButton()
    }

    // ---------------------------------------------------------------------
    protected fun addSaveButton() {
        // The switch extras are added only when that switch was requested and created, so the
        // caller gets "result-foldername" every time and the switch keys only when those switches
        // were shown.
        addCommandButtonWithTitle(saveButtonTitle, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Get the current field contents
                assignFieldContents()

                val data = Intent()
                data.putExtra("result-foldername", foldernName)
                if (isSwitch) {
                    switchPref?.let {
                        data.putExtra("result-switch", it.isChecked)
                    }
                }
                if (isSecondSwitch) {
                    secondSwitchPref?.let {
                        data.putExtra("result-secondswitch", it.isChecked)
                    }
                }
                activity?.setResult(AppCompatActivity.RESULT_OK, data)
                activity?.finish()
            }
        })
        showCommandButton()
        // Applies the state right after showing the button, so it starts disabled when the default
        // folder name is empty.
        setSaveButtonState()
    }

    // ---------------------------------------------------------------------
    private fun assignFieldContents() {
        // Going through the setter also schedules another save button update, which runs while the
        // activity is finishing.
        folderPref?.let { preference ->
            foldernName = preference.getEditText()
        }
    }

    /**
     * Always returns true and performs no check of unsaved input before the close.
     */
    override fun onFragmentClose(): Boolean {
        return true
    }
}
