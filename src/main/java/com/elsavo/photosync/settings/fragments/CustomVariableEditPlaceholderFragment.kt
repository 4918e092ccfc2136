/*
 * Lets the user edit the fallback text stored for one metadata placeholder, chosen by the "key"
 * argument, and writes it back to PhotoSyncPrefs when the fragment is closed. onCreate reads the
 * stored value for that key and builds a one-row preference screen around a
 * CustomTextInputPreference. Text edits switch the Save button on or off through canSave, and
 * focus changes keep placeholderText in step with the field. The fragment registers itself with
 * the host activity in onViewCreated, and onFragmentClose then unregisters it and saves the text.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomTextInputPreference

class CustomVariableEditPlaceholderFragment : ServiceSettingsFragment(), FragmentCloseListener {

    /**
     * The single input row, which stays null until createPreferenceHierarchy runs with an attached
     * activity.
     */
    var placeholder: CustomTextInputPreference? = null
    private var saveTapped = false
    /**
     * Placeholder token from the arguments, such as "%ISO", which selects the PhotoSyncPrefs value
     * that is read and written.
     */
    private var key = ""
    /**
     * Shown as the row's title.
     */
    private var value = ""
    private var originalText = ""
    /**
     * Text taken from the field when it last lost focus, starting as originalText, and used to
     * place the cursor when focus returns.
     */
    private var placeholderText = ""

    /**
     * True only when the row exists and its text is non-empty, so an empty field disables Save.
     */
    protected val canSave: Boolean
        get() = (placeholder != null && placeholder?.editText != null && (placeholder!!.editText!!.length > 0))

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle != null) {
            key = bundle.getString("key", key)
            value = bundle.getString("value", value)
            // Each known token maps to its stored fallback; any other key starts the field empty
            // and matches no setter in onFragmentClose, so nothing is saved.
            originalText = when (key) {
                "%FLENGTH" -> PhotoSyncPrefs.getMetadataUnknownFocalLength()
                "%FNUMBER" -> PhotoSyncPrefs.getMetadataUnknownFNumber()
                "%SHUTTER" -> PhotoSyncPrefs.getMetadataUnknownShutterSpeed()
                "%ISO" -> PhotoSyncPrefs.getMetadataUnknownISO()
                "%35FLENGTH" -> PhotoSyncPrefs.getMetadataUnknownFocalLength35()
                "%COPYRIGHT" -> PhotoSyncPrefs.getMetadataUnknownCopyright()
                "%CAPTION" -> PhotoSyncPrefs.getMetadataUnknownCaption()
                "%MODEL" -> PhotoSyncPrefs.getMetadataUnknownModel()
                "%RATING" -> PhotoSyncPrefs.getMetadataUnknownRating()
                "%LENSMODEL" -> PhotoSyncPrefs.getMetadataUnknownLensModel()
                "%MAKE" -> PhotoSyncPrefs.getMetadataUnknownMake()
                else -> ""
            }
            placeholderText = originalText
        }

        // Runs after key, value and placeholderText are set, because the row's key, title and
        // starting text are taken from them.
        preferenceScreen = createPreferenceHierarchy()
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Casts the host to CustomSettingsActivity, so this fragment must live inside that
        // activity for the registration to work.
        activity?.let { (it as CustomSettingsActivity).setFragmentCloseListener(this) }
    }

    override fun addCustomButton() {
        addSaveButton()
    }

    protected fun setSaveButtonState() {
        if (canSave) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }

    protected fun addSaveButton() {
        // Save only marks the tap and asks the activity to pop or close; the preference write
        // happens in onFragmentClose.
        addCommandButtonWithTitle(resourceTranslation(R.string.save), object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.let {
                    saveTapped = true
                    (it as CustomSettingsActivity).popOrClose()
                }
            }
        })
        showCommandButton()
        // Sets the starting enabled state from the text that was already loaded.
        setSaveButtonState()
    }

    override fun onFragmentClose(): Boolean {
        // Unregisters first so that later closes of the activity no longer reach this fragment.
        activity?.let { (it as CustomSettingsActivity).setFragmentCloseListener(null) }
        // The text is written only when the field is non-empty, so clearing the field leaves the
        // stored value as it was.
        if (placeholder != null && placeholder?.editText != null && placeholder!!.editText!!.length > 0) {
            val text =
                if (placeholder != null && placeholder!!.editText != null && (placeholder!!.editText!!.length > 0)) placeholder!!.editText else ""
            if (text.length > 0) {
                if (key == "%FLENGTH") {
                    PhotoSyncPrefs.setMetadataUnknownFocalLength(text)
                } else if (key == "%FNUMBER") {
                    PhotoSyncPrefs.setMetadataUnknownFNumber(text)
                } else if (key == "%SHUTTER") {
                    PhotoSyncPrefs.setMetadataUnknownShutterSpeed(text)
                } else if (key == "%ISO") {
                    PhotoSyncPrefs.setMetadataUnknownISO(text)
                } else if (key == "%35FLENGTH") {
                    PhotoSyncPrefs.setMetadataUnknownFocalLength35(text)
                } else if (key == "%COPYRIGHT") {
                    PhotoSyncPrefs.setMetadataUnknownCopyright(text)
                } else if (key == "%CAPTION") {
                    PhotoSyncPrefs.setMetadataUnknownCaption(text)
                } else if (key == "%MODEL") {
                    PhotoSyncPrefs.setMetadataUnknownModel(text)
                } else if (key == "%RATING") {
                    PhotoSyncPrefs.setMetadataUnknownRating(text)
                } else if (key == "%LENSMODEL") {
                    PhotoSyncPrefs.setMetadataUnknownLensModel(text)
                } else if (key == "%MAKE") {
                    PhotoSyncPrefs.setMetadataUnknownMake(text)
                }
            }
        }

        return true
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            val context: Context = activity
            // A new screen is created each time, then cleared before its single row is added.
            root = preferenceManager.createPreferenceScreen(context)
            if (root != null) {
                root?.removeAll()

                placeholder = CustomTextInputPreference(context)
                // The prefix gives a distinct key for each token, for example "placeholder%ISO".
                placeholder?.key = "placeholder" + key
                placeholder?.title = value
                placeholder?.editText = placeholderText
                // The title column takes a third of the visible width, for example 360 px on a
                // 1080 px screen.
                placeholder?.setTitleColumnWidth(PhotoSyncApp.visibleScreenWidthPx() / 3)

                // Tapping anywhere on the row focuses the text field and opens the soft keyboard.
                placeholder?.onClickClistener = object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        (placeholder?.textInputEditText)?.requestFocus()
                        (placeholder?.textInputEditText)?.let { showSoftKeyboard(it) }
                    }
                }
                placeholder?.onFocusChangeListener = object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        // Losing focus captures the typed text, and gaining focus moves the cursor
                        // to the end of the last captured text.
                        if (!hasFocus) {
                            placeholderText = (v as TextInputEditText?)?.text.toString()
                        } else {
                            try {
                                val edit = v as TextInputEditText?
                                edit?.setSelection(placeholderText.length)
                            } catch (e: IndexOutOfBoundsException) {
                                // The stored text may be longer than the field's current content
                            }
                        }
                    }
                }
                placeholder?.onEditorActionListener = object : OnEditorActionListener {
                    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        var handled = false
                        // Only the Done action hides the keyboard and is consumed; other actions
                        // return false so the default handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideSoftKeyboard(v!!)
                            handled = true
                        }
                        return handled
                    }
                }
                placeholder?.textChangeListener = object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        // Checks canSave again after every edit, so Save turns on and off as the
                        // field fills or empties.
                        setSaveButtonState()
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                }

                placeholder?.isFocusableInTouchMode = true

                // Adds the row only if it was created; root is known to be non-null inside this
                // branch.
                placeholder?.also(root!!::addPreference)

                return root
            }
        }

        // With no attached activity, no screen is built and placeholder stays null.
        return null
    }

    public override fun onResume() {
        super.onResume()
        // The title is set on every resume, so it comes back when the user returns to this screen.
        setActionBar(resourceTranslation(R.string.edit_placeholder), true, false)
    }

    public override fun onPause() {
        super.onPause()
    }
}
