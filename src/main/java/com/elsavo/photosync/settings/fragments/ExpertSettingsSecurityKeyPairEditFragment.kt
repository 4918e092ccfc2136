/*
 * Shows a form that either renames a stored SSH key pair or generates a new one. onCreate reads
 * the mode and id from the fragment arguments, sets a starting title, and builds the preference
 * screen once through createPreferenceHierarchy and addEntries. In create mode, the algorithm and
 * bit-size dropdowns write into the algorithm and keysize fields, and changing the algorithm
 * rebuilds the entries so the size dropdown appears only for "rsa". The save command button is
 * enabled only while the title field holds text. It either saves the renamed pair or generates
 * keys off the UI thread through LibSSH2, passes both results through PhotoSyncApp.encrypt, stores
 * a new Keypair and closes the screen.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.TextView
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.Keypair
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.libssh2.LibSSH2
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.Custom2ColumnPreference
import com.elsavo.photosync.settings.views.CustomDropdownInputPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

class ExpertSettingsSecurityKeyPairEditFragment : PhotoSyncPreferenceFragment(), OnSharedPreferenceChangeListener {
    companion object {
        val TAG: String = "ExpertSettingsSecurityKeyPairEditFragment"
        /**
         * FRAGMENT_MODE holds MODE_CREATE or MODE_EDIT. Any value other than MODE_EDIT, including
         * a missing argument, means create mode. KEYPAIR_ID is read as a Long that defaults to 0.
         */
        val MODE_CREATE = 0
        val MODE_EDIT = 1
        val FRAGMENT_MODE = "mode"
        val KEYPAIR_ID = "id"
    }

    /**
     * Set once in onCreate. It decides which entries addEntries builds and which branch the save
     * button takes.
     */
    protected var isEditMode = false
    protected var keypair: Keypair? = null

    /**
     * These are the create-mode selections. The defaults preselect the dropdowns and are used
     * unchanged if the user never picks another item.
     */
    protected var algorithm = "rsa"
    protected var keysize = "4096"
    /**
     * Holds the title text between rebuilds, because the text field is replaced on each rebuild.
     * It is copied from the field before a rebuild and before saving.
     */
    protected var identifier = ""

    protected var algorithmDropdown: CustomDropdownInputPreference? = null
    protected var bitsDropdown: CustomDropdownInputPreference? = null
    protected var identifierPref: CustomTextInputPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        if (null != arguments) {
            // With no mode argument, getInt returns MODE_CREATE, so isEditMode stays false. The
            // keypair lookup still runs in that case, with id 0 unless one was passed.
            isEditMode = (arguments.getInt(FRAGMENT_MODE, MODE_CREATE) == MODE_EDIT)
            keypair = AppPreferences.keypairWithId(arguments.getLong(KEYPAIR_ID, 0))
        }

        if (isEditMode) {
            identifier = keypair?.title ?: ""
        } else {
            // The default title is built from a counter string formatted with the number of stored
            // pairs plus one. For example, two existing pairs give 3.
            identifier = String.format(resourceTranslation(R.string.security_keypair_counter), AppPreferences.getKeypairs().size + 1)
        }

        // Built last, so that addEntries already sees the final isEditMode and identifier values.
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Only non-emptiness is checked, so a title made only of spaces still enables saving.
     */
    protected val canSave: Boolean
        get() {
            return (identifierPref != null && identifierPref!!.editText.isNotEmpty())
        }

    /**
     * Called once when the button is added and after every text change, so the button's state
     * follows the title field.
     */
    protected fun setSaveButtonState() {
        if (canSave) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }

    override fun onDestroy() {
        hideCommandButton()
        super.onDestroy()
    }

    override fun addCustomButton() {
        addSaveButton()
    }

    protected fun addSaveButton() {
        val title = resources.getString(R.string.save)
        addCommandButtonWithTitle(title, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Edit mode changes only the title. The algorithm and key data of the stored pair
                // are left as they are, and the save runs synchronously before the screen is
                // popped.
                if (isEditMode) {
                    identifierPref?.let { identifier = it.editText }
                    keypair?.let { it.title = identifier }
                    keypair?.save()

                    activity?.let { (it as SettingsActivity).popOrClose() }
                } else {
                    // The field is read now because the coroutine below uses identifier later.
                    identifierPref?.let { identifier = it.editText }

                    // Hiding the button keeps it from being tapped again while keys are being
                    // generated.
                    hideCommandButton()

                    val waitTitle = resources.getString(R.string.security_generating_keys)
                    showProgress(waitTitle)
                    // Generation runs in defaultScope behind a progress indicator. If the call
                    // returns null, nothing is stored, but the progress is still hidden and the
                    // screen still closes.
                    defaultScope.launch {
                        val libSSH2 = LibSSH2()
                        // key type 1 is RSA, any other algorithm uses 2
                        val keys = libSSH2.libssh2_create_keypair(
                            if (algorithm == "rsa") 1L
                            else 2L,
                            keysize.toLong()
                        )
                        // Example: choosing "rsa" and "2048" sends type 1 and 2048. For any other
                        // algorithm, type 2 is sent along with whatever keysize last held, which
                        // is "4096" unless RSA bits were picked earlier. The new Keypair gets id 0
                        // and keys[0] and keys[1] in that order.
                        if (keys != null) {
                            val keypair =
                                Keypair(0, identifier, algorithm, keysize.toInt(), PhotoSyncApp.encrypt(keys[0]), PhotoSyncApp.encrypt(keys[1]))

                            keypair.save()
                        }
                        hideProgress()

                        activity?.let { (it as SettingsActivity).popOrClose() }
                    }
                }
            }
        })

        showCommandButton()
        setSaveButtonState()
    }

    /**
     * The screen is created only on the first call, and later calls return the cached root. If
     * there is no activity yet, root stays null and null is returned.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            val activity = activity
            if (activity != null) {
                root = preferenceManager.createPreferenceScreen(activity)
                root?.let {
                    addEntries(it)
                    populateSettings()
                }
            }
        }
        return root
    }

    /**
     * removeAll clears the screen first so a rebuild after an algorithm change does not duplicate
     * entries. Each call creates new preference objects and overwrites the fields that point to
     * them.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity
        if (null == activity) return

        screen.removeAll()

        // Title entry
        identifierPref = CustomTextInputPreference(activity)
        identifierPref?.let {
            it.setTitle(R.string.title)
        }
        // The title column takes 40% of the visible screen width. For example, 1080 px gives 432
        // px.
        identifierPref?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.40f).roundToInt())
        identifierPref?.setHint(resources.getString(R.string.title))
        identifierPref?.setEditText(identifier)

        identifierPref?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                identifierPref?.textInputEditText?.requestFocus()
                identifierPref?.textInputEditText?.let { showSoftKeyboard(it) }
            }
        })
        identifierPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // The cursor goes to the length of identifier, which is the title at creation, the
                // last rebuild or the last save, not the current text. The catch covers text that has since become
                // shorter than that.
                try {
                    (v as TextInputEditText?)?.setSelection(identifier.length)
                } catch (_: IndexOutOfBoundsException) {
                }
                // The keyboard is shown from a coroutine launched on uiScope rather than directly
                // inside the focus callback.
                uiScope.launch {
                    v?.let { showSoftKeyboard(it) }
                }
            }
        })
        identifierPref?.setTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                setSaveButtonState()
            }

        })

        identifierPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The Done action hides the keyboard and consumes the event. Any other action
                // returns false and is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(view!!)
                    return true
                }
                return false
            }

        })
        identifierPref?.setFocusableInTouchMode(true)

        screen.addPreference(identifierPref!!)

        // Edit mode shows a read-only row whose summary comes from keypair.toString(). No
        // dropdowns are built, so algorithm and keysize play no part in this mode.
        if (isEditMode) {
            val algorithmPref = Custom2ColumnPreference(activity)
            algorithmPref.setLayoutResource(R.layout.preference_custom_material_2col)
            algorithmPref.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.40f).roundToInt())
            algorithmPref.setTitle(R.string.algorithm)
            algorithmPref.setSummary(keypair?.toString())
            screen.addPreference(algorithmPref)
        } else {
            // Algorithm
            algorithmDropdown = CustomDropdownInputPreference(activity)
            algorithmDropdown?.setTitle(R.string.algorithm)
            val algorithmEntries: Array<String> = resources.getStringArray(R.array.key_algorithm_entries)
            val algorithmValues: Array<String> = resources.getStringArray(R.array.key_algorithm_values)
            val items = mutableListOf<Pair<String, String>>()
            // The entries and values arrays are paired by index, with the stored value first and
            // the shown text second. The values array must be at least as long as the entries
            // array.
            for ((index, algorithmEntry) in algorithmEntries.withIndex()) {
                val item = Pair(algorithmValues[index], algorithmEntry)
                items.add(item)
            }

            algorithmDropdown?.setItems(items)
            algorithmDropdown?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.40f).roundToInt())
            algorithmDropdown?.setSelectedItem(algorithm)
            algorithmDropdown?.setItemSelectListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // A rebuild happens only when the value actually changes. The rebuilt dropdown
                    // is preselected with the same algorithm, so a selection event for that value
                    // finds no difference and does not start another rebuild.
                    val previousAlgorithm = algorithm
                    algorithm = algorithmValues[position]

                    if (previousAlgorithm != algorithm) {
                        uiScope.launch {
                            // The typed title is saved into identifier before addEntries replaces
                            // the text field, or it would revert to the previous value.
                            identifierPref?.let { identifier = it.editText }
                            addEntries(screen)
                            populateSettings()
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            algorithmDropdown?.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                }

            })
            screen.addPreference(algorithmDropdown!!)


            // Only "rsa" offers a key size. Switching to another algorithm drops this dropdown,
            // but keysize keeps its last value.
            if (algorithm == "rsa") {
                // Bits
                bitsDropdown = CustomDropdownInputPreference(activity)
                bitsDropdown?.setTitle(R.string.key_size)
                val bitsEntries: Array<String> = arrayOf(
                    String.format(resourceTranslation(R.string.number_of_bits), 2048),
                    String.format(resourceTranslation(R.string.number_of_bits), 4096)
                )
                val bitsValues: Array<String> = arrayOf("2048", "4096")
                val items = mutableListOf<Pair<String, String>>()
                for ((index, bitEntry) in bitsEntries.withIndex()) {
                    items.add(Pair(bitsValues[index], bitEntry))
                }

                bitsDropdown?.setItems(items)
                bitsDropdown?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.40f).roundToInt())
                // Preselecting keysize keeps the earlier pick across rebuilds. For example,
                // choosing 2048, then switching rsa to another algorithm and back, still shows
                // 2048.
                bitsDropdown?.setSelectedItem(keysize)
                bitsDropdown?.setItemSelectListener(object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        keysize = bitsValues[position]
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                })
                bitsDropdown?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                    }
                })
                screen.addPreference(bitsDropdown!!)
            }
        }

    }

    /**
     * Shared by onResume and by back-stack changes. It sets the action bar title for add or edit
     * mode and refreshes the settings.
     */
    private fun callOnResume() {
        val title =
            if (isEditMode) resourceTranslation(R.string.security_keypairs_edit) else resourceTranslation(R.string.security_keypairs_add)
        setActionBar(title, true, true)

        populateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Only the fragment on top of the stack resets the action bar, so a fragment lower in the
        // stack does not overwrite the title.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        callOnResume()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    override fun populateSettings() {
    }
}
