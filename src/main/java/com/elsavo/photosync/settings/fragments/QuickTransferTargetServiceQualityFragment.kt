/*
 * Shows a settings step where the user picks full or compressed transfer quality for a quick
 * transfer, then moves the flow on. Full quality opens FeatureLevelActivity. Compressed quality
 * can be chosen from its row or from the continue button in the action bar; both paths run
 * lowQualityChosen. The first time, lowQualityChosen asks for confirmation through a dialog
 * started by confirmTransferQualityResultContract. After that, continueAfterChoosingLowQuality
 * pushes the configurations fragment with configStep raised by one. The dialog callback and that
 * check share the boolean preference "pref_key_quality_settings_confirmation". The continue button
 * is rebuilt on each resume and hidden on pause.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import org.apache.log4j.Logger

/**
 * Implements the shared-preference listener so it can register on the screen's preferences between
 * resume and pause.
 */
class QuickTransferTargetServiceQualityFragment():
    PhotoSyncPreferenceFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener
{
    // logger
    companion object {
        val TAG = "QuickTransferTargetServiceQualityFragment"
    }

    // launches the dialog confirming the transfer quality
    lateinit var confirmTransferQualityResultContract: ActivityResultLauncher<Intent>

    // continue button in the action bar
    protected var continueButton: AppCompatButton? = null

    // overridden methods from Fragment class
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns null when no activity is attached, leaving the screen without preferences.
        this.preferenceScreen = createPreferenceHierarchy()

        // handle the answer of the confirmation dialog
        confirmTransferQualityResultContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when (result.resultCode) {
                // Result 10 stores the confirmation and goes straight to the next step. Result 11
                // stores it but stays on this screen. Any other code leaves the flag false, so the
                // next low-quality choice shows the dialog again.
                10 -> {
                    PhotoSyncPrefs.setBoolPreference("pref_key_quality_settings_confirmation", true)
                    // continue after choosing low quality
                    continueAfterChoosingLowQuality()
                }
                11 -> {
                    PhotoSyncPrefs.setBoolPreference("pref_key_quality_settings_confirmation", true)
                }
            }
        }
    }

    // Each call inflates a fresh button and replaces the continueButton reference. The inflated
    // layout's root must be an AppCompatButton or the cast throws. Without an attached activity
    // nothing is created, so the show, hide, enable and disable helpers do nothing.
    protected fun addContinueButton(title: String, listener: View.OnClickListener) {
        val activity = this.activity

        if (activity != null) {
            val view = this.layoutInflater.inflate(R.layout.preference_top_toolbar_button, null)
            continueButton = view as AppCompatButton
            continueButton!!.text = title
            // Background and text colour come from light/dark pairs chosen by
            // PhotoSyncApp.getResourceForTheme.
            continueButton!!.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.preference_top_toolbar_button_background_light,
                    R.drawable.preference_top_toolbar_button_background_dark
                )
            )
            continueButton!!.setTextColor(
                ResourcesCompat.getColorStateList(
                    this.resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.color.preference_top_toolbar_button_text_color_light,
                        R.color.preference_top_toolbar_button_text_color_dark
                    ),
                    null
                )
            )
            continueButton!!.setOnClickListener { v ->
                listener.onClick(
                    v
                )
            }

            // The host must be an AppCompatActivity or this cast throws. If it has no support
            // action bar, the button is built but never placed.
            val supportActionBar = (activity as AppCompatActivity).supportActionBar
            // Right-aligned and vertically centred, with only a right margin of
            // PhotoSyncApp.px(12).
            val params = ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT or Gravity.CENTER_VERTICAL
            )

            // add some margin at the right
            params.setMargins(
                0,
                0,
                PhotoSyncApp.px(12),
                0
            )

            supportActionBar?.setCustomView(continueButton, params)
        }
    }

    // disable continue button, enable continue button
    protected fun disableContinueButton() {
        // These helpers use safe calls, so calling them before addContinueButton has run has no
        // effect.
        continueButton?.isEnabled = false
    }

    protected fun enableContinueButton() {
        continueButton?.isEnabled = true
    }

    protected fun showContinueButton() {
        continueButton?.visibility = View.VISIBLE
    }

    protected fun hideContinueButton() {
        continueButton?.visibility = View.GONE
    }

    // create PreferenceScreen:
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = this.activity

        if (activity != null) {
            val context = activity as Context
            val root = preferenceManager.createPreferenceScreen(context)

            // subheader:
            val headerCategory = CustomPreferenceCategory(context)
            headerCategory.setTitle(R.string.quick_transfer_select_transfer_quality)
            root.addPreference(headerCategory)

            // full quality
            val fullQualityPreference = CustomSelectablePreference(context)
            fullQualityPreference.setLayoutResource(R.layout.preference_custom_selection_full_quality)
            fullQualityPreference.setOnClickListener {
                // Full quality skips the confirmation and the configStep handling and just starts
                // FeatureLevelActivity.
                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                    activity,
                    FeatureLevelActivity::class.java,
                    null
                )
            }
            root.addPreference(fullQualityPreference)

            // compressed quality
            val compressedQualityPreference = CustomSelectablePreference(context)
            compressedQualityPreference.setLayoutResource(R.layout.preference_custom_selection_low_quality)
            compressedQualityPreference.setOnClickListener {
                // confirm with dialog if user never confirmed yet
                lowQualityChosen()
            }
            // Only the compressed row has showSelection called on it.
            compressedQualityPreference.showSelection()
            root.addPreference(compressedQualityPreference)

            return root
        }

        return null
    }

    // user selected low quality
    private fun lowQualityChosen() {
        // The flag defaults to false, so the dialog appears until a result of 10 or 11 sets it.
        // After that, both the row and the continue button go directly to
        // continueAfterChoosingLowQuality.
        if (!PhotoSyncPrefs.getBoolPreference("pref_key_quality_settings_confirmation", false)) {
            val dialogParameters = Bundle()
            dialogParameters.putString(
                "ttitle",
                R.string.confirm_transfer_quality.resourceTranslation()
            )
            dialogParameters.putString(
                "tmessage",
                R.string.confirm_transfer_quality_desc.resourceTranslation()
            )
            dialogParameters.putString(
                "tpositive",
                R.string.yes.resourceTranslation()
            )
            dialogParameters.putString(
                "tnegative",
                R.string.no.resourceTranslation()
            )
            dialogParameters.putInt(
                "dialogtype",
                0
            )

            // With no activity the dialog is not started and the choice is dropped.
            val activity = this.activity
            if (activity != null) {
                activity.startAlertDialogFor(confirmTransferQualityResultContract, dialogParameters)
            }

            // do nothing, user has to select an answer at the alert dialog
            return
        }
        // continue after choosing low quality
        continueAfterChoosingLowQuality()
    }

    private fun continueAfterChoosingLowQuality() {
        val activity = this.activity
        if (activity != null) {
            // With no settings service nothing is pushed and the user stays here.
            val settingsService = PhotoSyncApp.getSettingsService()
            if (settingsService != null) {
                AppPreferences.configuredConfigurationsForService(settingsService)

                // push the quick transfer target service configurations fragment:
                try {
                    val arguments = Bundle()
                    val fragmentArguments = this.arguments
                    if (fragmentArguments != null) {
                        arguments.putAll(fragmentArguments)
                    }
                    // Copies this fragment's arguments, then overwrites configStep with its own
                    // value plus one. For example, an absent value gives 1 and a value of 2 gives
                    // 3.
                    arguments.putInt(
                        "configStep",
                        (this.arguments?.getInt("configStep", 0) ?: 0) + 1
                    )

                    (activity as SettingsActivity).pushPreferenceFragmentWithClassname(
                        QuickTransferTargetServiceConfigurationsFragment::class.java.name,
                        arguments)
                }
                catch (e: NullPointerException) {
                    // The exception is logged and the user stays on this screen.
                    Logger.getLogger(QuickTransferTargetServicesFragment.TAG).error(
                        PhotoSyncApp.logInfo +
                                PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "Cannot open fragment QuickTransferTargetServiceConfigurationsFragment: "))
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registration here and in onResume is paired with the unregister in onPause.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    // manage action bar
    private fun callOnResume() {
        // Also run from backStackChanged, so the title and button are restored when this fragment
        // comes back to the top.
        this.setActionBar(R.string.select_quality.resourceTranslation(), true, true)

        // add continue button
        val saveTitle = resources.getString(R.string.text_continue)
        // The button runs the same path as the compressed row, so the one-time confirmation also
        // applies here.
        addContinueButton(saveTitle, { v ->
            lowQualityChosen()
        })
        showContinueButton()
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // when back stack changed, call onResume, cause this fragment now shows on top of the stack:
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

        // The button sits in the activity's shared action bar, so it is hidden when this fragment
        // leaves the foreground. A new one is inflated on the next resume.
        hideContinueButton()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Preferences, including the confirmation flag, are saved through PhotoSyncPrefs.save() on
        // every pause.
        PhotoSyncPrefs.save()
    }
}
