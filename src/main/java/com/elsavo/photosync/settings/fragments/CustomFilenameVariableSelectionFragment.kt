/*
 * Builds the picker for filename variables. Each tab shows one group of placeholder tokens
 * (recording and transfer date/time, special names, separators, and metadata) as clickable
 * preferences. onCreate fills five ordered token-to-label maps, reads the starting tab from the
 * arguments and builds the root screen. Any assignment to selectedTab, whether from the arguments
 * or from the tab listener set up in onViewCreated, clears the screen and rebuilds it through
 * addEntries. Tapping a token hands a bundle to returnFromPrefFragmentListener and then closes the
 * fragment, while the edit button on a metadata row opens an edit fragment instead.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen
import com.google.android.material.tabs.TabLayout
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.adapters.SettingsTabPagerAdapter
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import org.apache.log4j.Logger

class CustomFilenameVariableSelectionFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * LinkedHashMap keeps insertion order, so the order of the assignments in onCreate is the
	 * order the rows appear. Each key is the token placed in the filename and each value is its
	 * translated label.
	 */
	private val recordingDateEntries = LinkedHashMap<String, String>()
	private val transferDateEntries = LinkedHashMap<String, String>()
	private val specialEntries = LinkedHashMap<String, String>()
	private val separatorEntries = LinkedHashMap<String, String>()
	private val metadataEntries = LinkedHashMap<String, String>()

	/**
	 * addEntries compares these values against selectedTab with ==. They must match the tab order
	 * given to SettingsTabPagerAdapter in onViewCreated (0 date/time, 1 special, 2 separators, 3
	 * metadata).
	 */
	private var VARIABLE_TYPE_DATE_TIME = 0
	private val VARIABLE_TYPE_SPECIAL = 1
	private val VARIABLE_TYPE_SEPARATORS = 2
	private val VARIABLE_TYPE_METADATA = 3
	/**
	 * The setter rebuilds the list on every assignment, even when the value has not changed. The
	 * tab listeners therefore assign only when the index differs, to avoid a needless rebuild.
	 */
	var selectedTab: Int = 0
		set(selectedTab) {
			field = selectedTab
			addEntries()
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		recordingDateEntries["%YR"] = resourceTranslation(R.string.recording_date_yyyy)
		recordingDateEntries["%yR"] = resourceTranslation(R.string.recording_date_yy)
		recordingDateEntries["%qR"] = resourceTranslation(R.string.recording_date_qr)
		recordingDateEntries["%mR"] = resourceTranslation(R.string.recording_date_mm)
		recordingDateEntries["%mmmR"] = resourceTranslation(R.string.recording_date_mmm)
		recordingDateEntries["%mmmmR"] = resourceTranslation(R.string.recording_date_mmmm)
		recordingDateEntries["%dR"] = resourceTranslation(R.string.recording_date_dd)
		recordingDateEntries["%eeeR"] = resourceTranslation(R.string.recording_date_eee)
		recordingDateEntries["%eeeeR"] = resourceTranslation(R.string.recording_date_eeee)
		recordingDateEntries["%HR"] = resourceTranslation(R.string.recording_date_hh)
		recordingDateEntries["%MR"] = resourceTranslation(R.string.recording_date_min)
		recordingDateEntries["%SR"] = resourceTranslation(R.string.recording_date_ss)
		recordingDateEntries["%MSR"] = resourceTranslation(R.string.recording_date_ms)


		transferDateEntries["%YT"] = resourceTranslation(R.string.transfer_date_yyyy)
		transferDateEntries["%yT"] = resourceTranslation(R.string.transfer_date_yy)
		transferDateEntries["%qT"] = resourceTranslation(R.string.transfer_date_qt);
		transferDateEntries["%mT"] = resourceTranslation(R.string.transfer_date_mm)
		transferDateEntries["%mmmT"] = resourceTranslation(R.string.transfer_date_mmm)
		transferDateEntries["%mmmmT"] = resourceTranslation(R.string.transfer_date_mmmm)
		transferDateEntries["%dT"] = resourceTranslation(R.string.transfer_date_dd)
		transferDateEntries["%eeeT"] = resourceTranslation(R.string.transfer_date_eee)
		transferDateEntries["%eeeeT"] = resourceTranslation(R.string.transfer_date_eeee)
		transferDateEntries["%HT"] = resourceTranslation(R.string.transfer_date_hh)
		transferDateEntries["%MT"] = resourceTranslation(R.string.transfer_date_min)
		transferDateEntries["%ST"] = resourceTranslation(R.string.transfer_date_ss)
		transferDateEntries["%MST"] = resourceTranslation(R.string.transfer_date_ms)

		specialEntries["%OP"] = resourceTranslation(R.string.original_file_name)
		specialEntries["%EP"] = resourceTranslation(R.string.file_extension)
		specialEntries["%AP"] = resourceTranslation(R.string.current_album)
		specialEntries["%FP"] = resourceTranslation(R.string.current_folder);
		specialEntries["%DP"] = resourceTranslation(R.string.device_name);

		separatorEntries["."] = resourceTranslation(R.string.separators_point)
		separatorEntries["-"] = resourceTranslation(R.string.separators_dash)
		separatorEntries["_"] = resourceTranslation(R.string.separators_underscore)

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


		// Setting selectedTab here already calls addEntries. That call builds nothing unless both
		// activity and root are non-null, so the list is filled again by createPreferenceHierarchy
		// below.
		arguments?.let { args ->
			selectedTab = args.getInt("selectedTab")
		}

		// createPreferenceHierarchy returns null when the fragment has no activity.
		preferenceScreen = createPreferenceHierarchy()
	}

	private fun createPreferenceHierarchy() : PreferenceScreen? {
		val tempActivity = activity
		tempActivity?.let { activity ->
			val root = preferenceManager.createPreferenceScreen(tempActivity)
			setRoot(root)

			addEntries();

		}
		// This reads the inherited root property, because the local root from the let block is out
		// of scope here. The result is the screen passed to setRoot only if setRoot stores it in
		// root.
		return root
	}

	private fun addCategory(activity: FragmentActivity, root: PreferenceScreen, title: String) {
		val category = CustomPreferenceCategory(activity)
		category.title = title
		root.addPreference(category)
	}

	private fun addVariable(activity: FragmentActivity, root: PreferenceScreen, selectedTab: Int, variable: String, name: String) {
		// The click listener passes the variable together with the tab it came from. The listener
		// call comes before popOrClose so the caller receives the bundle before this fragment is
		// removed.
		val btn = CustomPreference(activity, 1)
		btn.hasChildren = true
		// The key joins the tab index and the token, so tab 0 with "%YR" gives "0%YR".
		btn.key = selectedTab.toString() + variable
		btn.setOnClickListener(object: View.OnClickListener {
			override fun onClick(v: View?) {
				val bundle = Bundle()
				bundle.putString("variable", variable)
				bundle.putInt("selectedTab", selectedTab)
				returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(bundle)
				(activity as CustomSettingsActivity).popOrClose()

			}
		})
		btn.title = name
		btn.summary = variable
		root.addPreference(btn)
	}

	/**
	 * Same row and click result as addVariable. It adds an edit button that opens
	 * CustomVariableEditPlaceholderFragment with "key" set to the token and "value" set to its
	 * display label, and the row cannot be deleted.
	 */
	private fun addEditableVariable(activity: FragmentActivity, root: PreferenceScreen, selectedTab: Int, variable: String, name: String) {
		val btn = CustomEditablePreference(activity, 1)
		btn.hasChildren = true
		btn.setCanDelete(false)
		btn.setCanEdit(true)
		btn.key = selectedTab.toString() + variable
		btn.setEditButtonClickListener(object: View.OnClickListener {
			override fun onClick(v: View?) {
				activity?.let { activity ->
					try {
						val bundle = Bundle()
						bundle.putString("key", variable)
						bundle.putString("value", name)

						(activity as SettingsActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CustomVariableEditPlaceholderFragment::class.java.name, bundle)
					} catch (npe: NullPointerException) {
						// A NullPointerException while opening the edit fragment is logged and
						// swallowed, so the picker stays open.
						Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Cannot open fragment CustomVariableEditPlaceholderFragment: "))
					}
				}
			}
		})
		btn.setOnClickListener(object: View.OnClickListener {
			override fun onClick(v: View?) {
				val bundle = Bundle()
				bundle.putString("variable", variable)
				bundle.putInt("selectedTab", selectedTab)
				returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(bundle)
				(activity as CustomSettingsActivity).popOrClose()

			}
		})
		btn.title = name
		btn.summary = variable
		root.addPreference(btn)
	}

	/**
	 * Clears the root and re-adds a category header and one row per map entry for the current tab.
	 * Nothing happens while either activity or root is null.
	 */
	private fun addEntries() {
		activity?.let { activity ->
			root?.let { root ->
				root.removeAll()

				// Any value other than 0, 1 or 2 falls through to the metadata branch. For
				// example, a selectedTab of 7 read from the arguments also shows metadata.
				when (selectedTab) {
					// This tab stacks two categories, recording date first and then transfer date.
					// Both use the same tab index, so their rows get keys such as "0%YR" and
					// "0%YT".
					VARIABLE_TYPE_DATE_TIME -> {
						addCategory(activity, root, resourceTranslation(R.string.recording_date))
						for ((variable, name) in recordingDateEntries) {
							addVariable(activity, root, selectedTab, variable, name)
						}

						addCategory(activity, root, resourceTranslation(R.string.transfer_date))
						for ((variable, name) in transferDateEntries) {
							addVariable(activity, root,  selectedTab, variable, name)
						}
					}
					VARIABLE_TYPE_SPECIAL -> {
						addCategory(activity, root, resourceTranslation(R.string.special))
						for ((variable, name) in specialEntries) {
							addVariable(activity, root, selectedTab, variable, name)
						}
					}
					VARIABLE_TYPE_SEPARATORS -> {
						addCategory(activity, root, resourceTranslation(R.string.separators))
						for ((variable, name) in separatorEntries) {
							addVariable(activity, root, selectedTab, variable, name)
						}
					}
					else -> {
						// Metadata variables are not offered in release 4.0
						if (!PhotoSyncPrefs.isRelease40) {
							addCategory(activity, root, resourceTranslation(R.string.metadata))
							for ((variable, name) in metadataEntries) {
								// "%DIMENSION" is the only metadata token added without an edit
								// button; every other metadata token goes through
								// addEditableVariable.
								if (variable == "%DIMENSION") {
									addVariable(activity, root, selectedTab, variable, name)
								} else {
									addEditableVariable(activity, root, selectedTab, variable, name)
								}
							}
						}
					}
				}
			}
		}
	}

	override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// onResume registers the same listener again. SharedPreferences keeps listeners in a set,
		// so the second registration adds nothing.
		preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

		tabComponent?.visibility = View.VISIBLE

		// The two label lists differ only in the metadata tab, matching the isRelease40 check in
		// addEntries.
		if (PhotoSyncPrefs.isRelease40) {
			tabLayoutViewPager?.adapter = SettingsTabPagerAdapter(
				arrayListOf(
					resourceTranslation(R.string.date_time),
					resourceTranslation(R.string.special),
					resourceTranslation(R.string.separators)
				))
		} else {
			tabLayoutViewPager?.adapter = SettingsTabPagerAdapter(
				arrayListOf(
					resourceTranslation(R.string.date_time),
					resourceTranslation(R.string.special),
					resourceTranslation(R.string.separators),
					resourceTranslation(R.string.metadata)
				))
		}
		tabLayout?.setupWithViewPager(tabLayoutViewPager)

		// This removes every listener added earlier, including any from a previous onViewCreated,
		// so only the listener below reacts to tab changes.
		tabLayout?.clearOnTabSelectedListeners()
		val tab = tabLayout?.getTabAt(selectedTab)
		tab?.let { tab ->
			tabLayout?.post {
				tabLayout?.selectTab(tab, true)
			}
		}

		tabLayout?.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
			override fun onTabReselected(tab: TabLayout.Tab?) {
				// Reselecting a tab runs the same label match as onTabSelected.
				tab?.let { tab ->
					var index = 0
					if (PhotoSyncPrefs.isRelease40) {
						// The index is found by comparing the tab's text with freshly translated
						// labels in adapter order. If the text matches no label, selectedTab is
						// left unchanged. If two labels were equal, the later index would win
						// because the loop does not stop.
						for (tabLabelResourceId in arrayListOf(resourceTranslation(R.string.date_time), resourceTranslation(R.string.special), resourceTranslation(R.string.separators))) {
							if (tabLabelResourceId == tab.text) {
								if (selectedTab != index) {
									selectedTab = index
								}
							}
							index++
						}
					} else {
						for (tabLabelResourceId in arrayListOf(resourceTranslation(R.string.date_time), resourceTranslation(R.string.special), resourceTranslation(R.string.separators), resourceTranslation(R.string.metadata))) {
							if (tabLabelResourceId == tab.text) {
								if (selectedTab != index) {
									selectedTab = index
								}
							}
							index++
						}
					}
				}
			}

			override fun onTabUnselected(tab: TabLayout.Tab?) {

			}

			override fun onTabSelected(tab: TabLayout.Tab?) {
				tab?.let { tab ->
					var index = 0
					if (PhotoSyncPrefs.isRelease40) {
						// For example, tapping the tab labelled with R.string.separators matches
						// at index 2, and the setter then shows the separator rows.
						for (tabLabelResourceId in arrayListOf(resourceTranslation(R.string.date_time), resourceTranslation(R.string.special), resourceTranslation(R.string.separators))) {
							if (tabLabelResourceId == tab.text) {
								if (selectedTab != index) {
									selectedTab = index
								}
							}
							index++
						}
					} else {
						for (tabLabelResourceId in arrayListOf(resourceTranslation(R.string.date_time), resourceTranslation(R.string.special), resourceTranslation(R.string.separators), resourceTranslation(R.string.metadata))) {
							if (tabLabelResourceId == tab.text) {
								if (selectedTab != index) {
									selectedTab = index
								}
							}
							index++
						}
					}
				}

			}

		})
	}

	override fun onResume() {
		super.onResume()

		setActionBar(resourceTranslation(R.string.add_variable), true, false)

		preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

	}

	override fun onPause() {
		super.onPause()

		// Unregistering here pairs with the registration in onResume. PhotoSyncPrefs.save() then
		// runs each time the fragment leaves the foreground.
		preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

		PhotoSyncPrefs.save()
	}

	companion object {
		/**
		 * Used as the logger name when opening the edit fragment fails.
		 */
		val TAG = "CustomFilenameVariableSelectionFragment"
	}
}
