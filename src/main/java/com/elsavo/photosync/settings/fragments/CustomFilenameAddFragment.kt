/*
 * Builds a settings screen for editing one custom filename format, with a title field, a value
 * field, a read-only preview and a description block. Fragment arguments seed the title, the value
 * and the selected flag, and onCreate builds the hierarchy and registers this fragment for close
 * events with the activity. Each keystroke in the value field, and each return from the variable
 * selection screen, recomputes the preview from the example filename. Closing the fragment hands
 * the edited title and value, with the selected flag as it arrived, back to the return listener.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

class CustomFilenameAddFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener,
    FragmentCloseListener, ReturnFromPreferenceFragmentListener {

    private var titleText: String = ""
    private var valueText: String = ""
    /**
     * Read only from the arguments and sent back untouched on close, because nothing on this
     * screen edits it.
     */
    private var isSelected: Boolean = false
    private var titlePref: CustomTextInputPreference? = null

    var valuePref: CustomTextInputPreference? = null

    var previewPref: CustomTextInputPreference? = null
    /**
     * Stays null until the selection screen first returns. A returned bundle without the key sets
     * it to 0, because getInt falls back to 0.
     */
    private var selectedTab: Int? = null

    companion object {
        val TAG: String = "CustomFilenameAddFragment"
        const val EXTRA_FORMAT_STRING: String = "format_string"
        const val EXTRA_FORMAT_TITLE: String = "format_title"
        const val EXTRA_FORMAT_SELECTED: String = "format_selected"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing keys fall back to an empty string or false. Without any arguments, the fields
        // keep their initial empty or false values.
        arguments?.let { bundle ->
            titleText = bundle.getString(EXTRA_FORMAT_TITLE, "")
            valueText = bundle.getString(EXTRA_FORMAT_STRING, "")
            isSelected = bundle.getBoolean(EXTRA_FORMAT_SELECTED,false)
        }
        allowDividerAfterLastItem = false
        // Must run after the arguments are read, because the hierarchy copies titleText and
        // valueText into the input fields.
        preferenceScreen = createPreferenceHierarchy()
        (requireActivity() as SettingsActivity)?.setFragmentCloseListener(this)
    }


    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // The screen is created only once. Later calls reuse it, and removeAll below clears it so
        // that rebuilding does not duplicate entries.
        if (root == null) {
            root = preferenceManager.createPreferenceScreen(requireActivity())
            root?.title = resources.getString(R.string.custom_format)
            root?.summary = ""
        }

        root?.removeAll()

        titlePref = CustomTextInputPreference(requireActivity())
        titlePref?.title = resources.getString(R.string.title)
        titlePref?.editText = titleText

        titlePref?.let { root?.addPreference(it) }

        val valueCategory = CustomPreferenceCategory(requireActivity())
        valueCategory.title = resources.getString(R.string.filename_format)
        root?.addPreference(valueCategory)

        valuePref = CustomTextInputPreference(requireActivity())
        valuePref?.title = resources.getString(R.string.value)

        valuePref?.editText = valueText

        valuePref?.showTrailingIcon = true
        valuePref?.trailingIconResource =
            PhotoSyncApp.getResourceForTheme(R.drawable.item_add_light, R.drawable.item_add_dark)
        // Hides the keyboard before pushing the selection screen, so it does not stay over the
        // next fragment.
        valuePref?.trailingIconClickListener = View.OnClickListener {
            dismissKeyboard()
            openFormatSelection()
        }

        valuePref?.setTextChangeListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The preview is rebuilt from the field's current text, not from the CharSequence
                // passed in, so it always reflects the whole value.
                uiScope.launch {
                    previewPref?.editText = PhotoSyncPrefs.replaceFilenamePlaceholdersPreviewWithFilename(
                        valuePref?.editText,
                        PhotoSyncPrefs.EXAMPLE_FILENAME,
                        "original"
                    )
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        valuePref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {

            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action is consumed. Other actions return false, so the default
                // editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dismissKeyboard()
                    return true
                }
                return false
            }
        })
        valuePref?.isFocusableInTouchMode = true
        valuePref?.setCanRequestFocus(true)
        // Bring up the keyboard for the value field
        val imm =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Toggles the soft keyboard each time the hierarchy is built.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        valuePref?.let { root?.addPreference(it) }

        previewPref = CustomTextInputPreference(requireActivity())
        previewPref?.title = resources.getString(R.string.preview)
        previewPref?.isEditable = false
        // Seeds the preview from the initial value, because the text watcher only fires on later
        // edits.
        previewPref?.editText = PhotoSyncPrefs.replaceFilenamePlaceholdersPreviewWithFilename(
            valueText,
            PhotoSyncPrefs.EXAMPLE_FILENAME,
            "original"
        )

        previewPref?.let { root?.addPreference(it) }

        val descriptionPref = CustomTextblockPreference(requireActivity())
        descriptionPref.title = resources.getString(R.string.filename_create_description)
        root?.addPreference(descriptionPref)

        return root
    }

    override fun onResume() {
        super.onResume()
        setActionBar(R.string.add_custom_format.resourceTranslation(), true, false)
    }

    /**
     * Passes this fragment as the return listener, so the chosen variable comes back through
     * onReturnFromPreferenceFragment.
     */
    protected fun openFormatSelection() {
        val activity = activity
        activity?.let {
            // Open a selection of format
            val b = Bundle()
            selectedTab?.let {
                b.putInt("selectedTab", it)
            }
            (it as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                CustomFilenameVariableSelectionFragment::class.java.name,
                b, this
            )
        }
    }

    /**
     * The tab is stored whether or not a variable was picked. An empty variable changes neither
     * the text nor the preview.
     */
    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
        bundle?.let {
            val variable: String =
                bundle.getString("variable", "")
            selectedTab =
                it.getInt("selectedTab")
            if (variable.length > 0) {
                insertText(variable)
                uiScope.launch {
                    previewPref?.editText = PhotoSyncPrefs.replaceFilenamePlaceholdersPreviewWithFilename(
                        valuePref?.editText,
                        PhotoSyncPrefs.EXAMPLE_FILENAME,
                        "original"
                    )
                }
            }
        }
    }

    /**
     * Inserts at the cursor or replaces the selected range of the value field. Does nothing if the
     * field's view does not exist yet.
     */
    protected fun insertText(t: String) {
        val editText: TextInputEditText? = valuePref?.textInputEditText

        editText?.let {
            // Selection offsets of -1, meaning no selection, are clamped to 0. Using min and max
            // also handles a reversed selection: start 8 and end 3 replace characters 3 to 8 with
            // t. Equal offsets simply insert t at the cursor.
            val start = max(it.selectionStart, 0)
            val end = max(it.selectionEnd, 0)
            it.text?.replace(min(start, end), max(start, end), t, 0, t.length)
        }
    }

    private fun dismissKeyboard() {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the value field's window token, so the call is a no-op while that view is not
        // attached.
        imm.hideSoftInputFromWindow(valuePref?.textInputEditText?.windowToken, 0)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    /**
     * Always reports the close as handled. The result bundle is sent only while the fragment is
     * attached to an activity.
     */
    override fun onFragmentClose(): Boolean {
        activity?.let {
            // Dismiss keyboard if it is shown
            dismissKeyboard()

            // Return from fragment
            val bundle: Bundle = Bundle()
            // Uses the same keys that onCreate reads, so the caller can reopen this screen with
            // the returned bundle.
            bundle.putString(EXTRA_FORMAT_STRING, valuePref?.editText)
            bundle.putString(EXTRA_FORMAT_TITLE, titlePref?.editText)
            bundle.putBoolean(EXTRA_FORMAT_SELECTED,isSelected)
            returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(bundle)
        }
        return true
    }
}
