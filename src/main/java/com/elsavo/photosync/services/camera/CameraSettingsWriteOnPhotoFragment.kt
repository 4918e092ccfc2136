/*
 * Builds a settings screen that controls stamping the date onto camera photos. onCreate copies the
 * stored values into the value fields, and addEntries builds the preference list from those
 * fields. Whenever the switch flips or the font picker returns a result, saveChanges writes all
 * eight fields back into the service configuration. Entries are created inside defaultScope, and
 * each change to the screen is posted as its own uiScope launch. Position, format, color, size and
 * effects each open a child fragment through SettingsActivity, while the font is picked in a
 * separate activity whose result arrives through the launcher registered in onViewCreated.
 */
package com.elsavo.photosync.services.camera

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.AddFontSettingsActivity
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomDateOverlayPreference
import com.elsavo.photosync.settings.views.CustomFontPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.listeners.FragmentCloseListener
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Registers itself as a shared-preference listener and as the host activity's close listener. The
 * change callback has an empty body, and onFragmentClose always returns true.
 */
class CameraSettingsWriteOnPhotoFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener  {

    /**
     * Replaced by a new switch on each addEntries pass, and null until the first pass has run.
     */
    var writeDateOnPhotoPref: CustomSwitchPreference? = null
    /**
     * Assigned in onViewCreated. It must be set before showAddFontDialog runs, or reading this
     * lateinit property throws.
     */
    lateinit var addFontResultContract: ActivityResultLauncher<Intent>

    /**
     * The value fields are the working copy that the entries display and that saveChanges
     * persists. They are read from PhotoSyncPrefs at construction and read again in onCreate.
     */
    var valueWriteDateOnPhoto = PhotoSyncPrefs.cameraWriteDateOnPhoto
    /**
     * The font id and style change only through the font picker's result, so they are private.
     */
    private var valueFontId = PhotoSyncPrefs.cameraDateFontId
    private var valueFontStyle = PhotoSyncPrefs.cameraDateFontStyle

    var valuePosition = PhotoSyncPrefs.cameraWriteDatePosition
    var valueFormat = PhotoSyncPrefs.cameraWriteDateFormat
    var valueColor = PhotoSyncPrefs.cameraDateColor
    var valueSize = PhotoSyncPrefs.cameraDateSize
    var valueEffects = PhotoSyncPrefs.cameraDateEffects

    /**
     * The entry references are overwritten on each pass that has the switch on, but are never
     * reset to null. After the switch is turned off, they still point to the last pass's objects.
     */
    var positionPref: CustomPreference? = null
    var formatPref: CustomPreference? = null

    var fontPref: CustomFontPreference? = null
    var colorPickerPref: CustomPreference? = null

    var sizePref: CustomPreference? = null

    var effectsPref: CustomPreference? = null

    var previewPref: CustomDateOverlayPreference? = null

    companion object {
        const val PREF_KEY_EDIT_ALBUMNAME = "pref_key_edit_albumname"
    }

    /**
     * The value fields must be refreshed before createPreferenceHierarchy runs, because addEntries
     * reads them to set checks, summaries and the preview.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // addEntries and saveChanges both return without doing anything while this configuration
        // is null, so it is set before the hierarchy is built.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration

        valueWriteDateOnPhoto = PhotoSyncPrefs.cameraWriteDateOnPhoto
        valuePosition = PhotoSyncPrefs.cameraWriteDatePosition
        valueFormat = PhotoSyncPrefs.cameraWriteDateFormat
        valueColor = PhotoSyncPrefs.cameraDateColor
        valueSize = PhotoSyncPrefs.cameraDateSize
        valueEffects = PhotoSyncPrefs.cameraDateEffects
        valueFontId = PhotoSyncPrefs.cameraDateFontId
        valueFontStyle = PhotoSyncPrefs.cameraDateFontStyle

        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        // The cast assumes the host is a SettingsActivity; any other host would throw
        // ClassCastException here.
        activity?.let { act -> (act as SettingsActivity).setFragmentCloseListener(this) }

        // AndroidX requires a fragment to register for activity results before it reaches STARTED.
        // onViewCreated runs before onStart, so this registration meets that rule.
        addFontResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val extras = result.data
                if (extras != null) {
                    // If the extra is missing, the id defaults to -1. That matches none of the
                    // R.font cases in getCameraDateFontString, so the summary falls back to
                    // System.
                    valueFontId = extras.getIntExtra("fontid", -1)
                    valueFontStyle = extras.getIntExtra("fontstyle", 0)
                    // The new font is saved first, then the list is rebuilt. populateSettings does
                    // not touch the font entry or the preview, so only the rebuild shows the new
                    // font id and style.
                    saveChanges()
                    root?.let { addEntries(it) }
                    populateSettings()
                }
            }
        }
    }

    /**
     * Writes each value under the same string key that the matching entry uses, then saves the
     * configuration. If serviceConfiguration is null, nothing is written or saved.
     */
    fun saveChanges() {
        serviceConfiguration?.let { config ->
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_CAMERA_DATE_ON_PHOTO", valueWriteDateOnPhoto)
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_CAMERA_DATE_POSITION", valuePosition)
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_CAMERA_DATE_FORMAT", valueFormat)
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_CAMERA_DATE_FONT_ID", valueFontId)
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_CAMERA_DATE_FONT_STYLE", valueFontStyle)
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_CAMERA_DATE_COLOR", valueColor)
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_CAMERA_DATE_SIZE", valueSize)
            PhotoSyncPrefs.setPreference(config, "PREF_KEY_CAMERA_DATE_EFFECTS", valueEffects)
            config.save()
        }
    }

    override fun onSharedPreferenceChanged(sharedPref: SharedPreferences?, key: String?) {
    }

    override fun onFragmentClose(): Boolean {
        return true
    }

    /**
     * Creates the root screen only once. Later calls return the existing root without adding
     * entries again. If the activity is null, root stays null and null is returned.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            activity?.let {
                root = preferenceManager.createPreferenceScreen(it)
                root?.let { screen -> addEntries(screen) }
            }
        }
        return root
    }

    /**
     * Builds the entry objects inside defaultScope and posts every removeAll or addPreference as a
     * separate uiScope launch. As a result, the screen changes after this method has already
     * returned. Every call rebuilds the whole list from the current value fields.
     */
    public override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            val act = activity
            if (act == null) {
                return@launch
            }

            // Returning early here leaves the previous entries on the screen unchanged.
            if (serviceConfiguration == null) {
                return@launch
            }

            uiScope.launch {
                // Clearing the screen first means that repeated passes replace the entries instead
                // of adding duplicates.
                screen.removeAll()
            }

            val category: CustomPreferenceCategory = CustomPreferenceCategory(act)
            category.setTitle(R.string.settings)
            uiScope.launch {
                screen.addPreference(category)
            }

            writeDateOnPhotoPref = CustomSwitchPreference(act)
            writeDateOnPhotoPref?.key = "PREF_KEY_CAMERA_DATE_ON_PHOTO"
            writeDateOnPhotoPref?.setTitle(R.string.write_date_on_photo)
            writeDateOnPhotoPref?.setChecked(valueWriteDateOnPhoto)
            // A flip updates the field, rebuilds the list so the dependent entries appear or
            // disappear, refreshes the summaries, and then persists all values.
            writeDateOnPhotoPref?.setOnSwitchChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    valueWriteDateOnPhoto = isChecked
                    root?.let { addEntries(it) }
                    populateSettings()
                    saveChanges()
                }
            })
            writeDateOnPhotoPref?.let { switch ->
                uiScope.launch {
                    screen.addPreference(switch)
                }
            }

            // The dependent entries and the preview exist only if the switch was on when this pass
            // ran. Toggling the switch rebuilds the list to add or remove them.
            if (valueWriteDateOnPhoto) {
                positionPref = CustomPreference(act)
                positionPref?.key = "PREF_KEY_CAMERA_DATE_POSITION"
                positionPref?.setTitle(R.string.position)
                positionPref?.hasChildren = true
                positionPref?.setSummary(getCameraWriteDatePositionString())
                // The child fragment gets its title through the "title" argument. act is captured
                // when the pass runs, but activity is read at click time. If the host is not a
                // SettingsActivity at that moment, the click does nothing.
                positionPref?.setOnClickListener {
                    var fragment: Fragment? = null
                    fragment = CameraSettingsDatePositionFragment()
                    val bundle = Bundle()
                    bundle.putString("title", act.getString(R.string.position))
                    fragment.arguments = bundle
                    if (activity != null && activity is SettingsActivity) {
                        (activity as SettingsActivity).navigateToFragment(fragment, true)
                    }
                }
                positionPref?.let { pref ->
                    uiScope.launch {
                        screen.addPreference(pref)
                    }
                }

                formatPref = CustomPreference(act)
                formatPref?.key = "PREF_KEY_CAMERA_DATE_FORMAT"
                formatPref?.setTitle(R.string.format)
                formatPref?.hasChildren = true
                formatPref?.setSummary(getCameraWriteDateFormatString())
                // Works like the position click but opens the format fragment. Its summary comes
                // from getCameraWriteDateFormatString.
                formatPref?.setOnClickListener {
                    var fragment: Fragment? = null
                    fragment = CameraSettingsDateFormatFragment()
                    val bundle = Bundle()
                    bundle.putString("title", act.getString(R.string.format))
                    fragment.arguments = bundle
                    if (activity != null && activity is SettingsActivity) {
                        (activity as SettingsActivity).navigateToFragment(fragment, true)
                    }
                }
                formatPref?.let { pref ->
                    uiScope.launch {
                        screen.addPreference(pref)
                    }
                }

                // The entry receives the current font id and style, along with a summary built
                // from the id. Unlike the other entries, clicking it launches an activity instead
                // of navigating to a fragment.
                fontPref = CustomFontPreference(act)
                fontPref?.key = "PREF_KEY_CAMERA_DATE_FONT_ID"
                fontPref?.setTitle(resourceTranslation(R.string.font))
                fontPref?.hasChildren = true
                fontPref?.setApplyToTitle(false)
                fontPref?.setApplyToSummary(true)
                fontPref?.fontID = valueFontId
                fontPref?.fontStyle = valueFontStyle
                fontPref?.setSummary(getCameraDateFontString())
                fontPref?.setOnClickListener {
                    showAddFontDialog()
                }
                fontPref?.let { pref ->
                    uiScope.launch {
                        screen.addPreference(pref)
                    }
                }

                colorPickerPref = CustomPreference(act)
                colorPickerPref?.key = "PREF_KEY_CAMERA_DATE_COLOR"
                colorPickerPref?.setTitle(resourceTranslation(R.string.color))
                colorPickerPref?.hasChildren = true
                // The summary is the stored color value itself, read straight from PhotoSyncPrefs
                // rather than from valueColor.
                colorPickerPref?.setSummary(PhotoSyncPrefs.cameraDateColor)
                colorPickerPref?.setOnClickListener {
                    var fragment: Fragment? = null
                    fragment = CameraSettingsColorPickerFragment()
                    val bundle = Bundle()
                    bundle.putString("title", act.getString(R.string.color))
                    fragment.arguments = bundle
                    if (activity != null && activity is SettingsActivity) {
                        (activity as SettingsActivity).navigateToFragment(fragment, true)
                    }
                }
                colorPickerPref?.let { pref ->
                    uiScope.launch {
                        screen.addPreference(pref)
                    }
                }

                sizePref = CustomPreference(act)
                sizePref?.key = "PREF_KEY_CAMERA_DATE_SIZE"
                sizePref?.setTitle(resourceTranslation(R.string.size))
                sizePref?.hasChildren = true
                sizePref?.setSummary(getCameraDateSizeString())
                // Opens the size fragment. Its summary maps valueSize through
                // getCameraDateSizeString.
                sizePref?.setOnClickListener {
                    var fragment: Fragment? = null
                    fragment = CameraSettingsDateSizeFragment()
                    val bundle = Bundle()
                    bundle.putString("title", act.getString(R.string.size))
                    fragment.arguments = bundle
                    if (activity != null && activity is SettingsActivity) {
                        (activity as SettingsActivity).navigateToFragment(fragment, true)
                    }
                }
                sizePref?.let { pref ->
                    uiScope.launch {
                        screen.addPreference(pref)
                    }
                }

                effectsPref = CustomPreference(act)
                effectsPref?.key = "PREF_KEY_CAMERA_DATE_EFFECTS"
                effectsPref?.setTitle(resourceTranslation(R.string.effects))
                effectsPref?.hasChildren = true
                effectsPref?.setSummary(getCameraWriteDateEffectsString())
                // Opens the effects fragment. Its summary lists the set effect flags through
                // getCameraWriteDateEffectsString.
                effectsPref?.setOnClickListener {
                    var fragment: Fragment? = null
                    fragment = CameraSettingsDateEffectsFragment()
                    val bundle = Bundle()
                    bundle.putString("title", act.getString(R.string.effects))
                    fragment.arguments = bundle
                    if (activity != null && activity is SettingsActivity) {
                        (activity as SettingsActivity).navigateToFragment(fragment, true)
                    }
                }
                effectsPref?.let { pref ->
                    uiScope.launch {
                        screen.addPreference(pref)
                    }
                }

                val previewCategory = CustomPreferenceCategory(act)
                previewCategory.setTitle(R.string.preview)
                uiScope.launch {
                    screen.addPreference(previewCategory)
                }

                // The preview is stamped with the time of this pass and the style fields as they
                // were at that moment. populateSettings never updates it, so the preview changes
                // only when the list is rebuilt.
                previewPref = CustomDateOverlayPreference(act)
                previewPref?.key = "PREF_KEY_CAMERA_DATE_PREVIEW"
                previewPref?.date = Date()
                previewPref?.font = valueFontId
                previewPref?.fontStyle = valueFontStyle
                previewPref?.color = valueColor
                previewPref?.size = valueSize
                previewPref?.position = valuePosition
                previewPref?.effects = valueEffects
                previewPref?.format = valueFormat
                previewPref?.let { pref ->
                    uiScope.launch {
                        screen.addPreference(pref)
                    }
                }
            }
        }
    }

    /**
     * Passes the picker fragment's class name under the "fragment" key. The chosen font comes back
     * through addFontResultContract. If the activity is null, nothing is launched.
     */
    fun showAddFontDialog() {
        val bundle = Bundle()
        bundle.putString("fragment", CameraSettingsFontPickerFragment::class.java.name)
        activity?.let { act ->
            startTabletAwareActivity(act, AddFontSettingsActivity::class.java, addFontResultContract, bundle)
        }
    }

    /**
     * 0, 1 and 2 map to top left, top right and bottom left. Every other value maps to bottom
     * right, so for example 7 shows the bottom-right corner mark and label.
     */
    fun getCameraWriteDatePositionString(): String {
        return when (valuePosition) {
            0 -> {
                "⌜ ${resourceTranslation(R.string.top_left)}"
            }
            1 -> {
                "⌝ ${resourceTranslation(R.string.top_right)}"
            }
            2 -> {
                "⌞ ${resourceTranslation(R.string.bottom_left)}"
            }
            else -> {
                "⌟ ${resourceTranslation(R.string.bottom_right)}"
            }
        }
    }

    /**
     * Maps a font resource id to a fixed, untranslated display name. Any id not listed, including
     * -1, shows System.
     */
    fun getCameraDateFontString(): String {
        return when (valueFontId) {
            R.font.caveat -> {
                "Caveat"
            }
            R.font.ebgaramond -> {
                "EB Garamond"
            }
            R.font.geologica -> {
                "Geologica"
            }
            R.font.noto_sans_mono -> {
                "Noto Sans Mono"
            }
            R.font.pt_sans_narrow -> {
                "PT Sans Narrow"
            }
            R.font.rubik_mono_one -> {
                "Rubik Mono One"
            }
            else -> {
                "System"
            }
        }
    }

    /**
     * 0 means date and time, and 1 means date only. Every other value, such as 2 or -1, means time
     * only.
     */
    fun getCameraWriteDateFormatString(): String {
        return when (valueFormat) {
            0 -> {
                resourceTranslation(R.string.format_date_time)
            }
            1 -> {
                resourceTranslation(R.string.format_date_only)
            }
            else -> {
                resourceTranslation(R.string.format_time_only)
            }
        }
    }

    /**
     * 0 through 3 map from very small up to large. Any other value, for example 4 or -1, shows
     * very large.
     */
    fun getCameraDateSizeString(): String {
        return when (valueSize) {
            0 -> {
                resourceTranslation(R.string.font_very_small)
            }
            1 -> {
                resourceTranslation(R.string.font_small)
            }
            2 -> {
                resourceTranslation(R.string.font_medium)
            }
            3 -> {
                resourceTranslation(R.string.font_large)
            }
            else -> {
                resourceTranslation(R.string.font_very_large)
            }
        }
    }

    /**
     * Each flag is checked with a bitwise and. Labels always appear in the order background,
     * stroke, shadow, whatever the bit values. For example, 5 (1 plus 4) gives background+stroke,
     * and 7 gives all three. A value such as 8, which is nonzero but sets none of these bits,
     * returns an empty string.
     */
    fun getCameraWriteDateEffectsString(): String {
        if (valueEffects == 0) {
            return resourceTranslation(R.string.none)
        }

        // Effect bit flags: 1 = background, 4 = stroke, 2 = shadow
        val effects = arrayListOf<String>()
        if (valueEffects and 1 > 0) {
            effects.add(resourceTranslation(R.string.effects_background))
        }
        if (valueEffects and 4 > 0) {
            effects.add(resourceTranslation(R.string.effects_stroke))
        }
        if (valueEffects and 2 > 0) {
            effects.add(resourceTranslation(R.string.effects_shadow))
        }

        return TextUtils.join("+", effects)
    }

    /**
     * Shared by onResume and backStackChanged, so the title and listener are applied in both
     * situations.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.write_date), true, false)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Re-applies the action bar title and listener only when a back-stack change leaves this
     * fragment on top.
     */
    override fun backStackChanged() {
        super.backStackChanged()

        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Unregisters the listener and saves PhotoSyncPrefs each time the fragment pauses.
        PhotoSyncPrefs.save()
    }

    /**
     * Refreshes the switch state and five summaries on uiScope. The font entry and the preview are
     * left as they are. If the switch is off, these calls update the entry objects from the last
     * pass that built them, which are no longer on the screen.
     */
    override fun populateSettings() {
        uiScope.launch {
            if (serviceConfiguration == null) {
                return@launch
            }

            if (activity == null) {
                return@launch
            }

            writeDateOnPhotoPref?.setChecked(valueWriteDateOnPhoto)
            positionPref?.setSummary(getCameraWriteDatePositionString())
            formatPref?.setSummary(getCameraWriteDateFormatString())
            colorPickerPref?.setSummary(PhotoSyncPrefs.cameraDateColor)
            sizePref?.setSummary(getCameraDateSizeString())
            effectsPref?.setSummary(getCameraWriteDateEffectsString())
        }
    }
}
