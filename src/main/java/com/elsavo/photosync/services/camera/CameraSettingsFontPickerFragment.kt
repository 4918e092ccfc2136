/*
 * Builds a settings screen that lists seven font choices for camera text: six bundled fonts and a
 * System entry. Tapping an entry pushes CameraSettingsFontStyleFragment with that font's resource
 * id, or -1 for System. onCreate fetches the service configuration, then builds the preference
 * screen once; addEntries fills it from a background coroutine and posts each screen change to
 * uiScope. The fragment registers itself as a shared-preference listener when its view is created,
 * on resume and when it returns to the top of the back stack. It unregisters and saves
 * PhotoSyncPrefs on pause.
 */
package com.elsavo.photosync.services.camera

import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomColorPickerPreference
import com.elsavo.photosync.settings.views.CustomFontPreference
import com.elsavo.photosync.views.FontSpannable
import kotlinx.coroutines.launch

class CameraSettingsFontPickerFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {
    private var valueFont = -1
    var colorPickerPref : CustomColorPickerPreference ?= null

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This assignment must come before createPreferenceHierarchy, because addEntries skips all
        // its work when serviceConfiguration is null and leaves the screen empty.
        this.serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registration happens here and again in onResume and callOnResume, so the listener is
        // attached before the first resume and after each return to this screen.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        // The cast assumes the host is a CustomSettingsActivity; any other host activity throws
        // ClassCastException here.
        activity?.let { (it as CustomSettingsActivity).setFragmentCloseListener(this) }
    }

    override fun onFragmentClose(): Boolean {
        // Always answers true, with no check of this fragment's state.
        return true
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Builds the shared root screen lazily. If the activity is null, root stays null and null is
     * returned, so a later call can try again. The entries are added asynchronously, so the
     * returned screen may still be empty when it is assigned.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // Create the 'root' PreferenceScreen only once

        if (root == null) {
            activity?.let {
                root = preferenceManager.createPreferenceScreen(it)
                // Add entries to preference screen
                root?.let { it1 -> addEntries(it1) }
            }
        }

        return root
    }

    /**
     * Builds the entries in defaultScope and posts every change to the screen through
     * uiScope.launch. removeAll is queued before any addPreference, so if uiScope runs launches in
     * the order queued, a repeated call replaces the entries instead of duplicating them.
     */
    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            activity?.let { tmpActivity ->
                serviceConfiguration?.let { serviceConfig ->

                    uiScope.launch {
                        screen.removeAll()
                    }

                    // Each named option follows the same pattern: the key is a .ttf file name,
                    // fontID points at the bundled font resource, and hasChildren is true because
                    // the click opens the style fragment.
                    var fontOption1Pref = CustomFontPreference(tmpActivity)
                    fontOption1Pref.key = "caveat.ttf"
                    fontOption1Pref.fontID = R.font.caveat
                    fontOption1Pref.hasChildren = true
                    fontOption1Pref.title = "Caveat"
                    fontOption1Pref.setOnClickListener() {
                        var bundle: Bundle = Bundle()
                        // The chosen font travels under the "fontid" key. The System entry uses
                        // the same key with -1.
                        bundle.putInt("fontid", R.font.caveat)

                        (tmpActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsFontStyleFragment::class.java.name, bundle)
                    }
                    // Preferences are created off the UI thread, but each is attached only inside
                    // uiScope.
                    uiScope.launch {
                        screen.addPreference(fontOption1Pref)
                    }

                    var fontOption2Pref = CustomFontPreference(tmpActivity)
                    fontOption2Pref.key = "ebgaramond.ttf"
                    fontOption2Pref.fontID = R.font.ebgaramond
                    fontOption2Pref.hasChildren = true
                    fontOption2Pref.title = "EB Garamond"
                    fontOption2Pref.setOnClickListener() {
                        var bundle: Bundle = Bundle()
                        bundle.putInt("fontid", R.font.ebgaramond)

                        (tmpActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsFontStyleFragment::class.java.name, bundle)
                    }
                    uiScope.launch {
                        screen.addPreference(fontOption2Pref)
                    }

                    var fontOption3Pref = CustomFontPreference(tmpActivity)
                    fontOption3Pref.key = "geologica.ttf"
                    fontOption3Pref.fontID = R.font.geologica
                    fontOption3Pref.hasChildren = true
                    fontOption3Pref.title = "Geologica"
                    fontOption3Pref.setOnClickListener() {
                        var bundle: Bundle = Bundle()
                        bundle.putInt("fontid", R.font.geologica)

                        (tmpActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsFontStyleFragment::class.java.name, bundle)
                    }
                    uiScope.launch {
                        screen.addPreference(fontOption3Pref)
                    }

                    var fontOption4Pref = CustomFontPreference(tmpActivity)
                    fontOption4Pref.key = "noto_sans_mono.ttf"
                    fontOption4Pref.fontID = R.font.noto_sans_mono
                    fontOption4Pref.hasChildren = true
                    fontOption4Pref.title = "Noto Sans Mono"
                    fontOption4Pref.setOnClickListener() {
                        var bundle: Bundle = Bundle()
                        bundle.putInt("fontid", R.font.noto_sans_mono)

                        (tmpActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsFontStyleFragment::class.java.name, bundle)
                    }
                    uiScope.launch {
                        screen.addPreference(fontOption4Pref)
                    }

                    var fontOption5Pref = CustomFontPreference(tmpActivity)
                    fontOption5Pref.key = "pt_sans_narrow.ttf"
                    fontOption5Pref.fontID = R.font.pt_sans_narrow
                    fontOption5Pref.hasChildren = true
                    fontOption5Pref.title = "PT Sans Narrow"
                    fontOption5Pref.setOnClickListener() {
                        var bundle: Bundle = Bundle()
                        bundle.putInt("fontid", R.font.pt_sans_narrow)

                        (tmpActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsFontStyleFragment::class.java.name, bundle)
                    }
                    uiScope.launch {
                        screen.addPreference(fontOption5Pref)
                    }

                    var fontOption6Pref = CustomFontPreference(tmpActivity)
                    fontOption6Pref.key = "rubik_mono_one.ttf"
                    fontOption6Pref.fontID = R.font.rubik_mono_one
                    fontOption6Pref.hasChildren = true
                    fontOption6Pref.title = "Rubik Mono One"
                    fontOption6Pref.setOnClickListener() {
                        var bundle: Bundle = Bundle()
                        bundle.putInt("fontid", R.font.rubik_mono_one)

                        (tmpActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsFontStyleFragment::class.java.name, bundle)
                    }
                    uiScope.launch {
                        screen.addPreference(fontOption6Pref)
                    }

                    // The System entry is queued last, after the six named fonts. It never sets
                    // fontID, so it keeps CustomFontPreference's default, and its click sends -1
                    // instead of a resource id.
                    var fontOption0Pref = CustomFontPreference(tmpActivity)
                    fontOption0Pref.key = "roboto.ttf"
                    fontOption0Pref.hasChildren = true
                    fontOption0Pref.title = "System"
                    fontOption0Pref.setOnClickListener() {
                        var bundle: Bundle = Bundle()
                        bundle.putInt("fontid", -1)

                        (tmpActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsFontStyleFragment::class.java.name, bundle)
                    }
                    uiScope.launch {
                        screen.addPreference(fontOption0Pref)
                    }
                }
            }
        }
    }

    /**
     * Returns the text with five spans, each covering the whole string. fontid must be a valid
     * font resource, since it goes straight to ResourcesCompat.getFont. The -1 that the System
     * entry uses would not resolve.
     */
    fun attributedTitle(text: String, fontid: Int) : Spannable {
        var title: Spannable = SpannableString(text)

        // Every span covers the full text, from 0 to text.length, with exclusive bounds. Text
        // typed at either edge later does not pick up the styling.
        // The family span is set before the font span, so that the font span, applied after it, sets the typeface.
        title.setSpan(TypefaceSpan("sans-serif-medium"), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        title.setSpan(FontSpannable(ResourcesCompat.getFont(PhotoSyncApp.getAppContext(), fontid)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Colours the title with R.color.TBPromoBuyButtonPriceColor. The null theme means the
        // colour is resolved without theme attributes.
        title.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(PhotoSyncApp.getAppContext().resources, R.color.TBPromoBuyButtonPriceColor, null)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // StyleSpan(Typeface.NORMAL) adds no bold or italic on top of the font span.
        title.setSpan(StyleSpan(Typeface.NORMAL), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // With dip set to true, 24 is in density-independent units. On a screen with density 2.0,
        // the text is 48 px.
        title.setSpan(AbsoluteSizeSpan(24, true), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return title
    }

    /**
     * Runs on real resumes and when this fragment comes back to the top of the back stack. It
     * re-applies the action bar title from the translated select_font string.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.select_font), true, false)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // backStackChanged also fires when this fragment is covered. Checking onTopOfStack
        // restricts the refresh to the case where it becomes visible again, such as after the
        // style fragment is popped.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        // callOnResume, on the next line, registers the same listener again.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        // Unregisters before saving, so changes written during the save are not delivered to this
        // paused fragment.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * The coroutine only checks that the configuration and activity exist. It adds nothing, so the
     * screen keeps what addEntries built.
     */
    override fun populateSettings() {
        uiScope.launch {
            serviceConfiguration?.let {
                activity?.let {

                }
            }
        }
    }
}
