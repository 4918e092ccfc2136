/*
 * Shows a list of storage-class choices for the current service configuration and stores the one
 * the user picks as a string under a single preference key. onCreate takes the configuration from
 * PhotoSyncApp and builds the screen, and addEntries fills it with one selectable row per class.
 * addEntries marks the row whose value matches the stored string, with "none" as the default. Each
 * row's click handler writes its value, saves the configuration and rebuilds the whole list so the
 * marks are redrawn from storage. serviceConfiguration must be set before the screen is built, and
 * onPause unregisters the listener and saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.services.s3

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class S3StorageClassesFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * PREF_KEY_S3_STORAGE_CLASS is the one key the chosen value is read from and written to; the
     * other constants are passed through customizeKey and only used as the keys of the individual
     * rows.
     */
    companion object {
        private const val PREF_KEY_S3_STORAGE_CLASS = "PREF_KEY_S3_STORAGE_CLASS"
        private const val PREF_KEY_STORAGE_CLASS_NONE = "PREF_KEY_STORAGE_CLASS_NONE"
        private const val PREF_KEY_STORAGE_CLASS_STANDARD = "PREF_KEY_STORAGE_CLASS_STANDARD"
        private const val PREF_KEY_STORAGE_CLASS_REDUCED = "PREF_KEY_STORAGE_CLASS_REDUCED"
        private const val PREF_KEY_STORAGE_CLASS_STANDARD_IA = "PREF_KEY_STORAGE_CLASS_STANDARD_IA"
        private const val PREF_KEY_STORAGE_CLASS_ONEZONE_IA = "PREF_KEY_STORAGE_CLASS_ONEZONE_IA"
        private const val PREF_KEY_STORAGE_CLASS_INTELLIGENT_TIERING = "PREF_KEY_STORAGE_CLASS_INTELLIGENT_TIERING"
        private const val PREF_KEY_STORAGE_CLASS_GLACIER_DEEP = "PREF_KEY_STORAGE_CLASS_GLACIER_DEEP"
        private const val PREF_KEY_STORAGE_CLASS_GLACIER = "PREF_KEY_STORAGE_CLASS_GLACIER"
        private const val PREF_KEY_STORAGE_CLASS_OUTPOSTS = "PREF_KEY_STORAGE_CLASS_OUTPOSTS"
        private const val PREF_KEY_STORAGE_CLASS_GLACIER_IR = "PREF_KEY_STORAGE_CLASS_GLACIER_IR"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This has to happen before createPreferenceHierarchy, because addEntries returns without
        // adding any rows while serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration

        // If there is no activity yet, createPreferenceHierarchy hands back the existing root,
        // which is null on a first call, so the fragment can end up with no screen.
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe calls skip registration when the screen or its sharedPreferences is null.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        // Runs only after onCreate has attached the hierarchy, so the rows from addEntries already
        // exist here.
        populateSettings()
    }

    override fun onResume() {
        super.onResume()

        // The title comes from the translated string resource; the two flags are passed straight
        // through to setActionBar.
        setActionBar(R.string.s3_storage_class.resourceTranslation(), true, false)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        // This pairs with the registration in onResume, so no change callbacks arrive while the
        // fragment is paused.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Each click handler already saves serviceConfiguration; this call also persists
        // PhotoSyncPrefs whenever the screen leaves the foreground.
        PhotoSyncPrefs.save()
    }

    /**
     * Selection changes are handled directly by the row click listeners, so nothing is done when
     * the shared preferences report a change.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    /**
     * Replaces root with a new empty screen and fills it through addEntries, so every call
     * discards rows from earlier builds.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity ?: return root

        root = preferenceManager.createPreferenceScreen(activity)

        root?.let { addEntries(it) }

        return root
    }


    /**
     * Rebuilds all ten rows from the stored value each time it runs. removeAll comes first so the
     * recursive calls from click handlers don't append a second copy of every row. The stored
     * string is compared with == for an exact, case-sensitive match, so at most one row is marked,
     * and a value matching none of the ten strings leaves every row unmarked.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return

        screen.removeAll()

        // Store class none
        val none = CustomSelectablePreference(activity)
        none.key = PREF_KEY_STORAGE_CLASS_NONE.customizeKey()
        none.setTitle(R.string.none)
        // The default "none" is used when nothing is stored yet, so a fresh configuration shows
        // this first row as selected.
        if (PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "none"
            ) == "none"
        ) {
            none.showSelection()
        }
        // Order matters: clear every mark, mark this row, write the value, save the configuration,
        // then rebuild. The rebuild replaces this row with a new instance whose mark comes from
        // the value just written.
        none.setOnClickListener {
            removePreferenceSelection(screen)
            none.showSelection()
            // The literal string "none" is stored rather than the key being cleared, and the read
            // above compares against that same string.
            PhotoSyncPrefs.setPreference(serviceConfiguration, PREF_KEY_S3_STORAGE_CLASS, "none")
            serviceConfiguration.save()
            // Calling addEntries from inside the listener replaces the row that owns this
            // listener; screen is the one captured when the listener was created.
            addEntries(screen)
        }
        screen.addPreference(none)

        // Store class Standard
        val storageClassStandard = CustomSelectablePreference(activity)
        storageClassStandard.key = PREF_KEY_STORAGE_CLASS_STANDARD.customizeKey()
        storageClassStandard.setTitle(R.string.s3_storage_standard)
        if (PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "none"
            ) == "STANDARD"
        ) {
            storageClassStandard.showSelection()
        }
        storageClassStandard.setOnClickListener {
            removePreferenceSelection(screen)
            storageClassStandard.showSelection()
            PhotoSyncPrefs.setPreference(serviceConfiguration, PREF_KEY_S3_STORAGE_CLASS, "STANDARD")
            serviceConfiguration.save()
            addEntries(screen)
        }
        screen.addPreference(storageClassStandard)

        // Store class Reduced redundancy
        val storageReducedRedundancy = CustomSelectablePreference(activity)
        storageReducedRedundancy.key = PREF_KEY_STORAGE_CLASS_REDUCED.customizeKey()
        storageReducedRedundancy.setTitle(R.string.s3_storage_rrs)
        if (PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "none"
            ) == "REDUCED_REDUNDANCY"
        ) {
            storageReducedRedundancy.showSelection()
        }
        storageReducedRedundancy.setOnClickListener {
            removePreferenceSelection(screen)
            storageReducedRedundancy.showSelection()
            // The same click sequence as the other rows, writing "REDUCED_REDUNDANCY", which is
            // the value the check above looks for.
            PhotoSyncPrefs.setPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "REDUCED_REDUNDANCY"
            )
            serviceConfiguration.save()
            addEntries(screen)
        }
        screen.addPreference(storageReducedRedundancy)

        // Store class Standard IA
        val storageStandardIA = CustomSelectablePreference(activity)
        storageStandardIA.key = PREF_KEY_STORAGE_CLASS_STANDARD_IA.customizeKey()
        storageStandardIA.setTitle(R.string.s3_storage_standard_ia)
        if (PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "none"
            ) == "STANDARD_IA"
        ) {
            storageStandardIA.showSelection()
        }
        storageStandardIA.setOnClickListener {
            removePreferenceSelection(screen)
            storageStandardIA.showSelection()
            PhotoSyncPrefs.setPreference(serviceConfiguration, PREF_KEY_S3_STORAGE_CLASS, "STANDARD_IA")
            serviceConfiguration.save()
            addEntries(screen)
        }
        screen.addPreference(storageStandardIA)

        // Store class One Zone IA
        val storageOneZoneIA = CustomSelectablePreference(activity)
        storageOneZoneIA.key = PREF_KEY_STORAGE_CLASS_ONEZONE_IA.customizeKey()
        storageOneZoneIA.setTitle(R.string.s3_storage_one_zone_ia)
        if (PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "none"
            ) == "ONEZONE_IA"
        ) {
            storageOneZoneIA.showSelection()
        }
        storageOneZoneIA.setOnClickListener {
            removePreferenceSelection(screen)
            storageOneZoneIA.showSelection()
            // Writes "ONEZONE_IA"; the rebuild triggered below redraws all marks from this stored
            // value.
            PhotoSyncPrefs.setPreference(serviceConfiguration, PREF_KEY_S3_STORAGE_CLASS, "ONEZONE_IA")
            serviceConfiguration.save()
            addEntries(screen)
        }
        screen.addPreference(storageOneZoneIA)

        // Store class Intelligent Tiering
        val storageIntelligentTiering = CustomSelectablePreference(activity)
        storageIntelligentTiering.key = PREF_KEY_STORAGE_CLASS_INTELLIGENT_TIERING.customizeKey()
        storageIntelligentTiering.setTitle(R.string.s3_storage_intelligent_tiering)
        if (PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "none"
            ) == "INTELLIGENT_TIERING"
        ) {
            storageIntelligentTiering.showSelection()
        }
        storageIntelligentTiering.setOnClickListener {
            removePreferenceSelection(screen)
            storageIntelligentTiering.showSelection()
            // Writes "INTELLIGENT_TIERING", matching the comparison above, then saves before the
            // rebuild reads it back.
            PhotoSyncPrefs.setPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "INTELLIGENT_TIERING"
            )
            serviceConfiguration.save()
            addEntries(screen)
        }
        screen.addPreference(storageIntelligentTiering)

        // Store class Glacier Deep
        val storageGlacierDeep = CustomSelectablePreference(activity)
        storageGlacierDeep.key = PREF_KEY_STORAGE_CLASS_GLACIER.customizeKey()
        storageGlacierDeep.setTitle(R.string.s3_storage_glacier_deep)
        // Whether this row is marked depends only on the stored value "DEEP_ARCHIVE"; the row key
        // set above plays no part in that check.
        if (PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "none"
            ) == "DEEP_ARCHIVE"
        ) {
            storageGlacierDeep.showSelection()
        }
        storageGlacierDeep.setOnClickListener {
            removePreferenceSelection(screen)
            storageGlacierDeep.showSelection()
            // The saved string "DEEP_ARCHIVE" is what the check above and any reader of
            // PREF_KEY_S3_STORAGE_CLASS see.
            PhotoSyncPrefs.setPreference(serviceConfiguration, PREF_KEY_S3_STORAGE_CLASS, "DEEP_ARCHIVE")
            serviceConfiguration.save()
            addEntries(screen)
        }
        screen.addPreference(storageGlacierDeep)

        // Store class Glacier
        val storageGlacierFlexible = CustomSelectablePreference(activity)
        storageGlacierFlexible.key = PREF_KEY_STORAGE_CLASS_GLACIER_DEEP.customizeKey()
        storageGlacierFlexible.setTitle(R.string.s3_storage_glacier_flexible)
        // Marks this row when the stored value is exactly "GLACIER"; "GLACIER_IR" does not match,
        // because == needs the whole string.
        if (PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "none"
            ) == "GLACIER"
        ) {
            storageGlacierFlexible.showSelection()
        }
        storageGlacierFlexible.setOnClickListener {
            removePreferenceSelection(screen)
            storageGlacierFlexible.showSelection()
            // Writes "GLACIER", the value the check above looks for, then saves and rebuilds.
            PhotoSyncPrefs.setPreference(serviceConfiguration, PREF_KEY_S3_STORAGE_CLASS, "GLACIER")
            serviceConfiguration.save()
            addEntries(screen)
        }
        screen.addPreference(storageGlacierFlexible)

        // Store class Outposts
        val storageOutposts = CustomSelectablePreference(activity)
        storageOutposts.key = PREF_KEY_STORAGE_CLASS_OUTPOSTS.customizeKey()
        storageOutposts.setTitle(R.string.s3_storage_outposts)
        if (PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "none"
            ) == "OUTPOSTS"
        ) {
            storageOutposts.showSelection()
        }
        storageOutposts.setOnClickListener {
            removePreferenceSelection(screen)
            storageOutposts.showSelection()
            // Writes "OUTPOSTS" under the shared key, replacing whatever class was stored before.
            PhotoSyncPrefs.setPreference(serviceConfiguration, PREF_KEY_S3_STORAGE_CLASS, "OUTPOSTS")
            serviceConfiguration.save()
            addEntries(screen)
        }
        screen.addPreference(storageOutposts)

        // Store class Glacier Instant Retrieval
        val storageGlacierIR = CustomSelectablePreference(activity)
        // This is the last row built, and rows appear in the order addPreference is called, so it
        // is shown at the bottom of the list.
        storageGlacierIR.key = PREF_KEY_STORAGE_CLASS_GLACIER_IR.customizeKey()
        storageGlacierIR.setTitle(R.string.s3_storage_glacier_instant)
        if (PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                PREF_KEY_S3_STORAGE_CLASS,
                "none"
            ) == "GLACIER_IR"
        ) {
            storageGlacierIR.showSelection()
        }
        storageGlacierIR.setOnClickListener {
            removePreferenceSelection(screen)
            storageGlacierIR.showSelection()
            // Writes "GLACIER_IR", the value the check above matches on the next rebuild.
            PhotoSyncPrefs.setPreference(serviceConfiguration, PREF_KEY_S3_STORAGE_CLASS, "GLACIER_IR")
            serviceConfiguration.save()
            addEntries(screen)
        }
        screen.addPreference(storageGlacierIR)
    }

    /**
     * This is called from onViewCreated; the rows and their selection state come from addEntries,
     * and this override adds nothing to them.
     */
    override fun populateSettings() {

    }
}
