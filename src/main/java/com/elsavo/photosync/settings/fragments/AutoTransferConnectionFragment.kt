/*
 * Builds the settings screen where an autotransfer picks its allowed connection types (wifi,
 * cellular, ethernet), whether a VPN is required, and which wifi networks it waits for. The
 * connection types are stored as bit flags in `autotransfer.connection`. Each tap tests a bit with
 * `and` and flips it with `xor` or `or`, then saves. `addEntries` builds the rows on a background
 * coroutine and posts every screen change to `uiScope`, while `populateSettings` re-syncs the
 * selection marks and VPN switch from the current setting. `onCreate` builds the screen first, and
 * `onResume` or a back-stack change that brings this fragment to the top rebuilds it.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomPreferenceCategoryWithButton
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.log4j.Logger

class AutoTransferConnectionFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The wifi preference line
	 */
	var wifiPreference : CustomSelectablePreference? = null

	/**
	 * The ethernet preference line
	 */
	var ethernetPreference : CustomSelectablePreference? = null

	/**
	 * The cellular preference line
	 */
	var cellularPreference : CustomSelectablePreference? = null

	/**
	 * The vpn preference line
	 */
	var vpnPreference : CustomSwitchPreference? = null

	/**
	 * Lets only one rebuild run at a time, so the posted screen steps of rebuilds stay in order.
	 */
	private val rebuildMutex = Mutex()

	/**
	 * Keys given to the rows so they can be told apart on the screen, plus the log tag used by
	 * `populateSettings`.
	 */
	companion object {
		val TAG = "AutoTransferConnectionFragment"
		val PREF_KEY_CONNECTION_WIFI = "pref_key_connection_wifi"
		val PREF_KEY_CONNECTION_CELLULAR = "pref_key_connection_cellular"
		val PREF_KEY_CONNECTION_ETHERNET = "pref_key_connection_ethernet"
		val PREF_KEY_VPN = "pref_key_vpn"
	}

	/**
	 * Called when the fragment is created.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// `createPreferenceHierarchy` returns null when no activity is attached, so the screen is
		// only set once there is a context.
		setPreferenceScreen(createPreferenceHierarchy())
		isEditable = true
	}

	/**
	 * True only when at least one wifi network is saved, because those rows are the only ones with
	 * a delete action. It is false when the list is empty or there is no current autotransfer.
	 */
	override val hasEditableContent: Boolean get() {
		val autotransfer = PhotoSyncApp.getCurrentAutotransferSetting()
		if (autotransfer != null) {
			return autotransfer.waitForWifiNetworkSSIDs.size != 0
		}
		return false
	}

	/**
	 * Create the hierarchy of the preference fragment
	 */
	protected fun createPreferenceHierarchy(): PreferenceScreen? {
		val activity = activity
		if (activity != null) {
			// `addEntries` only launches a coroutine, so `root` is returned still empty and its
			// rows arrive later on the UI scope.
			root = preferenceManager.createPreferenceScreen(activity)
			root?.let { addEntries(it) }
			populateSettings()
			resumeEditableContent()
		}
		return root
	}

	/**
	 * Shows an error dialog with a cancel button when the user tries to clear the last selected
	 * connection type.
	 */
	fun connectionTypeError() {
		val bundle = Bundle()
		bundle.putString("ttitle", R.string.error.resourceTranslation())
		bundle.putString("tmessage", R.string.one_connection_type_must_be_selected.resourceTranslation())
		bundle.putString("tnegative", R.string.cancel.resourceTranslation())
		bundle.putInt("dialogtype", 2)
		activity?.let { it.startAlertDialogFor(emptyResultContract, bundle) }
	}

	/**
	 * Add the various preference categories and its preferences to the screen and hierarchy.
	 */
	override fun addEntries(screen: PreferenceScreen) {
		
		// The lock covers building the rows and posting them, not the running of the posted
		// `uiScope` jobs. A second rebuild waits until the first has posted all its steps.
		defaultScope.launch { rebuildMutex.withLock {
			
			// With no attached activity or no current autotransfer, the rebuild stops and the
			// screen keeps whatever rows it already has.
			val context = activity ?: return@launch
			val autotransfer = PhotoSyncApp.getCurrentAutotransferSetting() ?: return@launch
			
			uiScope.launch {
				// Posted before any `addPreference`, so rows from the previous build are cleared
				// before the new ones are added.
				screen.removeAll()
			}
			
			/**
			 * Category 'Allowed connection types'
			 */
			val connectionTypesCat = CustomPreferenceCategory(context)
			connectionTypesCat.setTitle(R.string.allowed_connection_types)
			uiScope.launch {
				screen.addPreference(connectionTypesCat)
			}

			wifiPreference = CustomSelectablePreference(context, 1)
			wifiPreference?.setEditMode((context as CustomSettingsActivity).editMode)
			wifiPreference?.setKey(PREF_KEY_CONNECTION_WIFI)
			wifiPreference?.setTitle(R.string.wifi.resourceTranslation())
			autotransfer.connection?.let {
				// The bit test passes only when the wifi flag is set. For example, with connection
				// = WIFI or CELLULAR, the wifi row shows as selected and the ethernet row does
				// not. A null connection leaves the mark unchanged.
				if (it and Autotransfer.CONNECTION_TYPE_WIFI == Autotransfer.CONNECTION_TYPE_WIFI) {
					wifiPreference?.showSelection()
				} else {
					wifiPreference?.hideSelection()
				}
			}
			// Taps are ignored while the activity is in edit mode.
			wifiPreference?.setOnClickListener{
				if (!(requireActivity() as CustomSettingsActivity).editMode) {
					autotransfer.connection?.let {
						// Equality means only wifi is selected, so clearing it would leave no type
						// at all. An error is shown instead. If wifi is set together with another
						// type, the bit is simply flipped.
						if (it == Autotransfer.CONNECTION_TYPE_WIFI) {
							connectionTypeError()
						} else {
							wifiPreference?.toggleSelection()
							autotransfer.connection?.let {
								if (it and Autotransfer.CONNECTION_TYPE_WIFI == Autotransfer.CONNECTION_TYPE_WIFI) {
									// `xor` clears the bit, which is known to be set here, and
									// `or` sets it. For example, WIFI or CELLULAR xor WIFI leaves
									// CELLULAR.
									autotransfer.connection = it xor Autotransfer.CONNECTION_TYPE_WIFI
								} else {
									autotransfer.connection = it or Autotransfer.CONNECTION_TYPE_WIFI
								}
								autotransfer.save()
								// Only the wifi toggle rebuilds the whole screen, because the wifi
								// networks category below appears only while the wifi bit is set.
								root?.let { it1 -> addEntries(it1) }
								populateSettings()
								resumeEditableContent()
							}
						}
					}
				}
			}
			
			// Each row is added through `uiScope` only after it is fully configured.
			wifiPreference?.let { uiScope.launch { screen.addPreference(it) } }

			cellularPreference = CustomSelectablePreference(context, 1)
			cellularPreference?.setEditMode((context as CustomSettingsActivity).editMode)
			cellularPreference?.setKey(PREF_KEY_CONNECTION_CELLULAR)
			cellularPreference?.setTitle(R.string.cellular.resourceTranslation())
			autotransfer.connection?.let {
				if (it and Autotransfer.CONNECTION_TYPE_CELLULAR == Autotransfer.CONNECTION_TYPE_CELLULAR) {
					cellularPreference?.showSelection()
				} else {
					cellularPreference?.hideSelection()
				}
			}
			cellularPreference?.setOnClickListener{
				if (!(requireActivity() as CustomSettingsActivity).editMode) {
					autotransfer.connection?.let {
						// Same guard as wifi: clearing cellular when it is the only type shows the
						// error dialog.
						if (it == Autotransfer.CONNECTION_TYPE_CELLULAR) {
							connectionTypeError()
						} else {
							cellularPreference?.toggleSelection()
							autotransfer.connection?.let {
								if (it and Autotransfer.CONNECTION_TYPE_CELLULAR == Autotransfer.CONNECTION_TYPE_CELLULAR)  {
									autotransfer.connection = it xor Autotransfer.CONNECTION_TYPE_CELLULAR
								} else {
									autotransfer.connection = it or Autotransfer.CONNECTION_TYPE_CELLULAR
								}
								// Cellular and ethernet changes are saved without a rebuild, since
								// no other row depends on them.
								autotransfer.save()
							}
						}
					}
				}
			}

			cellularPreference?.let { uiScope.launch { screen.addPreference(it) } }

			ethernetPreference = CustomSelectablePreference(context, 1)
			ethernetPreference?.setEditMode((context as CustomSettingsActivity).editMode)
			ethernetPreference?.setKey(PREF_KEY_CONNECTION_ETHERNET)
			ethernetPreference?.setTitle(R.string.ethernet.resourceTranslation())
			autotransfer.connection?.let {
				if (it and Autotransfer.CONNECTION_TYPE_ETHERNET == Autotransfer.CONNECTION_TYPE_ETHERNET) {
					ethernetPreference?.showSelection()
				} else {
					ethernetPreference?.hideSelection()
				}
			}
			ethernetPreference?.setOnClickListener{
				if (!(requireActivity() as CustomSettingsActivity).editMode) {
					autotransfer.connection?.let {
						// Same guard as wifi: clearing ethernet when it is the only type shows the
						// error dialog.
						if (it == Autotransfer.CONNECTION_TYPE_ETHERNET) {
							connectionTypeError()
						} else {
							ethernetPreference?.toggleSelection()
							autotransfer.connection?.let {
								if (it and Autotransfer.CONNECTION_TYPE_ETHERNET == Autotransfer.CONNECTION_TYPE_ETHERNET) {
									autotransfer.connection = it xor Autotransfer.CONNECTION_TYPE_ETHERNET
								} else {
									autotransfer.connection = it or Autotransfer.CONNECTION_TYPE_ETHERNET
								}
								autotransfer.save()
							}
						}
					}
				}
			}
			ethernetPreference?.let { uiScope.launch { screen.addPreference(it) } }

			val advancedOptionsCat = CustomPreferenceCategory(context)
			advancedOptionsCat.setTitle(R.string.advanced_options)
			uiScope.launch {
				screen.addPreference(advancedOptionsCat)
			}

			vpnPreference = CustomSwitchPreference(context)
			vpnPreference?.setKey(PREF_KEY_VPN)
			vpnPreference?.setTitle(R.string.vpn_connection_required)
			vpnPreference?.setChecked(autotransfer.usesVPN)
			// The VPN choice is written to the autotransfer and saved as soon as the switch
			// changes.
			vpnPreference?.setOnSwitchChangeListener { _, isChecked ->
				autotransfer.usesVPN = isChecked
				autotransfer.save()
			}
			vpnPreference?.let { uiScope.launch { screen.addPreference(it) } }

			// A null connection makes the comparison false, so the wifi networks section is then
			// left out.
			if (autotransfer.connection?.and(Autotransfer.CONNECTION_TYPE_WIFI) == Autotransfer.CONNECTION_TYPE_WIFI) {
				val wifiCat = CustomPreferenceCategoryWithButton(context)
				wifiCat.setKey("wificat")
				wifiCat.setTitle(R.string.wifi_networks)
				wifiCat.setCommandButtonTitle(R.string.wifi_network_add.resourceTranslation())
				wifiCat.setCommandButtonOnClickClistener(View.OnClickListener { _ ->
					if (!(requireActivity() as SettingsActivity).editMode) {
						try {
							val argumentsBundle = Bundle()
							argumentsBundle.putBoolean(AutoTransferWifiFragment.NETWORK_SELECTION_WAIT_FOR_WIFI, true)
							(context as SettingsActivity).pushPreferenceFragmentWithClassname(AutoTransferWifiFragment::class.java.getName(), argumentsBundle)
						} catch (e: NullPointerException) {
							// A `NullPointerException` while opening the fragment is logged under
							// `AutoTransferFragment`'s tag instead of being thrown.
							val mLog = Logger.getLogger(AutoTransferFragment.TAG)
							mLog.error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment AutoTransferWifiFragment: "))
						}
					}
				})
				uiScope.launch {
					screen.addPreference(wifiCat)
				}

				val waitForWifiNetworkSSIDs = autotransfer.waitForWifiNetworkSSIDs
				// With no saved networks, a single "any wifi" row is shown. It has no delete
				// action.
				if (waitForWifiNetworkSSIDs.size == 0) {
					val anywifi = CustomPreference(context)
					anywifi.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.settings_autotransfer_wifi_light, R.drawable.settings_autotransfer_wifi_dark))
					anywifi.setEditMode((context as SettingsActivity).editMode)
					anywifi.setKey("ssid_any_wifi")
					anywifi.setTitle(context.getResources().getString(R.string.wifi_network_any))
					uiScope.launch {
						screen.addPreference(anywifi)
					}
				}
				for ((index, ssid) in waitForWifiNetworkSSIDs.withIndex()) {
					val wifi = CustomEditablePreference(context)
					wifi.setCanEdit(false)
					wifi.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.settings_autotransfer_wifi_light, R.drawable.settings_autotransfer_wifi_dark))
					wifi.setCanDelete(true)
					wifi.setEditMode((context as SettingsActivity).editMode)
					// Adding the index keeps keys unique even for repeated names. For example,
					// "home" at index 0 and at index 2 gives `ssid_home_0` and `ssid_home_2`.
					wifi.setKey("ssid_${ssid}_$index")
					wifi.setDeleteButtonClickListener{
						// Removes this network from the autotransfer, leaves edit mode if no
						// networks remain, and then rebuilds the screen so the list and the "any
						// wifi" row match.
						PhotoSyncPrefs.removeWifiNetworkFromAutotransferWaitForWifi(ssid, autotransfer)
						if (!hasEditableContent) {
							(context as SettingsActivity).editMode = false
						}
						resumeEditableContent()
						root?.let { it1 -> addEntries(it1) }
						populateSettings()
						resumeEditableContent()
					}
					wifi.setTitle(ssid)
					uiScope.launch {
						screen.addPreference(wifi)
					}
				}
			}
		} }
	}
	
	/**
	 * Returns early when there is no current autotransfer. Inside the coroutine the setting is
	 * read again, so the values used are the ones current when the UI job runs.
	 */
	override fun populateSettings() {
		if (PhotoSyncApp.getCurrentAutotransferSetting() == null) return

		uiScope.launch {
			PhotoSyncApp.getCurrentAutotransferSetting()?.let { autotransfer ->
				val useWifi = autotransfer.connection != null && autotransfer.connection!! and Autotransfer.CONNECTION_TYPE_WIFI == Autotransfer.CONNECTION_TYPE_WIFI
				val useCellular = autotransfer.connection != null && autotransfer.connection!! and Autotransfer.CONNECTION_TYPE_CELLULAR == Autotransfer.CONNECTION_TYPE_CELLULAR
				val useETHERNET = autotransfer.connection != null && autotransfer.connection!! and Autotransfer.CONNECTION_TYPE_ETHERNET == Autotransfer.CONNECTION_TYPE_ETHERNET

				// Logs the three decoded flags before the rows are updated.
				Log.d(TAG, "wifi selected = ${if (useWifi) "true" else "false"}")
				Log.d(TAG, "cellular selected = ${if (useCellular) "true" else "false"}")
				Log.d(TAG, "ethernet selected = ${if (useETHERNET) "true" else "false"}")
				
				// The `?.` calls skip any row that `addEntries` has not assigned yet, so marks set
				// here can be overwritten once the background build finishes.
				if (autotransfer.connection != null && autotransfer.connection!! and Autotransfer.CONNECTION_TYPE_WIFI == Autotransfer.CONNECTION_TYPE_WIFI) {
					wifiPreference?.showSelection()
				} else {
					wifiPreference?.hideSelection()
				}

				if (autotransfer.connection != null && autotransfer.connection!! and Autotransfer.CONNECTION_TYPE_CELLULAR == Autotransfer.CONNECTION_TYPE_CELLULAR) {
					cellularPreference?.showSelection()
				} else {
					cellularPreference?.hideSelection()
				}

				if (autotransfer.connection != null && autotransfer.connection!! and Autotransfer.CONNECTION_TYPE_ETHERNET == Autotransfer.CONNECTION_TYPE_ETHERNET) {
					ethernetPreference?.showSelection()
				} else {
					ethernetPreference?.hideSelection()
				}
				// Keeps the VPN switch matching the stored `usesVPN` value.
				vpnPreference?.setChecked(autotransfer.usesVPN)
			}
		}
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Also registered in `onResume` and removed in `onPause`.
		preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
	}

	/**
	 * Sets the action bar title and posts a full rebuild and re-sync to the UI scope.
	 */
	private fun callOnResume() {
		setActionBar(R.string.connection.resourceTranslation(), true, false)
		uiScope.launch {
			root?.let { addEntries(it) }
			populateSettings()
			resumeEditableContent()
		}
	}

	override fun backStackChanged() {
		super.backStackChanged()
		// Rebuilds only when this fragment is back on top of the stack, for example after
		// returning from the wifi network picker.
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
		// Saves the app preferences each time the fragment is paused.
		PhotoSyncPrefs.save()
	}

	override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
	
	}
}
