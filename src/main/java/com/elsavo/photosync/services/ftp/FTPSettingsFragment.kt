/*
 * Shows and edits the settings of one FTP service configuration as a preference screen. onCreate
 * picks the configuration being edited, or creates and saves a new one, then builds the screen.
 * addEntries assembles the rows on a background scope and posts each screen change to uiScope, and
 * populateSettings later fills in their summaries and switch states from the configuration.
 * Changes the user makes arrive through onSharedPreferenceChanged, which copies them into the
 * configuration and saves it. The rows are rebuilt and refreshed on resume, when this fragment
 * comes back to the top of the back stack, and when the select-before-transfer switch changes.
 */
package com.elsavo.photosync.services.ftp

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.clientSideEncryptionStatusString
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsConfigurationTitleFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import java.util.Locale
import kotlinx.coroutines.launch

class FTPSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener
{

	companion object
	{
		private val TAG = FTPSettingsFragment::class.java.simpleName

		// Charset names offered by this screen's companion, with UTF-8 first, which matches the
		// encoding a new configuration starts with in onCreate.
		val charsets = arrayOf(
			"UTF-8",
			"ISO-8859-1",
			"ISO-8859-2",
			"ISO-8859-3",
			"ISO-8859-4",
			"ISO-8859-5",
			"ISO-8859-6",
			"ISO-8859-7",
			"ISO-8859-8",
			"ISO-8859-9",
			"ISO-8859-10",
			"x-iso-8859-11",
			"ISO-8859-13",
			"ISO-8859-14",
			"ISO-8859-15",
			"macintosh",
			"windows-1250",
			"windows-1251",
			"windows-1252",
			"windows-1253",
			"windows-1254",
			"windows-1255",
			"windows-1256",
			"windows-1257",
			"windows-1258",
			"Shift_JIS",
			"ISO-2022-JP",
			"EUC-JP",
			"Big5",
			"Big5-HKSCS",
			"ISO-2022-CN",
			"HZ-GB-2312",
			"GB18030",
			"EUC-KR",
			"ISO-2022-KR",
			"KOI8-R",
			"KOI8-U"
		)

		const val PICKFILE_RESULT_CODE = 8236

		// @JvmField exposes each key as a plain static field for Java callers. The screen never
		// uses these keys directly: every row key goes through customizeKey first.
		@JvmField
		val PREF_KEY_FTP_CONFIG_SERVER = "PREF_KEY_FTP_CONFIG_SERVER"

		@JvmField
		val PREF_KEY_FTP_CONFIG_PROTOCOL = "PREF_KEY_FTP_CONFIG_PROTOCOL"

		@JvmField
		val PREF_KEY_FTP_CONFIG_PORT = "PREF_KEY_FTP_CONFIG_PORT"

		@JvmField
		val PREF_KEY_FTP_CONFIG_MODE = "PREF_KEY_FTP_CONFIG_MODE"

		@JvmField
		val PREF_KEY_FTP_CONFIG_USERNAME = "PREF_KEY_FTP_CONFIG_USERNAME"

		@JvmField
		val PREF_KEY_FTP_CONFIG_PASSWORD = "PREF_KEY_FTP_CONFIG_PASSWORD"

		@JvmField
		val PREF_KEY_FTP_CONFIG_MAC = "PREF_KEY_FTP_CONFIG_MAC"

		@JvmField
		val PREF_KEY_FTP_CONFIG_DIRECTORY = "PREF_KEY_FTP_CONFIG_DIRECTORY"

		@JvmField
		val PREF_KEY_FTP_SERVICE_CONFIGURATION = "PREF_KEY_FTP_SERVICE_CONFIGURATION"

		@JvmField
		val PREF_KEY_FTP_IDENTIFIER = "PREF_KEY_FTP_IDENTIFIER"

		@JvmField
		val PREF_KEY_FTP_DESTINATION_FOLDER = "PREF_KEY_FTP_DESTINATION_FOLDER"

		@JvmField
		val PREF_KEY_FTP_SUBFOLDERS = "PREF_KEY_FTP_SUBFOLDERS"

		@JvmField
		val PREF_KEY_FTP_FILE_NAMES = "PREF_KEY_FTP_FILE_NAMES"

		@JvmField
		val PREF_KEY_FTP_WIFI_SETTINGS = "PREF_KEY_FTP_WIFI_SETTINGS"

		@JvmField
		val PREF_KEY_FTP_CELLULAR_SETTINGS = "PREF_KEY_FTP_CELLULAR_SETTINGS"

		@JvmField
		val PREF_KEY_FTP_SELECT_BEFORE_TRANSFER = "PREF_KEY_FTP_SELECT_BEFORE_TRANSFER"

		@JvmField
		val PREF_KEY_FTP_MEMORIZE_RECENT_FOLDER = "PREF_KEY_FTP_MEMORIZE_RECENT_FOLDER"

		@JvmField
		val PREF_KEY_FTP_CONFIG_ENCODING = "PREF_KEY_FTP_CONFIG_ENCODING"

		@JvmField
		val PREF_KEY_FTP_SORT_FILES = "PREF_KEY_FTP_SORT_FILES"

		@JvmField
		val PREF_KEY_FTP_CLIENT_SIDE_ENCRYPTION_SETTINGS = "PREF_KEY_FTP_CLIENT_SIDE_ENCRYPTION_SETTINGS"
	}

	// Set when a new configuration is created or when the arguments ask for it, and cleared by
	// callOnResume after it opens the connection screen once.
	protected var autologin = false

	fun interface StoreLoginListener
	{
		fun onStoreSuccess()
	}
	// Receives the result of the preserve-file-dates confirmation dialog that
	// onSharedPreferenceChanged starts.
	lateinit var preserveFileDateResultContract: ActivityResultLauncher<Intent>

	// References to the built rows, kept so populateSettings can refresh summaries and switches
	// without rebuilding. Each stays null until its category is built, and the detail rows are
	// only built for a configured account, so the ?. calls in populateSettings skip them
	// otherwise.
	var titlePreference: CustomPreference? = null
	var destinationFolder: CustomPreference? = null
	var createSubdirectories: CustomPreference? = null
	var selectBeforeTransfer: CustomPreference? = null
	var memorizeRecentFolder: CustomPreference? = null
	var filenames: CustomPreference? = null
	var sortFiles: CustomPreference? = null
	var wifiSettings: CustomPreference? = null
	var cellularSettings: CustomPreference? = null
	var deleteAfterTransfer: CustomPreference? = null
	var allowOverwrite: CustomPreference? = null
	var preserveFileDates: CustomPreference? = null
	var tempFileAdd: CustomPreference? = null
	var clientSideEncryption: CustomPreference? = null

	override fun onCreate(savedInstanceState: Bundle?) {

		super.onCreate(savedInstanceState)

		// Takes the configuration selected elsewhere in settings; null means the user is adding a
		// new account.
		serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()

		if (serviceConfiguration == null) {
			// The new configuration's identifier is the translated FTP string plus the next count,
			// so with two existing configurations it becomes "<ftp> 3".
			serviceConfiguration = ServiceConfiguration(
				0, -1, true, true, -1, true,
				true, false, true,
				"%DP/%FP", "", false, false,
				false, "%1\$s.%2\$s", 0, 0, "", 21,
				"", "", "", false,
				"name_asc", "", "", "", "", "",
				resourceTranslation(R.string.ftp) + " " + (service.configurationCount + 1), service.configurationCount + 1, "ftp", 0, "", "",
				"automatic", "UTF-8"
			)

			// The configuration is saved, registered with the service, and set as the selected
			// settings configuration before the screen is built, because later steps read it
			// through serviceConfiguration.
			serviceConfiguration?.save()
			service.configurations.add(serviceConfiguration!!)
			service.save()
			PhotoSyncApp.setSettingsServiceConfiguration(serviceConfiguration!!)

			autologin = true
		}

		// The screen is filled asynchronously by addEntries, so it may still be empty right after
		// this assignment.
		preferenceScreen = createPreferenceHierarchy()

		// check the flag to see if we need to show the server/ftp login dialog automagically
		arguments?.let { args ->
			autologin = args.getBoolean("autologin", false)
		}


		// Registered in onCreate because androidx requires result launchers to be registered
		// before the fragment is started.
		preserveFileDateResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
			// 10 keeps the chosen switch value, 11 resets it to off
			when (result.resultCode) {
				10 -> {

					// Copies the switch value the user confirmed from the shared preference into
					// the configuration.
					serviceConfiguration?.let { serviceConfiguration ->
						PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_preserve_file_dates", PhotoSyncPrefs.getBoolPreference(customizeKey("pref_key_preserve_file_dates"), false))
						serviceConfiguration.save()
					}

				}
				11 -> {
					// Turns the shared preference, the configuration value and the visible switch
					// off together, so all three stay in agreement.
					serviceConfiguration?.let { serviceConfiguration ->
						PhotoSyncPrefs.setBoolPreference(customizeKey("pref_key_preserve_file_dates"), false)
						PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_preserve_file_dates", false)
						serviceConfiguration.save()
						val preserveFileDatePref = findPreference<CustomSwitchPreference?>(customizeKey("pref_key_preserve_file_dates"))
						preserveFileDatePref?.setChecked(false)
					}
				}
			}

		}
	}

	// Opens SettingsActivity on the FTP connection fragment, named through the extras; nothing
	// happens while the fragment is detached from its activity.
	fun showConfigurationDialog() {

		val extras: Bundle = Bundle().also { extras ->
			extras.putString("open_service_configuration", FTPConnectionFragment::class.java.getName())
		}

		activity?.let {
			it.startTabletAwareActivity(SettingsActivity::class.java, emptyResultContract, extras)
		}
	}

	// Returns null if there is no activity yet. Otherwise it stores the new screen in root, which
	// callOnResume and onSharedPreferenceChanged later pass back to addEntries.
	protected fun createPreferenceHierarchy(): PreferenceScreen?
	{
		activity?.let {

			root = this.preferenceManager.createPreferenceScreen(it)
			root?.let { root ->
				addEntries(root)
			}
		}

		return root
	}

	override fun addEntries(screen: PreferenceScreen) {
		// The rows are built on defaultScope, and each screen change is posted through uiScope, so
		// the rows appear in the order those launches run there.
		defaultScope.launch {

			activity?.let { activity ->

				serviceConfiguration?.let { serviceConfiguration ->

					uiScope.launch {
						// Clears the previous rows first, which lets addEntries be called again to
						// rebuild the screen.
						screen.removeAll()
					}

					// FTP account
					val ftpAccount = CustomPreferenceCategory(activity)
					ftpAccount.setTitle(R.string.ftp_account)
					uiScope.launch {
						screen.addPreference(ftpAccount)
					}

					// A configured account gets the configure button plus its properties, folder,
					// transfer and view categories; otherwise only the edit button is shown.
					if (serviceConfiguration.isConfigured) {

						val edit = CustomActionButtonPreference(activity)
						edit.setKey(customizeKey(PREF_KEY_FTP_SERVICE_CONFIGURATION))
						edit.setTitle(R.string.configure_ftp_account)
						edit.actionButtonType = 1
						edit.setActionButtonOnClickClistener { showConfigurationDialog() }
						uiScope.launch {
							screen.addPreference(edit)
						}

						/// Properties
						val properties = CustomPreferenceCategory(activity)
						properties.setTitle(R.string.properties)
						uiScope.launch {
							screen.addPreference(properties)
						}

						// configurationTitle
						titlePreference = CustomPreference(activity)
						titlePreference?.hasChildren = true
						titlePreference?.setTitle(R.string.configuration_title)
						titlePreference?.setKey(customizeKey(PREF_KEY_FTP_IDENTIFIER))
						titlePreference?.setSummary(serviceConfiguration.configurationIdentifier)
						if (serviceConfiguration.isConfigured == false) {
							titlePreference?.setEnabled(false)
						}
						// Opens the title editor inside the SettingsActivity host, passing the
						// lowercased service title as a translated screen title.
						titlePreference?.setOnClickListener {

							val extras: Bundle = Bundle().also { extras ->
								var service = service.title.lowercase(Locale.ROOT)
								extras.putString("title", translationForResourceName(service, activity))
							}

							(activity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsConfigurationTitleFragment::class.java.name, extras)
						}
						uiScope.launch {
							titlePreference?.let {
								screen.addPreference(it)
							}
						}

						// destination folder
						targetFolderCategory(screen)

						// upload Settings Category
						transferSettingsCategory(screen)

						// View Category
						val viewCategory = CustomPreferenceCategory(activity)
						viewCategory.setTitle(R.string.view_settings)
						uiScope.launch {
							screen.addPreference(viewCategory)
						}

						// Sort files
						sortFiles = viewSettingsSortFilesAdd(activity, screen, customizeKey(PREF_KEY_FTP_SORT_FILES), serviceConfiguration)
					}
					else {

						// edit FTP account
						val edit = CustomActionButtonPreference(activity)
						edit.setKey(customizeKey(PREF_KEY_FTP_SERVICE_CONFIGURATION))
						edit.setTitle(R.string.edit_ftp_account)
						edit.actionButtonType = 0
						edit.setActionButtonOnClickClistener { showConfigurationDialog() }
						uiScope.launch {
							screen.addPreference(edit)
						}

					}
				}
			}
		}
	}

	// Builds the folder category. The memorize-recent-folder row is added only while selectFolder
	// is true, so changing that switch needs a rebuild to add it.
	fun targetFolderCategory(screen: PreferenceScreen)
	{
		activity?.let {  activity ->
			serviceConfiguration?.let { serviceConfiguration ->

				val targetFolder = CustomPreferenceCategory(activity)
				targetFolder.setTitle(R.string.folder_settings)
				uiScope.launch {
					screen.addPreference(targetFolder)
				}

				destinationFolder = destinationFolderAdd(activity, screen, customizeKey(PREF_KEY_FTP_DESTINATION_FOLDER), serviceConfiguration, "com.elsavo.photosync.services.ftp.FTPFolderBrowserFragment")
				createSubdirectories = createSubdirectoriesAdd(activity, screen, customizeKey(PREF_KEY_FTP_SUBFOLDERS), serviceConfiguration, "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment")
				selectBeforeTransfer = selectBeforeTransferAdd(activity, screen, customizeKey(PREF_KEY_FTP_SELECT_BEFORE_TRANSFER), serviceConfiguration)

				if(serviceConfiguration.selectFolder) {
					memorizeRecentFolder = memorizeRecentFolderAdd(activity, screen, customizeKey(PREF_KEY_FTP_MEMORIZE_RECENT_FOLDER), serviceConfiguration)
				}
			}
		}
	}

	// Builds the upload category. The client-side encryption row is added only when
	// PhotoSyncPrefs.isRelease40 is false.
	fun transferSettingsCategory(screen: PreferenceScreen)
	{
		activity?.let {  activity ->
			serviceConfiguration?.let { serviceConfiguration ->

				val uploadSettings = CustomPreferenceCategory(activity)
				uploadSettings.setTitle(R.string.upload_settings)
				uiScope.launch {
					screen.addPreference(uploadSettings)
				}

				filenames = fileNamesAdd(activity, screen, customizeKey(PREF_KEY_FTP_FILE_NAMES), serviceConfiguration)
				wifiSettings = wifiSettingsAdd(activity, screen, customizeKey(PREF_KEY_FTP_WIFI_SETTINGS), serviceConfiguration)
				cellularSettings = cellularSettingsAdd(activity, screen, customizeKey(PREF_KEY_FTP_CELLULAR_SETTINGS), serviceConfiguration)
				if (PhotoSyncPrefs.isRelease40 == false) {
					clientSideEncryption = clientSideEncryptionAdd(activity, screen, customizeKey(PREF_KEY_FTP_CLIENT_SIDE_ENCRYPTION_SETTINGS), serviceConfiguration)
				}
				deleteAfterTransfer = deleteAfterTransferAdd(activity, screen, customizeKey("pref_key_del_after_transfer"), serviceConfiguration)
				allowOverwrite = allowOverwriteAdd(activity, screen, customizeKey("pref_key_allow_overwrite"), serviceConfiguration)

				// Built here rather than through a helper, with its initial state read from the
				// per-configuration value, which defaults to false.
				preserveFileDates = CustomSwitchPreference(activity)
				preserveFileDates?.setKey(customizeKey("pref_key_preserve_file_dates"))
				preserveFileDates?.setTitle(R.string.preserve_file_dates)
				// The field is declared as CustomPreference, so it is cast back to reach
				// setChecked.
				preserveFileDates.let {
					it as CustomSwitchPreference?
					it?.setChecked(PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_preserve_file_dates", false))
				}

				uiScope.launch {
					preserveFileDates?.let {
						screen.addPreference(it)
					}
				}

				tempFileAdd = temporaryFileAdd(activity, screen, customizeKey("pref_key_transfer_to_tempfile_selection"), serviceConfiguration)
			}
		}
	}


	override fun onViewCreated(view: View, savedInstanceState: Bundle?)
	{
		super.onViewCreated(view, savedInstanceState)
		// Registering here lets changes be caught as soon as the view exists; onPause unregisters
		// the listener and onResume registers it again.
		preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
		populateSettings()
	}

	private fun callOnResume() {

		// Locale.ROOT keeps the lowercasing independent of the device locale before the title is
		// used as a resource name.
		var service = service.title.lowercase(Locale.ROOT)
		setActionBar(translationForResourceName(service), true, true)

		// Skipped while a progress spinner is showing, so an operation in progress does not have
		// its rows replaced underneath it.
		if (isProgressSpinnerShowing == false)
		{
			root?.let {
				addEntries(it)
			}

			populateSettings()
		}

		// open the service configuration dialog automatically if requested
		if (this.autologin == true) {
			// Cleared before opening the dialog, so later resumes or back-stack changes do not
			// open it again.
			this.autologin = false
			this.showConfigurationDialog()
		}
	}

	// Refreshes only when this fragment is on top again, for example after returning from the
	// folder browser or the title editor.
	override fun backStackChanged() {
		super.backStackChanged()
		if (this.onTopOfStack == true) {
			callOnResume()
		}
	}

	override fun onResume()
	{
		super.onResume()

		callOnResume()
		preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
	}

	override fun onPause()
	{
		super.onPause()
		// Stops listening and saves PhotoSyncPrefs before leaving. For a configured account it
		// also disconnects the client returned for this configuration.
		preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
		PhotoSyncPrefs.save()

		serviceConfiguration?.let { serviceConfiguration ->
			if (serviceConfiguration.isConfigured) {
				FTPRESTClient.getInstance(serviceConfiguration)?.let { ftpRestClient ->
					ftpRestClient.disconnect()
				}
			}
		}
	}

	// Maps each changed customized key onto the configuration, saves the configuration once for
	// any key that matches a row on the screen, and rebuilds the screen only when a change affects
	// which rows exist.
	override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?)
	{
		try
		{
			var summaryUpdateNeeded = false
			var activity = activity

			if (activity != null && key != null)
			{
				val serviceConfiguration = serviceConfiguration

				if (serviceConfiguration != null)
				{
					val pref = findPreference<Preference>(key)

					if (pref != null)
					{
						if (key == customizeKey(PREF_KEY_FTP_IDENTIFIER))
						{
							// An empty or missing identifier falls back to the translated FTP
							// string plus the next count, for example "<ftp> 4" when three
							// configurations exist.
							var identifier = PhotoSyncPrefs.getStringPreference(key, resources.getString(R.string.ftp) + " " + (service.configurationCount + 1))
							identifier = if (identifier.isEmpty()) resources.getString(R.string.ftp) + " " + (service.configurationCount + 1) else identifier
							serviceConfiguration.configurationIdentifier = identifier
							pref.setSummary(serviceConfiguration.configurationIdentifier)
						}
						else if (key == customizeKey(PREF_KEY_FTP_SELECT_BEFORE_TRANSFER))
						{
							val selectFolderPreference = PhotoSyncPrefs.getBoolPreference(key, false)
							serviceConfiguration.selectFolder = selectFolderPreference
							// Rebuilding is needed because targetFolderCategory adds the
							// memorize-recent-folder row only while selectFolder is true.
							summaryUpdateNeeded = true
						}
						else if (key == customizeKey(PREF_KEY_FTP_MEMORIZE_RECENT_FOLDER))
						{
							val memorizeFolderPreference = PhotoSyncPrefs.getBoolPreference(key, true)
							PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_memorize_folder", memorizeFolderPreference)
						}
						else if (key == customizeKey(PREF_KEY_FTP_SORT_FILES))
						{
							val sortByPreference = PhotoSyncPrefs.getStringPreference(key, "name_asc")
							serviceConfiguration.sortFiles = sortByPreference
							pref.setSummary(translationForResourceName(sortByPreference, activity))
						}
						else if (key == customizeKey("pref_key_allow_overwrite"))
						{
							val allowOverwritePreference = PhotoSyncPrefs.getBoolPreference(key, false)
							PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_allow_overwrite", allowOverwritePreference)
						}
						else if (key == customizeKey("pref_key_preserve_file_dates")) {

							// Turning the switch on does not write to the configuration here; it
							// waits for the dialog result, handled by
							// preserveFileDateResultContract. Turning it off is copied across
							// directly.
							if (PhotoSyncPrefs.getBoolPreference(key, false)) {
								// ask user if he wants to preserve file dates

								val extras: Bundle = Bundle().also { extras ->
									extras.putString("ttitle", resourceTranslation(R.string.preserve_file_dates))
									extras.putString("tmessage", resourceTranslation(R.string.preserve_file_dates_question))
									extras.putString("tpositive", resourceTranslation(R.string.ok))
									extras.putString("tnegative", resourceTranslation(R.string.cancel) )
									// dialogtype is passed unchanged to startAlertDialogFor; the
									// title, message and button texts are translated resources.
									extras.putInt("dialogtype", 0)
								}

								this.activity?.let {
									it.startAlertDialogFor(preserveFileDateResultContract, extras)
								}

							} else {
								PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_preserve_file_dates", PhotoSyncPrefs.getBoolPreference(key, false))
							}

						}

						serviceConfiguration?.save()
					}
					// Rebuilding through addEntries is followed by populateSettings so the new
					// rows get their summaries and switch states.
					if (summaryUpdateNeeded)
					{
						root?.let {
							addEntries(it)
						}

						populateSettings()
					}
				}
			}
		}
		catch (e: NumberFormatException)
		{

		}
	}

	// Runs on uiScope because it changes row views. It also copies configuration values into the
	// customized shared preference keys so the rows and those keys agree.
	override fun populateSettings() {
		uiScope.launch {

			activity?.let { activity ->

				serviceConfiguration?.let { serviceConfiguration ->

					PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_FTP_IDENTIFIER), serviceConfiguration.configurationIdentifier)

					// An account that is not configured has only the edit row, so nothing beyond
					// the identifier is filled in.
					if (serviceConfiguration?.isConfigured == false) {
						return@launch
					}

					titlePreference?.setSummary(serviceConfiguration.configurationIdentifier)
					destinationFolder?.setSummary(serviceConfiguration.targetFolderNameDecryptedIfNecessary())
					createSubdirectories?.setSummary(PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(serviceConfiguration.subdirectories))
					filenames?.setSummary(PhotoSyncPrefs.getFilenamesSettingDescription(serviceConfiguration.filenameType))

					PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_FTP_SELECT_BEFORE_TRANSFER), serviceConfiguration.selectFolder)
					// The row fields are declared as CustomPreference, so each switch is cast
					// before setChecked.
					selectBeforeTransfer.let {
						it as CustomSwitchPreference?
						it?.setChecked(serviceConfiguration.selectFolder)
					}

					PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_FTP_MEMORIZE_RECENT_FOLDER), PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true))
					memorizeRecentFolder.let {
						it as CustomSwitchPreference?
						it?.setChecked(PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true))
					}

					PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_FTP_SORT_FILES), serviceConfiguration.sortFiles)
					sortFiles?.setSummary(translationForResourceName(serviceConfiguration.sortFiles, activity))

					wifiSettings?.setSummary(qualityAndVideoSummaryWifi(serviceConfiguration))
					cellularSettings?.setSummary(qualityAndVideoSummaryCellular(serviceConfiguration))
					clientSideEncryption?.setSummary(clientSideEncryptionStatusString(serviceConfiguration))
					deleteAfterTransfer?.setSummary(translationForResourceName(PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration), PhotoSyncApp.getAppContext()))

					// Reads the per-configuration value, falling back to the unprefixed global
					// "pref_key_allow_overwrite" preference, which itself defaults to true.
					allowOverwrite.let {
						it as CustomSwitchPreference?
						it?.setChecked(PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true)))
					}

					preserveFileDates.let {
						it as CustomSwitchPreference?
						it?.setChecked(PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_preserve_file_dates", false))
					}

					// The temporary-file summary shows the translated yes or no; the setting
					// counts as on when it has not been set.
					tempFileAdd?.setSummary(resourceTranslation(if(PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_transfer_to_tempfile", true)) R.string.yes else R.string.no))
				}
			}
		}
	}
}
