/*
 * Shows a picker of subfolder path variables, split across tabs for date/time, special, separator
 * and, when PhotoSyncPrefs.isRelease40 is false, metadata tokens. onCreate fills one
 * insertion-ordered map per group with token-to-translated-label pairs, then builds the preference
 * screen from the group for selectedTab. Each later change of selectedTab clears and refills that
 * screen. onViewCreated binds the tab strip, and selecting a tab maps its title back to an index
 * and assigns it to selectedTab. Tapping a variable hands its token and tab index to
 * returnFromPrefFragmentListener and then calls popOrClose, so the hosting activity must be a
 * CustomSettingsActivity or the cast fails.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen

import com.google.android.material.tabs.TabLayout
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.adapters.SettingsTabPagerAdapter
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

import org.apache.log4j.Logger

/**
 * The fragment registers itself as a shared preference listener in onViewCreated and onResume and
 * unregisters in onPause. Its selectedTab is read both when building the list and when choosing
 * the tab that starts out selected.
 */
class CustomSubfolderVariableSelectionFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tab indices used by addEntries. They must follow the order of the titles given to
     * SettingsTabPagerAdapter and to the title-matching loops in onViewCreated, or a tab would
     * show another group's rows.
     */
    private var VARIABLE_TYPE_DATE_TIME = 0
    private val VARIABLE_TYPE_SPECIAL = 1
    private val VARIABLE_TYPE_SEPARATORS = 2
    private val VARIABLE_TYPE_METADATA = 3

    /**
     * Each map goes from the token placed in the pattern, which is shown as the summary and
     * returned to the caller, to its translated label, which is shown as the title. LinkedHashMap
     * keeps the insertion order from onCreate, and that is the order the rows appear in.
     */
    private var recordingDateEntries: LinkedHashMap<String, String> = LinkedHashMap<String, String>()
    private var transferDateEntries: LinkedHashMap<String, String> = LinkedHashMap<String, String>()
    private var specialEntries: LinkedHashMap<String, String> = LinkedHashMap<String, String>()
    private var separatorEntries: LinkedHashMap<String, String> = LinkedHashMap<String, String>()
    private var metadataEntries: LinkedHashMap<String, String> = LinkedHashMap<String, String>()

    /**
     * Index of the group being shown. The setter rebuilds the list at once through addEntries. If
     * it is set before the screen exists, addEntries does nothing, and the stored value is used
     * later by createPreferenceHierarchy and by the initial tab selection. Assigning the same
     * value again still triggers a rebuild.
     */
    var selectedTab: Int = 0
        set(selectedTab) {
            field = selectedTab
            addEntries()
        }

    /**
     * The maps are filled before createPreferenceHierarchy because addEntries reads them. If
     * onCreate runs again, assigning the same keys overwrites the labels instead of adding
     * duplicate rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Recording date tokens end in R and the transfer date tokens below end in T with the same
        // stems, so both categories list the same fields in the same order.
        recordingDateEntries["%YR"] =
            resourceTranslation(R.string.recording_date_yyyy)
        recordingDateEntries["%yR"] =
            resourceTranslation(R.string.recording_date_yy)
        recordingDateEntries["%qR"] =
            resourceTranslation(R.string.recording_date_qr)
        recordingDateEntries["%mR"] =
            resourceTranslation(R.string.recording_date_mm)
        recordingDateEntries["%mmmR"] =
            resourceTranslation(R.string.recording_date_mmm)
        recordingDateEntries["%mmmmR"] =
            resourceTranslation(R.string.recording_date_mmmm)
        recordingDateEntries["%dR"] =
            resourceTranslation(R.string.recording_date_dd)
        recordingDateEntries["%eeeR"] =
            resourceTranslation(R.string.recording_date_eee)
        recordingDateEntries["%eeeeR"] =
            resourceTranslation(R.string.recording_date_eeee)
        recordingDateEntries["%HR"] =
            resourceTranslation(R.string.recording_date_hh)
        recordingDateEntries["%MR"] =
            resourceTranslation(R.string.recording_date_min)
        recordingDateEntries["%SR"] =
            resourceTranslation(R.string.recording_date_ss)
        recordingDateEntries["%MSR"] =
            resourceTranslation(R.string.recording_date_ms)

        transferDateEntries["%YT"] =
            resourceTranslation(R.string.transfer_date_yyyy)
        transferDateEntries["%yT"] =
            resourceTranslation(R.string.transfer_date_yy)
        transferDateEntries["%qT"] =
            resourceTranslation(R.string.transfer_date_qt)
        transferDateEntries["%mT"] =
            resourceTranslation(R.string.transfer_date_mm)
        transferDateEntries["%mmmT"] =
            resourceTranslation(R.string.transfer_date_mmm)
        transferDateEntries["%mmmmT"] =
            resourceTranslation(R.string.transfer_date_mmmm)
        transferDateEntries["%dT"] =
            resourceTranslation(R.string.transfer_date_dd)
        transferDateEntries["%eeeT"] =
            resourceTranslation(R.string.transfer_date_eee)
        transferDateEntries["%eeeeT"] =
            resourceTranslation(R.string.transfer_date_eeee)
        transferDateEntries["%HT"] =
            resourceTranslation(R.string.transfer_date_hh)
        transferDateEntries["%MT"] =
            resourceTranslation(R.string.transfer_date_min)
        transferDateEntries["%ST"] =
            resourceTranslation(R.string.transfer_date_ss)
        transferDateEntries["%MST"] =
            resourceTranslation(R.string.transfer_date_ms)

        specialEntries["%AP"] =
            resourceTranslation(R.string.current_album)
        specialEntries["%FP"] =
            resourceTranslation(R.string.current_folder)
        specialEntries["%DP"] =
            resourceTranslation(R.string.device_name)
        specialEntries["%2P"] =
            resourceTranslation(R.string.file_type_2)
        specialEntries["%3P"] =
            resourceTranslation(R.string.file_type_3)
        specialEntries["%EP"] =
            resourceTranslation(R.string.file_extension)

        // Separators are inserted literally, so each token is the character itself; for example,
        // tapping the dash row returns "-".
        separatorEntries["/"] = resourceTranslation(R.string.separators_dir)
        separatorEntries["."] = resourceTranslation(R.string.separators_point)
        separatorEntries["-"] = resourceTranslation(R.string.separators_dash)
        separatorEntries["_"] =
            resourceTranslation(R.string.separators_underscore)

        // In addEntries, every metadata token except %DIMENSION gets an edit button.
        metadataEntries["%MODEL"] = resourceTranslation(R.string.metadata_camera_model)
        metadataEntries["%MAKE"] = resourceTranslation(R.string.metadata_camera_brand)
        metadataEntries["%DIMENSION"] = resourceTranslation(R.string.metadata_dimension)
        metadataEntries["%ISO"] = resourceTranslation(R.string.metadata_iso)
        metadataEntries["%SHUTTER"] = resourceTranslation(R.string.metadata_shutter_speed)
        metadataEntries["%FNUMBER"] = resourceTranslation(R.string.metadata_aperture)
        metadataEntries["%FLENGTH"] = resourceTranslation(R.string.metadata_focal_length)
        metadataEntries["%35FLENGTH"] = resourceTranslation(R.string.metadata_focal_length_35)
        metadataEntries["%LENSMODEL"] = resourceTranslation(R.string.metadata_lens_model)
        metadataEntries["%COPYRIGHT"] = resourceTranslation(R.string.metadata_iptc_copyright)
        metadataEntries["%CAPTION"] = resourceTranslation(R.string.metadata_iptc_caption)
        metadataEntries["%RATING"] = resourceTranslation(R.string.metadata_iptc_rating)

        // Assigning preferenceScreen here shows the list built for the current selectedTab. If the
        // fragment has no activity yet, the returned root may not be a fresh screen.
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * A new screen is created only when an activity is attached. It is stored in root, which
     * addEntries later clears and refills, and root is returned as it stands either way.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            root = preferenceManager.createPreferenceScreen(activity)
            addEntries()
        }
        return root
    }

    /**
     * Adds a header row. Rows added after it appear beneath it, which is how addEntries groups the
     * recording and transfer dates.
     */
    private fun addCategory(
        activity: FragmentActivity,
        root: PreferenceScreen,
        title: String?
    ) {
        val category = CustomPreferenceCategory(activity)
        category.title = title
        root.addPreference(category)
    }

    private fun addVariable(
        activity: FragmentActivity,
        root: PreferenceScreen,
        index: Int,
        key: String,
        value: String
    ) {
        val variable = CustomPreference(activity, VARIABLE_TYPE_SPECIAL)
        variable.setHasChildren(true)
        // The key is the tab index followed by the token; for example, tab 1 and token %AP give
        // "1%AP".
        variable.key = index.toString() + key
        variable.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // back to parent with the variable that was clicked
                val returnData = Bundle()
                // The caller receives the raw token under "variable" and the tab index under
                // "selectedTab". If no listener is set, the row still closes the picker but
                // returns nothing.
                returnData.putString("variable", key)
                returnData.putInt("selectedTab", index)
                if (returnFromPrefFragmentListener != null) {
                    returnFromPrefFragmentListener!!.onReturnFromPreferenceFragment(returnData)
                }
                (activity as CustomSettingsActivity).popOrClose()
            }
        })
        variable.title = value
        variable.summary = key
        root.addPreference(variable)
    }

    /**
     * Builds the same row and tap behaviour as addVariable, with deletion turned off and an edit
     * button added.
     */
    private fun addEditableVariable(
        activity: FragmentActivity,
        root: PreferenceScreen,
        index: Int,
        key: String,
        value: String
    ) {
        val variable = CustomEditablePreference(activity, VARIABLE_TYPE_SPECIAL)
        variable.setHasChildren(true)
        variable.setCanDelete(false)
        variable.setCanEdit(true)
        variable.key = index.toString() + key
        variable.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val returnData = Bundle()
                returnData.putString("variable", key)
                returnData.putInt("selectedTab", index)
                if (returnFromPrefFragmentListener != null) {
                    returnFromPrefFragmentListener!!.onReturnFromPreferenceFragment(returnData)
                }
                (activity as CustomSettingsActivity).popOrClose()
            }
        })
        // The edit button opens CustomVariableEditPlaceholderFragment with the token under "key"
        // and the label under "value". It pushes that fragment on top of this one instead of
        // closing the picker.
        variable.setEditButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // EDIT button - open the edit fragment with this variable's key and title
                if (activity != null) {
                    try {
                        val bundle = Bundle()
                        bundle.putString("key", key)
                        bundle.putString("value", value)
                        (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                            CustomVariableEditPlaceholderFragment::class.java.name,
                            bundle
                        )
                    } catch (e: NullPointerException) {
                        // A NullPointerException while pushing the fragment is only logged, so the
                        // tap has no visible effect in that case.
                        Logger.getLogger(CustomFilenameVariableSelectionFragment.TAG)
                            .error(
                                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "Cannot open fragment CustomVariableEditPlaceholderFragment: "
                                )
                            )
                    }
                }
            }
        })

        variable.title = value
        variable.summary = key
        root.addPreference(variable)
    }


    /**
     * Rebuilds the screen for selectedTab from scratch. It does nothing until both an activity and
     * root exist, so calls made before onCreate has built the screen are ignored.
     */
    private fun addEntries() {
        val activity = activity
        if (activity != null) {
            val root = root
            if (root != null) {
                // Clearing first keeps repeated calls, such as each assignment to selectedTab,
                // from appending a second copy of the rows.
                root.removeAll()
                // Any index other than 0, 1 and 2 falls through to the metadata branch. When
                // PhotoSyncPrefs.isRelease40 is true that branch adds nothing, so selectedTab 3
                // leaves an empty screen.
                when (selectedTab) {
                    VARIABLE_TYPE_DATE_TIME -> {
                        addCategory(
                            activity,
                            root,
                            resourceTranslation(R.string.recording_date)
                        )
                        // The date/time tab shows two categories one after the other: the 13
                        // recording date rows, then the 13 transfer date rows.
                        for (entry in recordingDateEntries.entries) {
                            addVariable(activity, root, selectedTab, entry.key, entry.value)
                        }
                        addCategory(
                            activity,
                            root,
                            resourceTranslation(R.string.transfer_date)
                        )
                        for (entry in transferDateEntries.entries) {
                            addVariable(activity, root, selectedTab, entry.key, entry.value)
                        }
                    }
                    VARIABLE_TYPE_SPECIAL -> {
                        addCategory(activity, root, resourceTranslation(R.string.special))
                        for (entry in specialEntries.entries) {
                            addVariable(activity, root, selectedTab, entry.key, entry.value)
                        }
                    }
                    VARIABLE_TYPE_SEPARATORS -> {
                        addCategory(
                            activity,
                            root,
                            resourceTranslation(R.string.separators)
                        )
                        for (entry in separatorEntries.entries) {
                            addVariable(activity, root, selectedTab, entry.key, entry.value)
                        }
                    }
                    else -> {
                        if (!PhotoSyncPrefs.isRelease40) {
                            addCategory(
                                activity,
                                root,
                                resourceTranslation(R.string.metadata)
                            )
                            for (entry in metadataEntries.entries) {
                                // %DIMENSION is the only metadata token shown without an edit
                                // button; the other 11 rows are editable.
                                if (entry.key == "%DIMENSION") {
                                    addVariable(activity, root, selectedTab, entry.key, entry.value)
                                } else {
                                    addEditableVariable(activity, root, selectedTab, entry.key, entry.value)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the preference listener, then sets up the tab strip. The order of titles given to
     * the adapter defines which index each tab stands for.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (preferenceScreen!= null && preferenceScreen!!.sharedPreferences != null) {
            preferenceScreen!!.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
        }

        if (tabComponent != null) {
            tabComponent!!.visibility = View.VISIBLE
        }
        // With isRelease40 true only three titles are given, so there is no metadata tab to
        // select.
        if (!PhotoSyncPrefs.isRelease40) {
            if (tabLayoutViewPager != null) {
                tabLayoutViewPager!!.adapter = SettingsTabPagerAdapter(
                    arrayListOf(
                        resourceTranslation(R.string.date_time),
                        resourceTranslation(R.string.special),
                        resourceTranslation(R.string.separators),
                        resourceTranslation(R.string.metadata)
                    )
                )
            }
        }
        else {
            if (tabLayoutViewPager != null) {
                tabLayoutViewPager!!.adapter = SettingsTabPagerAdapter(
                    arrayListOf(
                        resourceTranslation(R.string.date_time),
                        resourceTranslation(R.string.special),
                        resourceTranslation(R.string.separators)
                    )
                )
            }
        }
        // setupWithViewPager builds the tabs from the adapter titles, so getTabAt below can find a
        // tab only after this call.
        if (tabLayout != null) {
            tabLayout!!.setupWithViewPager(tabLayoutViewPager)
        }

        if (tabLayout != null) {
            // Old listeners are removed before the new one is added, so listeners do not
            // accumulate if onViewCreated runs again with the same tab layout.
            tabLayout!!.clearOnTabSelectedListeners()
        }
        if (tabLayout != null) {
            // getTabAt returns null for an index past the last tab, for example selectedTab 3 with
            // only three tabs. In that case no tab is preselected.
            val tab = tabLayout!!.getTabAt(selectedTab)
            if (tab != null) {
                if (tabLayout != null) {
                    // The selection is posted, so it runs after the current pass. By then the
                    // listener below is attached, and it finds selectedTab already equal to the
                    // tab's index, so no rebuild happens.
                    tabLayout!!.post {
                        if (tabLayout != null) {
                            tabLayout!!.selectTab(
                                tab,
                                true
                            )
                        }
                    }
                }
            }
        }
        if (tabLayout != null) {
            // the tab is matched to its index by its title
            tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // The translated titles are rebuilt on each call and compared with the tab text,
                // and the matching position becomes selectedTab. For example, a tab showing the
                // special title sets index 1. A tab whose text matches no title leaves selectedTab
                // unchanged.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    if (tab != null) {
                        if (!PhotoSyncPrefs.isRelease40) {
                            for ((i, s) in arrayListOf(
                                resourceTranslation(R.string.date_time),
                                resourceTranslation(R.string.special),
                                resourceTranslation(R.string.separators),
                                resourceTranslation(R.string.metadata)
                            ).withIndex()) {
                                if (s == tab.text) {
                                    // Only a real change is assigned, because the setter rebuilds
                                    // the whole list on every assignment.
                                    if (selectedTab != i) {
                                        selectedTab = i
                                    }
                                }
                            }
                        } else {
                            for ((i, s) in arrayListOf(
                                resourceTranslation(R.string.date_time),
                                resourceTranslation(R.string.special),
                                resourceTranslation(R.string.separators)
                            ).withIndex()) {
                                if (s == tab.text) {
                                    if (selectedTab != i) {
                                        selectedTab = i
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                // Reselecting runs the same matching, so it changes nothing when selectedTab
                // already equals the tab's index.
                override fun onTabReselected(tab: TabLayout.Tab?) {
                    if (tab != null) {
                        if (!PhotoSyncPrefs.isRelease40) {
                            for ((i, s) in arrayListOf(
                                resourceTranslation(R.string.date_time),
                                resourceTranslation(R.string.special),
                                resourceTranslation(R.string.separators),
                                resourceTranslation(R.string.metadata)
                            ).withIndex()) {
                                if (s == tab.text) {
                                    if (selectedTab != i) {
                                        selectedTab = i
                                    }
                                }
                            }
                        } else {
                            for ((i, s) in arrayListOf(
                                resourceTranslation(R.string.date_time),
                                resourceTranslation(R.string.special),
                                resourceTranslation(R.string.separators)
                            ).withIndex()) {
                                if (s == tab.text) {
                                    if (selectedTab != i) {
                                        selectedTab = i
                                    }
                                }
                            }

                        }
                    }
                }
            })
        }

    }

    override fun onResume() {
        super.onResume()

        // The action bar title is set on every resume, not once at creation.
        setActionBar(resourceTranslation(R.string.add_variable), true, false)

        if (preferenceScreen != null && preferenceScreen!!.sharedPreferences != null) preferenceScreen!!.sharedPreferences!!.registerOnSharedPreferenceChangeListener(
            this
        )
    }

    override fun onPause() {
        super.onPause()

        // This unregistration pairs with the registrations in onResume and onViewCreated.
        if (preferenceScreen != null && preferenceScreen!!.sharedPreferences != null) preferenceScreen!!.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(
            this
        )

        // PhotoSyncPrefs.save() runs every time the fragment pauses, including when popOrClose
        // leaves it after a row is tapped.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {}
}
