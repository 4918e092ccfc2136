/*
 * Lets the user edit a custom subfolder format made of a title and a value string, with a
 * read-only preview of the value after its placeholders are replaced. onCreate reads the starting
 * title, value and selected flag from the arguments and then builds the preference screen from
 * them. The value field's trailing icon pushes a variable selection fragment with this fragment as
 * its return listener. The returned variable is inserted at the cursor, and the preview is
 * refreshed. When the activity closes the fragment, the edited title and value and the selected
 * flag go back through the return listener under the same extra keys.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.preference.PreferenceScreen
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

class CustomSubfolderAddFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener, ReturnFromPreferenceFragmentListener {

    internal var valuePref: CustomTextInputPreference? = null
    internal var previewPref: CustomTextInputPreference? = null
    private var titlePref: CustomTextInputPreference? = null
    private var titleText = ""
    private var valueText = ""
    /**
     * Only read from the arguments and sent back on close; nothing in this fragment changes it.
     */
    private var isSelected = false
    /**
     * Null until the selection screen first returns; after that it is sent back as that screen's
     * "selectedTab" argument the next time it opens.
     */
    private var selectedTab: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Add the values that were passed
        val extras = arguments
        if (extras != null) {
            // Missing keys fall back to empty strings and false, so the fields start blank.
            titleText = extras.getString(EXTRA_FORMAT_TITLE,"")
            valueText = extras.getString(EXTRA_FORMAT_STRING,"")
            isSelected = extras.getBoolean(EXTRA_FORMAT_SELECTED, false)
        }

        // Must run after the extras are read, because the hierarchy seeds the title, value and
        // preview from titleText and valueText.
        preferenceScreen = createPreferenceHierarchy()

        (requireActivity() as SettingsActivity).setFragmentCloseListener(this)
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {

        // The screen is created once and reused, so rebuilding only repopulates it.
        if (root == null) {
            root = preferenceManager.createPreferenceScreen(requireActivity())
            root?.setTitle(R.string.custom_format)
            root?.setSummary("")
        }
        root?.removeAll() //remove all preferences to not get duplicates

        //Name
        titlePref = CustomTextInputPreference(requireActivity())
        titlePref?.setTitle(R.string.title)
        titlePref?.setEditText(titleText)
        titlePref?.let { root?.addPreference(it) }

        val formatCategory = CustomPreferenceCategory(requireActivity())
        formatCategory.setTitle(R.string.subfolder_format)
        root?.addPreference(formatCategory)

        //Value
        valuePref = CustomTextInputPreference(requireActivity())
        valuePref?.setTitle(R.string.value)
        valuePref?.setEditText(valueText)
        valuePref?.setShowTrailingIcon(true)
        valuePref?.setTrailingIconResource(PhotoSyncApp.getResourceForTheme(R.drawable.item_add_light, R.drawable.item_add_dark))
        valuePref?.setTrailingIconClickListener {
            // The keyboard is hidden before the selection fragment is pushed.
            this.dismissKeyboard()
            openFormatSelection()
        }
        valuePref?.setTextChangeListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // The preview is recomputed from the whole current field text rather than from s, so
            // edits anywhere in the field are reflected.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                uiScope.launch {
                    previewPref?.setEditText(PhotoSyncPrefs.replaceSubfolderPlaceholdersPreviewWithFilename(valuePref?.getEditText()))
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // The Done action hides the keyboard and consumes the event. Any other action returns
        // false and keeps its default handling.
        valuePref?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                this.dismissKeyboard()
                return@setOnEditorActionListener true
            }
            false
        }
        valuePref?.setFocusableInTouchMode(true)
        valuePref?.setCanRequestFocus(true)

        val imm: InputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Asks the input method to show the soft keyboard each time the hierarchy is built.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        valuePref?.let { root?.addPreference(it) }

        //Preview
        previewPref = CustomTextInputPreference(requireActivity())
        previewPref?.setTitle(R.string.preview)
        previewPref?.setEditable(false)
        // The initial preview has to be computed here, because the text listener only fires on
        // later changes.
        previewPref?.setEditText(PhotoSyncPrefs.replaceSubfolderPlaceholdersPreviewWithFilename(valueText))
        previewPref?.let { root?.addPreference(it) }

        //Info
        val prefText = CustomTextblockPreference(requireActivity())
        prefText.setTitle(R.string.subfolder_create_description)
        root?.addPreference(prefText)

        return root
    }

    override fun onResume() {
        super.onResume()

        setActionBar(R.string.add_custom_format.resourceTranslation(), true, false)
    }

    protected fun openFormatSelection() {
        val act = activity
        if (act != null) {
            val frag = CustomSubfolderVariableSelectionFragment::class.java.name
            val args = Bundle()
            // No tab is passed until one has been returned.
            if (selectedTab != null) {
                args.putInt("selectedTab", selectedTab!!)
            }

            (act as CustomSettingsActivity).pushPreferenceFragmentWithClassname(frag, args, this)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {

        if (bundle != null) {
            val t = bundle.getString("variable", "")
            // getInt yields 0 when the key is absent, so any non-null bundle leaves selectedTab
            // non-null.
            selectedTab = bundle.getInt("selectedTab")

            // An empty variable changes neither the field nor the preview.
            if (t.isNotEmpty()) {
                insertText(t)

                uiScope.launch {
                    previewPref?.setEditText(PhotoSyncPrefs.replaceSubfolderPlaceholdersPreviewWithFilename(valuePref?.getEditText()))
                }
            }
        }
    }

    protected fun insertText(t: String) {
        val field = valuePref?.textInputEditText
        if (field != null) {
            // Selection indices are clamped at 0, and min/max order them, so a backwards selection
            // still works. For example, a cursor at 4 gives start=end=4, and t is inserted at 4. A
            // selection from 7 back to 3 replaces the characters 3 to 7 with t.
            val start = max(field.selectionStart, 0)
            val end = max(field.selectionEnd, 0)

            field.text?.replace(min(start, end), max(start, end), t, 0, t.length)
        }
    }

    private fun dismissKeyboard() {
        val imm: InputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(valuePref?.textInputEditText?.getWindowToken(), 0)
    }

    /**
     * Returns true in both branches. The result goes to the listener only while the fragment is
     * still attached to an activity.
     */
    override fun onFragmentClose() : Boolean {

        if (activity != null) {
            this.dismissKeyboard()

            val args = Bundle()
            // These keys match the ones onCreate reads, so the receiver can reopen this screen
            // with the same bundle.
            args.putString(EXTRA_FORMAT_STRING, valuePref?.getEditText())
            args.putString(EXTRA_FORMAT_TITLE, titlePref?.getEditText())
            args.putBoolean(EXTRA_FORMAT_SELECTED, isSelected)

            returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(args)
            return true
        }

        return true
    }

    companion object {
        val TAG = "CustomSubfolderAddFragment"

        const val EXTRA_FORMAT_TITLE = "format_title"
        const val EXTRA_FORMAT_STRING = "format_string"
        const val EXTRA_FORMAT_SELECTED = "format_selected"
    }
}
