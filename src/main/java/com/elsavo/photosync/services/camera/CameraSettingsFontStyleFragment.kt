/*
 * Offers four styles (normal, bold, italic, bold italic) for a font whose id arrives in the
 * "fontid" argument, and hands the chosen style back to the calling activity. onCreate reads the
 * font id, takes the shared service configuration and builds the preference screen, whose entries
 * addEntries creates on a background scope and adds through the UI scope. Tapping an entry sets
 * RESULT_OK with the extras "fontid" and "fontstyle", then finishes the activity. The resume and
 * pause hooks register and unregister the shared-preference listener, set the action bar title and
 * save preferences.
 */
package com.elsavo.photosync.services.camera

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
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

class CameraSettingsFontStyleFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {

    var colorPickerPref: CustomColorPickerPreference? = null
    private var valueStyle = 0
    /**
     * Holds -1 until onCreate reads the argument, and is passed back unchanged as "fontid" in
     * every result intent.
     */
    var valueFont = -1

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // If no "fontid" argument was supplied, -1 is kept and later returned as the font id.
            valueFont = it.getInt("fontid", -1)
        }

        // Must be assigned before the screen is built, because addEntries adds nothing while
        // serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration // get the data

        // If there is no activity yet, createPreferenceHierarchy returns null, and that null is
        // passed here.
        setPreferenceScreen(createPreferenceHierarchy())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (preferenceScreen?.sharedPreferences)?.registerOnSharedPreferenceChangeListener(this)

        activity?.let {
            // Registers with the host activity for close queries; onFragmentClose answers every
            // query with true.
            val settingsActivity = activity as CustomSettingsActivity
            settingsActivity.setFragmentCloseListener(this)
        }
    }

    override fun onFragmentClose(): Boolean {
        return true
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // The screen is built only once, and later calls return the cached root; if activity is
        // null, root stays null.
        if (root == null) {
            activity?.let {
                root = preferenceManager.createPreferenceScreen(it)
                root?.let { screen -> addEntries(screen) }
            }
        }
        return root
    }

    override fun populateSettings() {

        uiScope.launch {
            serviceConfiguration?.let {
                activity?.let {
                }
            }
        }

    }

    override fun addEntries(screen: PreferenceScreen) {
        // Entries are created on defaultScope, and every change to the screen is posted to
        // uiScope, with removeAll posted before the four additions.
        defaultScope.launch {
            activity?.let { context ->
                serviceConfiguration?.let {

                    uiScope.launch {
                        screen.removeAll()
                    }

                    // fontStyle uses the same code, 0 to 3, that the click listener sends as
                    // "fontstyle".
                    var fontPreference = CustomFontPreference(context)
                    fontPreference.key = "normal"
                    fontPreference.title = "Normal"

                    fontPreference.fontStyle = 0
                    fontPreference.setOnClickListener {
                        val intent = Intent()
                        intent.putExtra("fontid", valueFont)
                        intent.putExtra("fontstyle", 0)
                        // The result is set before finish so the caller receives it; for example,
                        // a font id of 7 with "Normal" tapped returns fontid=7 and fontstyle=0.
                        activity?.setResult(Activity.RESULT_OK, intent)
                        activity?.finish()
                    }
                    // The let binds the current instance to it, so the launched coroutine adds
                    // this entry even after fontPreference is reassigned below.
                    fontPreference.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }


                    fontPreference = CustomFontPreference(context)
                    fontPreference.key = "bold"
                    fontPreference.title = "Bold"

                    fontPreference.fontStyle = 1
                    fontPreference.setOnClickListener {
                        val intent = Intent()
                        intent.putExtra("fontid", valueFont)
                        intent.putExtra("fontstyle", 1)
                        activity?.setResult(Activity.RESULT_OK, intent)
                        activity?.finish()
                    }
                    fontPreference.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }


                    fontPreference = CustomFontPreference(context)
                    fontPreference.key = "italic"
                    fontPreference.title = "Italic"

                    fontPreference.fontStyle = 2
                    fontPreference.setOnClickListener {
                        val intent = Intent()
                        intent.putExtra("fontid", valueFont)
                        intent.putExtra("fontstyle", 2)
                        activity?.setResult(Activity.RESULT_OK, intent)
                        activity?.finish()
                    }
                    fontPreference.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }


                    fontPreference = CustomFontPreference(context)
                    fontPreference.key = "bolditalic"
                    fontPreference.title = "Bold Italic"

                    // Tapping "Bold Italic" returns fontstyle=3 together with the unchanged font
                    // id.
                    fontPreference.fontStyle = 3
                    fontPreference.setOnClickListener {
                        val intent = Intent()
                        intent.putExtra("fontid", valueFont)
                        intent.putExtra("fontstyle", 3)
                        activity?.setResult(Activity.RESULT_OK, intent)
                        activity?.finish()
                    }
                    fontPreference.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }

                }
            }
        }
    }

    /**
     * Builds a title whose spans all cover the full text: family, the font loaded from fontId,
     * colour, a normal style and the size.
     */
    fun attributedTitle(text: String, fontId: Int): Spannable {
        val title = SpannableString(text) as Spannable
        // The family span is set before the font span, so that the font span, applied after it, sets the typeface.
        title.setSpan(TypefaceSpan("sans-serif-medium"), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // ResourcesCompat.getFont throws Resources.NotFoundException when fontId names no font
        // resource, for example when it is the default of -1.
        title.setSpan(FontSpannable(ResourcesCompat.getFont(PhotoSyncApp.appContext, fontId)), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        title.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(PhotoSyncApp.appContext.resources, R.color.TBPromoBuyButtonPriceColor, null)), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        title.setSpan(StyleSpan(Typeface.NORMAL), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The true flag makes 24 a size in density-independent pixels, not raw pixels.
        title.setSpan(AbsoluteSizeSpan(24, true), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return title
    }

    /**
     * Shared by onResume and backStackChanged, so the title is set again both on resume and when
     * this screen returns to the top of the back stack.
     */
    private fun callOnResume() {
        // manage actionbar titles
        setActionBar(resourceTranslation(R.string.select_style), homeAsUpEnabled = true, customEnabled = false)

        // register for preference changes
        (preferenceScreen?.sharedPreferences)?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // are we just showing up again?
        if (onTopOfStack) {
            // onTopOfStack comes from the base class, so the title is only reset when this screen
            // is the one being shown.
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        // register for preference changes
        (preferenceScreen?.sharedPreferences)?.registerOnSharedPreferenceChangeListener(this)

        callOnResume()
    }

    /**
     * Pairs with the registrations in onViewCreated and onResume, so no change callbacks arrive
     * while the screen is paused.
     */
    override fun onPause() {
        super.onPause()

        // unregister for preference changes
        (preferenceScreen?.sharedPreferences)?.unregisterOnSharedPreferenceChangeListener(this)

        // save settings to storage
        PhotoSyncPrefs.save()
    }
}
