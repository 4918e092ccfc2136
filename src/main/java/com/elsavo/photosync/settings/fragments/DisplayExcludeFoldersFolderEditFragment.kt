/*
 * Edits a single entry of the excluded-folders list through one text-input row. The starting text
 * comes from the "excludefolder" argument, and an empty or missing argument means a new folder is
 * being added. The fragment sets itself as the SettingsActivity's close listener in onViewCreated,
 * and onFragmentClose commits the edit. On close it adds or replaces the entry in
 * "pref_key_excluded_folders" and sends a broadcast. folderNameText holds the typed text across
 * focus changes, so the cursor can be placed at its end.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen

import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomTextInputPreference

class DisplayExcludeFoldersFolderEditFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {

    /**
     * Null until createPreferenceHierarchy runs; onFragmentClose reads its editText to get the
     * value to commit.
     */
    var folderName: CustomTextInputPreference? = null
    /**
     * The entry being replaced; it stays empty when adding a new folder.
     */
    private var originalText = ""
    /**
     * Latest text from the field, captured each time it loses focus.
     */
    private var folderNameText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle != null) {
            originalText = bundle.getString("excludefolder", "")
            folderNameText = originalText
        }
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        // The cast assumes the host is a SettingsActivity and throws otherwise.
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(this)
        }
    }

    /**
     * Every path returns true. The listener is cleared first so this fragment no longer receives
     * closes. An empty field commits nothing, so clearing the text never removes an existing
     * entry.
     */
    override fun onFragmentClose(): Boolean {
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(null)
        }

        if (folderName != null && folderName!!.editText.isNotEmpty()) {
            val newFolder = folderName!!.editText
            if (newFolder.isNotEmpty()) {
                val excludedFolders = PhotoSyncPrefs.getArrayListPreference("pref_key_excluded_folders")
                // With no original text the folder is appended, and duplicates are not checked.
                // Otherwise every entry equal to the original is replaced: ["A", "Old"] with "Old"
                // edited to "New" becomes ["A", "New"]. If the original is not in the list, the
                // list is left unchanged.
                if (originalText.isEmpty()) {
                    excludedFolders.add(newFolder)
                } else {
                    for ((i, aString) in excludedFolders.withIndex()) {
                        if (aString == originalText) {
                            excludedFolders[i] = newFolder
                        }
                    }
                }
                // The list is saved before the broadcast, so receivers read the updated list.
                PhotoSyncPrefs.setArrayListPreference("pref_key_excluded_folders", excludedFolders)
                val intent = Intent("com.elsavo.photosync.excludefolderchanged-broadcast")
                PhotoSyncApp.appContext.sendBroadcast(intent)
            }
        }

        return true
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity: FragmentActivity? = activity

        if (activity == null) {
            return null
        }

        root = preferenceManager.createPreferenceScreen(activity)

        root?.let {
            // Clears the screen so it ends up holding only the one row added below.
            it.removeAll()

            folderName = CustomTextInputPreference(activity)
            folderName?.key = "folder_name_key"
            folderName?.setTitle(R.string.folder_name)
            folderName?.editText = folderNameText

            // The title column takes a third of the visible screen width, leaving the rest for the
            // input.
            folderName?.titleColumnWidth = PhotoSyncApp.visibleScreenWidthPx() / 3

            // A tap anywhere on the row moves focus into the edit field and opens the soft
            // keyboard.
            folderName?.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    folderName?.let {
                        it.textInputEditText.let {
                            it?.requestFocus()
                        }
                    }
                    folderName?.let { it ->
                        it.textInputEditText.let {
                            it?.let { it1 ->
                                showSoftKeyboard(it1)
                            }
                        }
                    }
                }
            })
            folderName?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    // On losing focus the text is saved; on gaining focus the cursor goes to the
                    // end of the saved text, and an out-of-range index from a mismatch with the
                    // current text is ignored.
                    if (!hasFocus) {
                        folderNameText = (v as TextInputEditText?)?.text.toString()
                    } else {
                        try {
                            (v as TextInputEditText?)?.setSelection(folderNameText.length)
                        } catch (e: IndexOutOfBoundsException) {
                        }
                    }
                }
            })
            val thisFragment = this
            folderName?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Done hides the keyboard and consumes the action; any other action returns
                    // false so default handling still runs.
                    return if (actionId == EditorInfo.IME_ACTION_DONE) {
                        thisFragment.hideSoftKeyboard(v!!)
                        true
                    } else {
                        false
                    }
                }
            })
            folderName?.isFocusableInTouchMode = true
            it.addPreference(folderName!!)
        }

        return root
    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.folder_name), true, false)
        updateSettings()
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Restores the action bar title whenever this fragment is back on top of the back stack.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack)
            callOnResume()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        updateSettings()
    }

    /**
     * Empty; it is called on resume and on every shared-preference change.
     */
    protected fun updateSettings() {}
}
