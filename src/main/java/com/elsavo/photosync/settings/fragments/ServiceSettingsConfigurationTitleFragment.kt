/*
 * Shows and edits the title of the current service configuration as one text-input preference.
 * onCreate takes the service and configuration from PhotoSyncApp, copies the configuration's
 * identifier into configurationTitleText and builds the screen through createPreferenceHierarchy,
 * which fills it via addEntries. While the user edits, focus changes keep configurationTitleText
 * in step with the field. onFragmentClose, reachable because onViewCreated hands this fragment to
 * the hosting CustomSettingsActivity, writes the field's text back into the configuration and
 * saves it. onResume and onPause register and unregister the shared-preference listener, and
 * onPause also saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomTextInputPreference

class ServiceSettingsConfigurationTitleFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {

    var configurationTitle: CustomTextInputPreference? = null
    /**
     * Default action bar title; onCreate replaces it with the "title" argument when one is given.
     */
    var actionbarTitle: String = resourceTranslation(R.string.configuration_title)
    /**
     * Last known field text, used to seed the field in addEntries and to place the cursor when the
     * field gains focus.
     */
    private var configurationTitleText = ""

    companion object {
        const val PREF_KEY_CONFIGURATION_TITLE = "configuration_title"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getString with a default keeps the current title when the bundle has no "title" entry.
        arguments?.also {
            actionbarTitle = it.getString("title", actionbarTitle)
        }

        PhotoSyncApp.settingsService?.also { setService(it) }
        setServiceConfiguration(PhotoSyncApp.settingsServiceConfiguration)

        // Without a configuration the text stays empty, and addEntries returns before adding any
        // entries.
        getServiceConfiguration()?.also {
            configurationTitleText = it.configurationIdentifier
        }

        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        // The cast throws ClassCastException if the host activity is not a CustomSettingsActivity.
        activity?.also {
            (it as CustomSettingsActivity).setFragmentCloseListener(this)
        }
    }

    override fun onFragmentClose(): Boolean {
        configurationTitle?.also {
            // Blank text is ignored, so clearing the field leaves the stored identifier unchanged;
            // the method returns true either way.
            if (it.getEditText().isNotEmpty()) {
                getServiceConfiguration()?.also { config ->
                    config.configurationIdentifier = it.getEditText()
                    config.save()
                }
            }
        }
        return true
    }

    /**
     * If the fragment has no activity, root is left as it was and that earlier value is returned.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.also {
            val rootElement = preferenceManager.createPreferenceScreen(it)
            root = rootElement
            root?.also { rootElem -> addEntries(rootElem) }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        if (activity == null) return
        if (getServiceConfiguration() == null) return

        // Clearing first keeps repeated calls from stacking duplicate entries.
        screen.removeAll()

        val context = activity as Context

        val category = CustomPreferenceCategory(context)
        category.setTitle(R.string.configuration_title)
        screen.addPreference(category)

        configurationTitle = CustomTextInputPreference(context)
        configurationTitle?.key = customizeKey(PREF_KEY_CONFIGURATION_TITLE)
        configurationTitle?.setTitle(R.string.title)
        configurationTitle?.setEditText(configurationTitleText)
        // The label column takes a third of the visible width, for example 360 px on a 1080 px
        // screen.
        configurationTitle?.setTitleColumnWidth(PhotoSyncApp.visibleScreenWidthPx()/3)

        configurationTitle?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                configurationTitle?.getTextInputEditText()?.requestFocus()
                configurationTitle?.getTextInputEditText()?.also{
                    showSoftKeyboard(it)
                }
            }
        })

        configurationTitle?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    // Losing focus is the point where the edited text is captured into
                    // configurationTitleText.
                    configurationTitleText = (v as TextInputEditText?)?.text.toString()
                } else {
                    // Gaining focus puts the cursor after the saved text. If the field currently
                    // holds fewer characters, for example 4 against a saved length of 10,
                    // setSelection throws, and the exception is swallowed.
                    try {
                        (v as TextInputEditText?)?.also {
                            it.setSelection(configurationTitleText.length)
                        }
                    } catch (ex: IndexOutOfBoundsException) {
                        // Selection beyond the field's text length
                    }
                }
            }
        })

        configurationTitle?.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done hides the keyboard and consumes the action; any other action returns false
                // and is left to default handling.
                hideSoftKeyboard(v!!)
                true
            } else
                false
        }

        configurationTitle?.isFocusableInTouchMode = true

        screen.addPreference(configurationTitle!!)
    }

    private fun callOnResume() {
        setActionBar(actionbarTitle, true, false)
        updateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Refreshes the action bar and settings when this fragment is back on top of the back
        // stack.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Persists app preferences whenever the fragment leaves the foreground.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        updateSettings()
    }

    protected fun updateSettings() {
    }
}
