/*
 * Builds and maintains the top-level settings list: a PreferenceScreen of custom entries under
 * category headers, where each entry opens a sub-fragment through CustomSettingsActivity or starts
 * an activity, a share chooser or an in-app review. onCreate registers the activity-result
 * launchers and then calls createPreferenceHierarchy, which has addEntries rebuild the inherited
 * root. onViewCreated and updateSettings later find entries again by their string keys and fill in
 * summaries, text icons and titles from PhotoSyncPrefs. The auto-transfer entry and two trial
 * launchers share one decision path in openAutotransferCreation, which opens the auto-transfer
 * screens or sends the user to a trial or purchase flow. updateSettings runs on each onResume and
 * each time the back stack brings this fragment to the top, and onPause writes the preferences out
 * with PhotoSyncPrefs.save().
 */
package com.elsavo.photosync.settings.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceScreen

import com.google.android.play.core.review.ReviewManagerFactory
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startFloatingActivityFor
import com.elsavo.mdm.MDMManager
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.AddOnPurchaseActivity
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.NewFeaturesActivity
import com.elsavo.photosync.activities.QuickStartActivity
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncMainSettingsFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.UpgradeMaintenance40Preference
import com.elsavo.photosync.settings.views.UpgradeNASCloudPreference

import kotlinx.coroutines.launch

import org.apache.log4j.Logger

import java.util.Locale

/**
 * Registered as a SharedPreferences listener from onViewCreated and onResume until onPause. Its
 * change callback has an empty body, so the entries are refreshed by the lifecycle hooks below,
 * not by preference changes.
 */
class MainSettingsFragment : PhotoSyncMainSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        /**
         * Logger name used by most of the error logs in this class.
         */
        val TAG: String = "MainSettingsFragment"
    }

    /**
     * Launcher for the new-features screen on phones. Its result is ignored.
     */
    private lateinit var startNewFeaturesContract: ActivityResultLauncher<Intent>
    /**
     * Launcher handed to openTrialExpiredDialog. Result code 10 leads to the store page for the
     * SKU of the active service.
     */
    private lateinit var trialExpiredContract: ActivityResultLauncher<Intent>
    /**
     * Launcher handed to showTrialMessage. Result code 10 starts the trial activation for
     * auto-transfer.
     */
    private lateinit var trialResultContract: ActivityResultLauncher<Intent>
    // The result of the quick start screen is not evaluated
    val startQuickstartContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> }

    /**
     * AndroidX requires every activity-result launcher to be registered before the fragment
     * reaches STARTED, or it throws IllegalStateException. For that reason the launchers are
     * created here and in the property initializer, never in a click handler. The screen is built
     * last, so every launcher exists before any entry can be tapped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startNewFeaturesContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ -> }
        // Only result code 10 is acted on. Any other code, including a dismissed dialog, leaves
        // state unchanged. After a successful activation the flow re-enters
        // openAutotransferCreation, which checks availability again from the top instead of
        // assuming the auto-transfer screens can now open.
        trialResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                PhotoSyncPrefs.activateTrial("com.elsavo.photosync.autotransfer", object : TrialActivationListener {
                    override fun onTrialActivationSuccess() {
                        openAutotransferCreation()
                    }
                    override fun onTrialActivationFailure(error: String) {
                        // An error alert is built from string and int extras under the keys that
                        // startAlertDialogFor receives: title, message, a cancel label as the
                        // negative button, dialog type 2 and a forced-light flag.
                        val noUpgrades = Bundle()
                        noUpgrades.putString("ttitle", resourceTranslation(R.string.error))
                        noUpgrades.putString("tmessage", resourceTranslation(R.string.trial_activation_failure))
                        noUpgrades.putString("tnegative", resourceTranslation(R.string.cancel))
                        noUpgrades.putInt("dialogtype", 2)
                        noUpgrades.putBoolean("bforcelight", true)
                        // The alert is skipped if the fragment has lost its activity by the time
                        // this asynchronous callback runs.
                        activity?.let { startAlertDialogFor(it, emptyResultContract, noUpgrades) }
                    }
                })
            }
        }
        trialExpiredContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                // Three values are chained: the active service, its SKU and the store URL for that
                // SKU. Any of them may be null, and a null at any step ends the chain with no
                // message. Only when all three exist does an ACTION_VIEW intent go out.
                PhotoSyncApp.getActiveService()?.let { activeService ->
                    try {
                        PhotoSyncPrefs.getSkuForService(activeService)?.let { sku ->
                            PhotoSyncPrefs.getStoreURL(sku)?.let { storeURL ->
                                val i = Intent(Intent.ACTION_VIEW, storeURL)

                                // startActivity throws ActivityNotFoundException when no installed
                                // app handles the URL. The catch below logs that and does nothing
                                // else, so the user sees no feedback.
                                activity?.startActivity(i)
                            }
                        }
                    } catch (anfe: ActivityNotFoundException) {
                        val log = Logger.getLogger(TAG)
                        log.error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(anfe, "There is no app installed that is able to handle web URLs: "))
                    }
                }
            }
        }
        // Assigns the built screen. This may be null if no activity is attached yet, because
        // createPreferenceHierarchy then returns root as it already was.
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates a fresh PreferenceScreen in the inherited root field and fills it through
     * addEntries. Without an activity, root is neither created nor changed, and its current value
     * is returned.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            addEntries()
        }
        return root
    }

    /**
     * Rebuilds the whole list in display order. Each addPreference call appends, so the order of
     * the blocks below is the order on screen. root is cleared first, so a second call does not
     * duplicate entries. Category headers are added to root as siblings of the entries that follow
     * them, except the open-after-startup header, which holds its entry. The string keys set here
     * are what onViewCreated, updateSettings and addAvailableAlbums pass to findPreference, so a
     * renamed key must change there too. Nothing is built unless both an activity and root exist.
     */
    private fun addEntries() {
        activity?.let { activity ->
            root?.let { root->
                root.removeAll()
                // Upgrade banners appear only while showFeaturesMenu is true. The banner shown
                // depends on isRelease40, and each banner opens the same screen the feature-level
                // entry below opens for that value.
                if( showFeaturesMenu ) {
                    if( PhotoSyncPrefs.isRelease40 ) {
                        // When isRelease40 is true, the banner is hidden as soon as the billing
                        // helper reports bundle support.
                        if( !PhotoSyncPrefs.billingHelper().hasBundleSupport ) {
                            root.addPreference(
                                UpgradeMaintenance40Preference(
                                    activity
                                ).apply {
                                    // The banners use their own setOnClickClistener hook, not the
                                    // setOnClickListener used by the entries. Both banners start
                                    // their screen with no extras.
                                    setOnClickClistener {
                                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                                            activity,
                                            AddOnPurchaseActivity::class.java,
                                            null
                                        )
                                    }
                                }
                            )
                        }
                    } else {
                        // Shows the banner only while all seven billing flags are false. For
                        // example, a user who owns only NAS support gets no banner, because one
                        // false negation makes the whole condition false.
                        if (!PhotoSyncPrefs.billingHelper().hasAutotransferSupport && !PhotoSyncPrefs.billingHelper().hasPhotoServiceSupport && !PhotoSyncPrefs.billingHelper().hasNASSupport && !PhotoSyncPrefs.billingHelper().hasBundleSupport && !PhotoSyncPrefs.billingHelper().hasPro && !PhotoSyncPrefs.billingHelper().hasPremium && !PhotoSyncPrefs.billingHelper().hasPremiumCross) {
                            root.addPreference(UpgradeNASCloudPreference(activity).apply {
                                setOnClickClistener {
                                    PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                                        activity,
                                        FeatureLevelActivity::class.java,
                                        null
                                    )
                                }
                            })
                        }
                    }
                }
                // This header and the account entry exist only when isRelease40 is false.
                if (!PhotoSyncPrefs.isRelease40) {
                    root.addPreference(CustomPreferenceCategory(activity).apply {
                        key = "pref_key_get_upgrades"
                        setTitle(R.string.license_account)
                    })
                }

                // Shares the showFeaturesMenu gate with the banners. The summary is filled by
                // updateSettings with the billing helper's feature level.
                if (showFeaturesMenu) {
                    root.addPreference(CustomPreference(activity).apply {
                        key = "pref_key_inapp_settings"
                        setTitle(R.string.feature_level)
                        setIcon(R.drawable.settings_icon_feature_level)
                        hasChildren = true
                        setOnClickListener {
                            if (PhotoSyncPrefs.isRelease40) {
                                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                                    activity,
                                    AddOnPurchaseActivity::class.java,
                                    null
                                )
                            } else {
                                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                                    activity,
                                    FeatureLevelActivity::class.java,
                                    null
                                )
                            }
                        }
                    })
                }

                if (!PhotoSyncPrefs.isRelease40) {
                    root.addPreference(CustomPreference(activity).apply {
                        key = "pref_key_account"
                        setTitle(R.string.account)
                        setIcon(R.drawable.settings_icon_account)
                        hasChildren = true
                    })
                }

                // Header for the transfer section. The configure, quick transfer, auto transfer
                // and shortcut entries are added to root after it, not into it.
                val transfertargets = CustomPreferenceCategory(activity)
                transfertargets.setTitle(R.string.transfer_targets)
                root.addPreference(transfertargets)

                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_configure"
                    setTitle(R.string.configure)
                    setIcon(R.drawable.settings_icon_configure)
                    hasChildren = true
                    setOnClickListener {
                        // Every sub-screen entry follows the same pattern: cast the activity to
                        // CustomSettingsActivity and push a fragment by class name. A
                        // NullPointerException on the way is logged and the tap has no other
                        // effect.
                        this@MainSettingsFragment.activity?.let {
                            try {
                                (it as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                    ConfigureFragment::class.java.name,
                                    null
                                )
                            } catch (npe: NullPointerException) {
                                val log = Logger.getLogger(
                                    ServiceSettingsFragment.TAG
                                )
                                log.error(
                                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                        npe,
                                        "Cannot open fragment ConfigureFragment: "
                                    )
                                )
                            }
                        }
                    }
                })
                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_quick_transfer"
                    setTitle(R.string.quick_transfer)
                    setIcon(R.drawable.settings_icon_quick_transfer)
                    hasChildren = true
                    // useTextIcon is set on the two entries whose text icon updateSettings and
                    // onViewCreated later set through setTextIconResId.
                    useTextIcon = true
                    setOnClickListener {
                        // Without a configured quick transfer, the user goes to the introduction
                        // with configStep 1. With one, the user goes straight to
                        // QuickTransferFragment with no arguments.
                        if (!PhotoSyncPrefs.hasQuickTransfer()) {
                            try {
                                val setupQuickTransfer = Bundle()
                                setupQuickTransfer.putInt("configStep", 1)
                                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                    QuickTransferIntroductionFragment::class.java.name,
                                    setupQuickTransfer
                                )
                            } catch (npe: NullPointerException) {
                                val log = Logger.getLogger(TAG)
                                log.error(
                                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                        npe,
                                        "Cannot open fragment QuickTransferIntroductionFragment: "
                                    )
                                )
                            }
                        } else {
                            try {
                                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                    QuickTransferFragment::class.java.name,
                                    null
                                )
                            } catch (npe: NullPointerException) {
                                val log = Logger.getLogger(TAG)
                                log.error(
                                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                        npe,
                                        "Cannot open fragment QuickTransferFragment: "
                                    )
                                )
                            }
                        }
                    }
                })
                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_auto_transfer"
                    setTitle(R.string.auto_transfer)
                    setIcon(R.drawable.settings_icon_autotransfer)
                    hasChildren = true
                    useTextIcon = true
                    // Badge rule: when isRelease40 is true, the badge is always hidden. Otherwise
                    // it shows only when none of premium, premium cross, auto-transfer or bundle
                    // is owned. For example, a user who owns only bundle support sees no badge.
                    if (PhotoSyncPrefs.isRelease40) {
                        hidePremiumBadge()
                    } else if (!PhotoSyncPrefs.billingHelper().hasPremium && !PhotoSyncPrefs.billingHelper().hasPremiumCross && !PhotoSyncPrefs.billingHelper().hasAutotransferSupport  && !PhotoSyncPrefs.billingHelper().hasBundleSupport) {
                        showPremiumBadge()
                    } else {
                        hidePremiumBadge()
                    }
                    // When MDMManager reports auto-transfer as configured, the entry is disabled,
                    // so taps never reach openAutotransferCreation. Nothing here enables it again,
                    // but each call to addEntries builds a new entry.
                    if (MDMManager.autotransferConfigured) {
                        setEnabled(false)
                    }
                    setOnClickListener {
                        // Within this block, activity resolves to the fragment's activity. The tap
                        // is dropped if the fragment is detached.
                        activity?.let {
                            openAutotransferCreation()
                        }
                    }
                })

                // The shortcuts entry exists only when isRelease40 is false.
                if (!PhotoSyncPrefs.isRelease40) {
                    root.addPreference(CustomPreference(activity).apply {
                        key = "pref_key_app_shortcuts"
                        setTitle(R.string.app_shortcuts)
                        setIcon(R.drawable.settings_icon_quick_actions)
                        hasChildren = true
                        setOnClickListener {
                            try {
                                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                    ShortcutsFragment::class.java.name,
                                    null
                                )
                            } catch (npe: NullPointerException) {
                                val log = Logger.getLogger(TAG)
                                log.error(
                                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                        npe,
                                        "Cannot open fragment ShortcutsFragment: "
                                    )
                                )
                            }
                        }
                    })
                }
                // Header for the general settings section. The display, theme, web sharing and
                // expert entries follow it as siblings on root.
                val settings = CustomPreferenceCategory(activity)
                settings.setTitle(R.string.settings)
                root.addPreference(settings)
                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_display"
                    setTitle(R.string.display)
                    setIcon(R.drawable.settings_icon_display)
                    hasChildren = true
                    setOnClickListener {
                        try {
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                DisplayFragment::class.java.name,
                                null
                            )
                        } catch (npe: NullPointerException) {
                            val log = Logger.getLogger(TAG)
                            log.error(
                                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                    npe,
                                    "Cannot open fragment DisplayFragment: "
                                )
                            )
                        }
                    }
                })
                // The summary is filled in by updateSettings from PhotoSyncPrefs.getTheme().
                root.addPreference(CustomPreference(activity).apply {
                    hasChildren = true
                    key = "pref_key_theme"
                    setTitle(R.string.theme)
                    setIcon(R.drawable.settings_icon_theme)
                    setOnClickListener {
                        activity?.let {
                            try {
                                (it as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                    ThemeFragment::class.java.name,
                                    null
                                )
                            } catch (npe: NullPointerException) {
                                val log = Logger.getLogger(
                                    ServiceSettingsFragment.TAG
                                )
                                log.error(
                                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                        npe,
                                        "Cannot open fragment ThemeFragment: "
                                    )
                                )
                            }
                        }
                    }
                })
                // useTextIcon is false here. The on/off summary comes from onViewCreated and
                // updateSettings.
                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_web_sharing"
                    setTitle(R.string.web_sharing)
                    setIcon(R.drawable.settings_icon_websharing)
                    useTextIcon = false
                    hasChildren = true
                    setOnClickListener {
                        try {
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                WebSharingFragment::class.java.name,
                                null
                            )
                        } catch (npe: NullPointerException) {
                            val log = Logger.getLogger(TAG)
                            log.error(
                                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                    npe,
                                    "Cannot open fragment WebSharingFragment: "
                                )
                            )
                        }
                    }
                })
                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_expert_settings"
                    setTitle(R.string.expert_settings)
                    setIcon(R.drawable.settings_icon_expert)
                    hasChildren = true
                    setOnClickListener {
                        try {
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                ExpertSettingsFragment::class.java.name,
                                null
                            )
                        } catch (npe: NullPointerException) {
                            val log = Logger.getLogger(TAG)
                            log.error(
                                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                    npe,
                                    "Cannot open fragment ExpertSettingsFragment: "
                                )
                            )
                        }
                    }
                })

                // This is the only header that holds its entry. It is added to root before
                // allEntry is added to it, so it is already part of the hierarchy when the child
                // joins.
                val autostart = CustomPreferenceCategory(activity)
                autostart.setTitle(R.string.open_after_startup)
                root.addPreference(autostart)
                // Gets no click listener here. addAvailableAlbums attaches one after the view is
                // created, and updateSettings replaces the "all" title with the display name of
                // the chosen startup album.
                val allEntry = CustomPreference(activity)

                allEntry.key = "pref_key_open_on_startup"
                allEntry.setTitle(R.string.all)
                allEntry.setIcon(R.drawable.settings_icon_all_photos)
                allEntry.hasChildren = true
                autostart.addPreference(allEntry)

                // Header for support. The support, quick start and new-features entries follow it
                // as siblings.
                val supportInformation = CustomPreferenceCategory(activity)
                supportInformation.setTitle(R.string.support)
                root.addPreference(supportInformation)
                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_service_and_support"
                    setTitle(R.string.service_support)
                    setIcon(R.drawable.settings_icon_support)
                    hasChildren = true
                    setOnClickListener {
                        try {
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                ServiceSupportFragment::class.java.name,
                                null
                            )
                        } catch (npe: NullPointerException) {
                            val log = Logger.getLogger(TAG)
                            log.error(
                                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                    npe,
                                    "Cannot open fragment ServiceSupportFragment: "
                                )
                            )
                        }
                    }
                })
                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_quick_start_help"
                    setTitle(R.string.quick_start_help)
                    setIcon(R.drawable.settings_icon_quick_start)
                    hasChildren = true
                    setOnClickListener {
                        // Tablets get the quick start as a floating activity with fade-in and
                        // fade-out animations and no result handling. Phones start it through
                        // startQuickstartContract. Both paths use PhotoSyncApp's top-most
                        // activity, not this fragment's, and do nothing if there is none.
                        if (PhotoSyncApp.isTablet()) {
                            PhotoSyncApp.getTopMostActivity()?.let { topmostactivity ->
                                topmostactivity.startFloatingActivityFor(QuickStartActivity::class.java, null, R.anim.fade_in, R.anim.fade_out)
                            }
                        } else {
                            PhotoSyncApp.getTopMostActivity()?.let { topmostactivity ->
                                startActivityFor(
                                    topmostactivity,
                                    QuickStartActivity::class.java,
                                    startQuickstartContract,
                                    null
                                )
                            }
                        }
                    }
                })
                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_whats_new"
                    setTitle(R.string.new_features)
                    setIcon(R.drawable.settings_icon_new_features)
                    hasChildren = true
                    setOnClickListener {
                        // Same split as the quick start entry: a floating activity on tablets, and
                        // on phones a launch through startNewFeaturesContract, whose result is
                        // ignored.
                        if (PhotoSyncApp.isTablet()) {
                            PhotoSyncApp.getTopMostActivity()?.let { topmostactivity ->
                                topmostactivity.startFloatingActivityFor(NewFeaturesActivity::class.java, null, R.anim.fade_in, R.anim.fade_out)
                            }
                        } else {
                            PhotoSyncApp.getTopMostActivity()?.let { topmostactivity ->
                                startActivityFor(topmostactivity, NewFeaturesActivity::class.java, startNewFeaturesContract, null)
                            }
                        }
                    }
                })

                // Header for the information section, followed by the share, review and about
                // entries.
                val informationCategory = CustomPreferenceCategory(activity)
                informationCategory.setTitle(R.string.information)
                root.addPreference(informationCategory)
                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_spread_the_word"
                    setTitle(R.string.spread_the_word)
                    setIcon(R.drawable.settings_icon_recommend)
                    hasChildren = true
                    // Tries four share targets in a fixed order. Each intent is kept only when
                    // getShareIntent finds a matching installed handler for its type string. The
                    // list is built fresh on every tap, so newly installed apps are picked up.
                    setOnClickListener {
                        val shareIntents: MutableList<Intent> = ArrayList<Intent>()

                        var theSubject = PhotoSyncPrefs.appName()
                        var theText =String.format(resourceTranslation(R.string.recommendation_facebook), PhotoSyncPrefs.appName())
                        val facebookIntent: Intent? = getShareIntent("facebook", theSubject, theText)
                        if (facebookIntent != null) shareIntents.add(facebookIntent)

                        theSubject = PhotoSyncPrefs.appName()
                        theText = String.format(resourceTranslation(R.string.recommendation_twitter), PhotoSyncPrefs.appName())
                        val twitterIntent: Intent? = getShareIntent("twitter", theSubject, theText)
                        if (twitterIntent != null) shareIntents.add(twitterIntent)

                        // The last two targets use the same email title and text. Matching is by
                        // substring, so the search for the third type string also matches any
                        // package or class whose name contains the fourth. The third and fourth
                        // intents may therefore point to the same app.
                        theSubject = String.format(resourceTranslation(R.string.recommendation_email_title), PhotoSyncPrefs.appName())
                        theText = String.format(resourceTranslation(R.string.recommendation_email), PhotoSyncPrefs.appName())
                        val emailIntent: Intent? = getShareIntent("mail", theSubject, theText)
                        if (emailIntent != null) shareIntents.add(emailIntent)

                        theSubject = String.format(resourceTranslation(R.string.recommendation_email_title), PhotoSyncPrefs.appName())
                        theText = String.format(resourceTranslation(R.string.recommendation_email), PhotoSyncPrefs.appName())
                        val gmailIntent: Intent? = getShareIntent("gmail", theSubject, theText)
                        if (gmailIntent != null) shareIntents.add(gmailIntent)
                        // With no match at all, an error dialog is shown instead of a chooser.
                        if (shareIntents.size == 0) {
                            val nothingToSpread = Bundle()
                            nothingToSpread.putString("ttitle", resourceTranslation(R.string.error))
                            nothingToSpread.putString("tmessage", resourceTranslation(R.string.nothing_to_spread))
                            nothingToSpread.putString("tpositive", resourceTranslation(R.string.cancel))
                            nothingToSpread.putInt("dialogtype", 2)

                            this@MainSettingsFragment.activity?.let { startAlertDialogFor(it, emptyResultContract, nothingToSpread) }
                        } else {
                            // The first intent found becomes the chooser target, and the rest go
                            // in EXTRA_INITIAL_INTENTS, which the system chooser lists ahead of
                            // its own matches. For example, if targets for only the first and
                            // third types were found, removeAt(0) takes the first one as the
                            // target and the extras array holds only the third.
                            val chooserIntent: Intent?
                            if( shareIntents.size > 1 ) {
                                chooserIntent = Intent.createChooser(shareIntents.removeAt(0), String.format(resourceTranslation(R.string.spread_the_word), PhotoSyncPrefs.appName()))
                                if (chooserIntent != null) {
                                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toTypedArray<Parcelable>())
                                }
                            } else {
                                // With exactly one intent, the list is empty after removeAt, so no
                                // initial intents are added.
                                chooserIntent = Intent.createChooser(shareIntents.removeAt(0), String.format(resourceTranslation(R.string.spread_the_word), PhotoSyncPrefs.appName()))
                            }

                            // This is Fragment.startActivity, which needs the fragment to be
                            // attached to a host.
                            if (chooserIntent != null) startActivity(chooserIntent)

                        }
                    }
                })
                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_review_the_app"
                    setTitle(R.string.review_the_app)
                    setIcon(R.drawable.settings_icon_rate_review)
                    hasChildren = true
                    setOnClickListener {
                        // Asks the review manager for a ReviewInfo asynchronously and, only on
                        // success, launches the review flow inside uiScope. A failed request ends
                        // with no message, and the result of the flow is ignored. Each tap
                        // requests a new ReviewInfo. Whether a review dialog actually appears is
                        // decided by the Play review service, not by this code.
                        this@MainSettingsFragment.activity?.let { theactivity ->
                            val manager = ReviewManagerFactory.create(theactivity)
                            val request = manager.requestReviewFlow()
                            request.addOnCompleteListener { request ->
                                if (request.isSuccessful) {
                                    // We got the ReviewInfo object
                                    val reviewInfo = request.result
                                    uiScope.launch {
                                        manager.launchReviewFlow(theactivity, reviewInfo).addOnCompleteListener {

                                        }

                                    }
                                }
                            }
                        }
                    }
                })
                // The title is formatted with the app name in onViewCreated.
                root.addPreference(CustomPreference(activity).apply {
                    key = "pref_key_about_contact"
                    setTitle(R.string.about_contact)
                    setIcon(R.drawable.settings_icon_about)
                    hasChildren = true
                    setOnClickListener {
                        try {
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                AboutFragment::class.java.name,
                                null
                            )
                        } catch (npe: NullPointerException) {
                            val log = Logger.getLogger(TAG)
                            log.error(
                                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                    npe,
                                    "Cannot open fragment AboutFragment: "
                                )
                            )
                        }
                    }
                })
            }
        }
    }

    /**
     * Pushes PromoFragment onto the host with no arguments and logs a NullPointerException the
     * same way the entries do.
     */
    private fun openPromoFragment(activity: FragmentActivity, parent: View) {
        try {
            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                PromoFragment::class.java.name, null)
        } catch (npe: NullPointerException) {
            val log = Logger.getLogger(TAG)
            log.error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Cannot open fragment PromoFragment: "))
        }
    }

    /**
     * Asks the package manager for activities that accept a plain-text ACTION_SEND. It takes the
     * first one, in the order returned, whose package name or class name, lowercased, contains
     * type. The intent is then tied to that package and given the subject and text. Returns null
     * when nothing matches, including when no share handler is installed. On Android 11 and later,
     * only packages visible to this app appear in the query result.
     */
    private fun getShareIntent(type: String, subject: String, text: String): Intent? {
        var shareIntent: Intent? = null
        var found = false
        shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.setType("text/plain")

        val resInfo: MutableList<ResolveInfo> = PhotoSyncApp.packageManager.queryIntentActivities(shareIntent, 0)
        if (!resInfo.isEmpty()) {
            for (ri in resInfo) {
                // Locale.ROOT keeps the lowercasing independent of the device language. For
                // example, a class name ending in "MailActivity" contains "mail" after
                // lowercasing.
                if (ri.activityInfo.packageName.lowercase(Locale.ROOT).contains(type) || ri.activityInfo.name.lowercase(Locale.ROOT).contains(type)) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text)
                    // setPackage sends the intent to that single app instead of letting the system
                    // resolve it among all share handlers.
                    shareIntent.setPackage(ri.activityInfo.packageName)
                    found = true
                    break
                }
            }
        }
        // found stays false when the list is empty or nothing matched, so the prepared intent is
        // discarded.
        if (!found) return null
        return shareIntent
    }

    /**
     * Copies the saved auto-transfer setting into PhotoSyncApp.currentAutotransferSetting, but
     * only when one exists, and then pushes AutoTransferFragment. Without a saved setting, the
     * shared value keeps whatever it held before.
     */
    protected fun openAutotransfer() {
        if (AppPreferences.hasAutotransfer) {
            PhotoSyncApp.currentAutotransferSetting = AppPreferences.autotransfer
        }
        // The push runs only while an activity is attached. If none is, the call does nothing
        // more, but the shared setting above has already been updated.
        if (activity != null) {
            try {
                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                    AutoTransferFragment::class.java.name,
                    null
                )
            } catch (npe: NullPointerException) {
                val log = Logger.getLogger(TAG)
                log.error(
                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                        npe,
                        "Cannot open fragment AutoTransferFragment: "
                    )
                )
            }
        }
    }


    /**
     * Decision path for the auto-transfer entry and for a successful trial activation. If
     * auto-transfer is available and a typed setting exists, the auto-transfer screen opens. If it
     * is available but no setting exists, the introduction opens at configStep 1. If it is
     * unavailable and isRelease40 is true, an expired trial gets the expired dialog and otherwise
     * the trial offer is shown; both results come back through the launchers registered in
     * onCreate. If it is unavailable and isRelease40 is false, the feature-level purchase screen
     * opens.
     */
    protected fun openAutotransferCreation() {
        if (PhotoSyncPrefs.isAutotransferAvailable()) {
            if (AppPreferences.hasTypedAutotransfer) {
                openAutotransfer()
            } else {
                if (activity != null) {
                    try {
                        val toAutoTransfer = Bundle()
                        toAutoTransfer.putInt("configStep", 1)
                        (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                            AutoTransferIntroductionFragment::class.java.name,
                            toAutoTransfer
                        )
                    } catch (npe: NullPointerException) {
                        val log = Logger.getLogger(TAG)
                        log.error(
                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                npe,
                                "Cannot open fragment AutoTransferIntroductionFragment: "
                            )
                        )
                    }
                }
            }
        } else{
            if( PhotoSyncPrefs.isRelease40 ) {
                activity?.let {
                    // The trial state is checked per product id. Only an expired trial gets the
                    // store-link dialog. Any other state gets the trial offer, and result code 10
                    // from that offer leads back into this method.
                    if( PhotoSyncPrefs.isExpiredTrial("com.elsavo.photosync.autotransfer") ) {
                        PhotoSyncPrefs.openTrialExpiredDialog(it, "com.elsavo.photosync.autotransfer", trialExpiredContract, false)
                    } else {
                        PhotoSyncPrefs.showTrialMessage("com.elsavo.photosync.autotransfer", it, trialResultContract, false)
                    }
                }
            } else {
                activity?.let {
                    // The extras map asks the feature-level screen for a premium upgrade by
                    // setting request_upgrade_to_premium to true.
                    val toPurchase = HashMap<String, Any>()
                    toPurchase.put("request_upgrade_to_premium", true)
                    PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                        it,
                        FeatureLevelActivity::class.java,
                        toPurchase
                    )
                }
            }
        }
    }

    /**
     * Runs after addEntries has built the hierarchy, so the keyed entries can be found here.
     * Refreshes the same three entries that updateSettings does, sets the titles that need the app
     * name, and attaches the startup entry's click handler.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listener registration also happens in onResume, and the only removal is in onPause.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        @Suppress("DEPRECATION") if (activity != null) {
            // The casts to CustomPreference hold because addEntries creates every one of these
            // keys as a CustomPreference. A change of type there would make these casts throw.
            val quickTransferEntry: Preference? = preferenceManager.findPreference("pref_key_quick_transfer")
            if (quickTransferEntry != null) {
                if (PhotoSyncPrefs.isQuickTransferEnabled) {
                    val quickTransferProvider: Int = PhotoSyncPrefs.quickTransferIconResource
                    val quickTransferCustomPreference = quickTransferEntry as CustomPreference
                    quickTransferCustomPreference.setTextIconResId(quickTransferProvider)
                    // When quick transfer is on, the summary is cleared and the provider's icon
                    // resource is shown. When it is off, 0, Android's null resource id, is set,
                    // and the summary reads "off".
                    quickTransferCustomPreference.setSummary("")
                } else {
                    val quickTransferCustomPreference = quickTransferEntry as CustomPreference
                    quickTransferCustomPreference.setTextIconResId(0)
                    quickTransferCustomPreference.setSummary(
                        resourceTranslation(R.string.off)
                    )
                }
            }
            val autotransferSettings: Preference? =
                preferenceManager.findPreference("pref_key_auto_transfer")
            if (autotransferSettings != null) {
                if (PhotoSyncPrefs.isAutoTransferEnabled) {
                    val autotransferProvider: Int = PhotoSyncPrefs.autoTransferIconResource
                    val autoTransferCustomPreference = autotransferSettings as CustomPreference
                    autoTransferCustomPreference.setTextIconResId(autotransferProvider)
                    autoTransferCustomPreference.setSummary("")
                } else {
                    val autotransferCustomPreference = autotransferSettings as CustomPreference
                    autotransferCustomPreference.setTextIconResId(0)
                    autotransferCustomPreference.setSummary(
                        resourceTranslation(R.string.off)
                    )
                }
            }
            val webSharingSetting: Preference? =
                preferenceManager.findPreference("pref_key_web_sharing")
            if (webSharingSetting != null) {
                // Web sharing shows only an on/off summary and has no text icon.
                if (PhotoSyncPrefs.isWebSharingEnabled) {
                    val webSharingCustomPreference = webSharingSetting as CustomPreference
                    webSharingCustomPreference.setSummary(
                        resourceTranslation(R.string.on)
                    )
                } else {
                    val webSharingCustomPreference = webSharingSetting as CustomPreference
                    webSharingCustomPreference.setSummary(
                        resourceTranslation(R.string.off)
                    )
                }
            }

            val spreadTheWord: Preference? =
                preferenceManager.findPreference("pref_key_spread_the_word")
            if (spreadTheWord != null) {
                // The resource string is formatted with the app name and replaces the unformatted
                // resource title set in addEntries.
                val spreadTheWordTitle: String =
                    String.format(getResources().getString(R.string.spread_the_word), PhotoSyncPrefs.appName())
                spreadTheWord.setTitle(spreadTheWordTitle)
            }
            val aboutContact: Preference? =
                preferenceManager.findPreference("pref_key_about_contact")
            if (aboutContact != null) {
                val aboutContactTitle: String =
                    String.format(getResources().getString(R.string.about_contact), PhotoSyncPrefs.appName())
                aboutContact.setTitle(aboutContactTitle)
            }



            // Attaches the click handler for the startup entry now that the hierarchy exists.
            addAvailableAlbums()
        }
    }

    /**
     * Looks up the startup entry and attaches its click handler, which pushes
     * OpenOnStartupFragment. Returns the entry, or null when it is not in the screen, in which
     * case no listener is set.
     */
    fun addAvailableAlbums(): Preference? {
        val allAlbums: CustomPreference? = preferenceManager
            .findPreference<CustomPreference>("pref_key_open_on_startup")

        if (allAlbums != null) {

            allAlbums.setOnClickListener {
                if (activity != null) {
                    try {
                        (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                            OpenOnStartupFragment::class.java.name,
                            null
                        )
                    } catch (npe: NullPointerException) {
                        val log = Logger.getLogger(TAG)
                        log.error(
                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                npe,
                                "Cannot open fragment OpenOnStartupFragment: "
                            )
                        )
                    }
                }
            }

        }
        return allAlbums
    }

    /**
     * Empty body, so preference changes trigger no refresh. The entries are updated in onResume
     * and backStackChanged.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
    }

    /**
     * Restores this screen's action bar title and refreshes the entries. Shared by onResume and
     * backStackChanged.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.settings), false, false)
        updateSettings()
    }

    /**
     * When a pushed sub-screen is popped and this fragment is on top of the stack again, the
     * action bar and entries are refreshed alongside the onResume path. Refreshing is skipped
     * while another fragment is on top.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) callOnResume()
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
        // Registration pairs with the removal in onPause, so no callbacks arrive while the
        // fragment is paused.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Writes the preferences out every time this screen is paused.
        PhotoSyncPrefs.save()
    }

    /**
     * Syncs entry summaries, icons and titles with the current PhotoSyncPrefs values. Any entry
     * missing from the screen is skipped through its null check, so this is harmless after a
     * rebuild that omitted some keys, for example when isRelease40 removes the shortcut and
     * account entries.
     */
    protected fun updateSettings() {
        @Suppress("DEPRECATION") val quickTransferEntry: Preference? = preferenceManager.findPreference<Preference>("pref_key_quick_transfer")
        if (quickTransferEntry != null) {
            if (PhotoSyncPrefs.isQuickTransferEnabled) {
                val quickTransferProvider: Int = PhotoSyncPrefs.quickTransferIconResource
                val quickTransferCustomPreference = quickTransferEntry as CustomPreference
                quickTransferCustomPreference.setTextIconResId(quickTransferProvider)
                quickTransferCustomPreference.setSummary("")
            } else {
                val quickTransferCustomPreference = quickTransferEntry as CustomPreference
                quickTransferCustomPreference.setTextIconResId(0)
                quickTransferCustomPreference.setSummary(resourceTranslation(R.string.off))
            }
        }

        @Suppress("DEPRECATION") val autotransferSettings: Preference? = preferenceManager.findPreference("pref_key_auto_transfer")
        if (autotransferSettings != null) {
            if (PhotoSyncPrefs.isAutoTransferEnabled) {
                val autotransferProvider: Int = PhotoSyncPrefs.autoTransferIconResource
                val autoTransferCustomPreference = autotransferSettings as CustomPreference
                autoTransferCustomPreference.setTextIconResId(autotransferProvider)
                autoTransferCustomPreference.setSummary("")
            } else {
                val autotransferCustomPreference = autotransferSettings as CustomPreference
                autotransferCustomPreference.setTextIconResId(0)
                autotransferCustomPreference.setSummary(resourceTranslation(R.string.off))
            }
        }

        @Suppress("DEPRECATION") val webSharingSetting: Preference? = preferenceManager.findPreference<Preference>("pref_key_web_sharing")
        if (webSharingSetting != null) {
            if (PhotoSyncPrefs.isWebSharingEnabled) {
                val webSharingCustomPreference = webSharingSetting as CustomPreference
                webSharingCustomPreference.setSummary(resourceTranslation(R.string.on))
            } else {
                val webSharingCustomPreference = webSharingSetting as CustomPreference
                webSharingCustomPreference.setSummary(resourceTranslation(R.string.off))
            }
        }

        val themeEntry = findPreference<Preference>("pref_key_theme")
        // Theme 0 maps to dark, 1 to light and 2 to default. Any other value leaves the previous
        // summary in place.
        if (PhotoSyncPrefs.getTheme() == 0) {
            if (themeEntry != null) themeEntry.setSummary(resources.getString(R.string.theme_dark))
        } else if (PhotoSyncPrefs.getTheme() == 1) {
            if (themeEntry != null) themeEntry.setSummary(resources.getString(R.string.theme_light))
        } else if (PhotoSyncPrefs.getTheme() == 2) {
            if (themeEntry != null) themeEntry.setSummary(resources.getString(R.string.theme_default))
        }

        val startupEntry = findPreference<Preference>("pref_key_open_on_startup")
        if (startupEntry != null) {
            // The title becomes the display name of the album chosen to open after startup,
            // replacing the "all" title set in addEntries.
            startupEntry.setTitle(PhotoSyncPrefs.getOpenAfterStartupAlbum().displayName)
        }

        val inAppEntry = findPreference<Preference>("pref_key_inapp_settings")
        if (inAppEntry != null) {
            // The feature-level entry exists only while showFeaturesMenu is true. When it is
            // absent, this update is skipped.
            inAppEntry.setSummary(PhotoSyncPrefs.billingHelper().featureLevel)
        }
    }
}
