package com.elsavo.photosync.fragments

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.android.Foreground
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startHUDFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.CaptionChangeActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.activities.HUDSending
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.models.AlbumContentModel
import com.elsavo.photosync.services.files.FilesRESTClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Observable
import java.util.Observer
import org.apache.log4j.Logger

class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {
	companion object {
		private val TAG: String

		init {
			TAG = AlbumContentFragment::class.java.simpleName
		}
	}

	protected var recyclerView: RecyclerView? = null

	private val viewModel: AlbumContentModel by viewModels()

	private var openRemoteGallery: String
	lateinit var requestWritePermissionContract: ActivityResultLauncher<Intent>
	val selectBeforeTransferContract: ActivityResultLauncher<Intent>
	lateinit var changeWritePermissionResultContract: ActivityResultLauncher<Intent>
	val locationPermissionContract: ActivityResultLauncher<Array<String>>
	lateinit var firstFolderSelectionResultContract: ActivityResultLauncher<Intent>
	lateinit var trialReceiveResultContract: ActivityResultLauncher<Intent>
	lateinit var trialCrossResultContract: ActivityResultLauncher<Intent>
	lateinit var trialResultContract: ActivityResultLauncher<Intent>
	lateinit var trialExpiredContract: ActivityResultLauncher<Intent>
	val startSettingsContract: ActivityResultLauncher<Intent>
	val startCaptionChangeActivityContract: ActivityResultLauncher<Intent>
	lateinit var localFolderSelectionContract: ActivityResultLauncher<Intent>
	lateinit var enterPasscodeContract: ActivityResultLauncher<Intent>

	var adapter: AlbumContentAdapter? = null
	internal var bucket: MediaBucket? = null

	protected var multiSelection: Boolean = false
	protected var multiSelectionStart = -1

	var foregroundListener: Foreground.Listener


	/**
	 * The bucket is fetched only while bucket is null, so later changes to activeAlbumID do not
	 * reach this getter until bucket is reset.
	 */
	internal val activeMediaBucket: MediaBucket?
		get() {
			if (bucket == null) {
				bucket = VisualMediaStore.getBucketWithId(PhotoSyncApp.activeAlbumID)
			}
			return bucket
		}


	/**
	 * Reports 0 while the fragment is not attached to an activity.
	 */
	override val screenWidthDP: Int
		get() {
			val activity = activity
			return if (activity != null) {
				PhotoSyncApp.currentScreenWidthInDP(activity)
			} else {
				0
			}
		}


	override var imageSizeDP: Int = 0

	override var gridSpanSize: Int = 0

	override val gridMaxSpanWidthDP: Int
		get() = PhotoSyncApp.getFloatDimen(R.dimen.album_content_list_column_width).toInt()

	override var gridIsMoments: Boolean = false

	/**
	 * Any value other than "grid_view", including an unset one, counts as list layout.
	 */
	override val gridIsListLayout: Boolean
		get() = PhotoSyncPrefs.viewOptions != "grid_view"

	/**
	 * Returns 0 without a view or layout manager, which looks the same as the first item. A layout
	 * manager other than GridLayoutManager throws here.
	 */
	override val firstVisibleItemPosition: Int
		get() {
			var position = 0
			if (recyclerView != null) {
				val layoutManager = recyclerView!!.layoutManager
				if (layoutManager != null) {
					position = (layoutManager as GridLayoutManager?)!!.findFirstVisibleItemPosition()
				}
			}
			return position
		}
	override val lastVisibleItemPosition: Int
		get() {
			var position = 0
			if (recyclerView != null) {
				val layoutManager = recyclerView!!.layoutManager
				if (layoutManager != null) {
					position = (layoutManager as GridLayoutManager?)!!.findLastVisibleItemPosition()
				}
			}
			return position
		}

	@Deprecated("Deprecated in Java")
	override fun update(o: Observable?, arg: Any?) {
		Logger.getLogger(TAG).debug("media store observer update called")
		refresh()
	}


	internal fun startRemoteBrowser() {
		val service = PhotoSyncApp.activeService
		if (service != null) {
			// The title is compared case-insensitively. A Files service with no remote path must
			// have a folder chosen first, and the dialog result goes to
			// firstFolderSelectionResultContract.
			if (service.title.lowercase() == "filesservice"
					&& PhotoSyncPrefs.getStringPreference(PhotoSyncApp.activeServiceConfiguration, "PREF_KEY_FILES_REMOTE_PATH", "").isEmpty()) {
				val messageBundle = Bundle()
				messageBundle.putString("ttitle", resourceTranslation(R.string.select_folder))
				messageBundle.putString("tmessage", resourceTranslation(R.string.select_folder_files_details))
				messageBundle.putString("tpositive", resourceTranslation(R.string.ok))
				messageBundle.putInt("dialogtype", 0)
				if (activity != null) {
					activity!!.startAlertDialogFor(this.firstFolderSelectionResultContract, messageBundle)
				}
			} else {
				val remoteBrowser = Intent(activity, RemoteFileBrowserActivity::class.java)
				if (openRemoteGallery.isNotEmpty()) {
					remoteBrowser.putExtra("gallery", "1")
				}
				startActivity(remoteBrowser)
			}
		}
	}

	protected fun startWebServiceTransfer() {
		// Captions are cleared so a new transfer never reuses earlier ones.
		PhotoSyncApp.captions = null

		var service = PhotoSyncApp.activeService
		if (service != null) {
			// first check if a config exists
			if (service.title.lowercase() == "filesservice" && PhotoSyncApp.activeServiceConfiguration == null) {
				// create a new config
				val configuration = ServiceConfiguration(
					0, -1, true, true,
					-1, true, true, false, true,
					"%DP/%FP",
					"",
					false, true, false,
					"%1\$s.%2\$s", 0, 0, "", 0, "",
					"", "", false, "name_asc",
					"", "", "", "", "",
					resourceTranslation(R.string.filesservice) + " " + (service.configurationCount + 1),
					service.configurationCount + 1, "", 0,
					"", "", "",
					"UTF-8"
				)

				// The new configuration is numbered configurationCount + 1 in its title and index;
				// with two existing configurations it becomes number 3.
				configuration.save()
				service.configurations.add(configuration)
				service.save()
				// Making the new configuration active lets the null check below pass, so a Files
				// transfer continues instead of broadcasting the unconfigured case.
				PhotoSyncApp.activeServiceConfiguration = configuration
			}
		}

		// No configuration could be found or created, so the unconfigured-service broadcast takes
		// over and the settings configuration is cleared.
		if (PhotoSyncApp.activeServiceConfiguration == null) {
			PhotoSyncApp.settingsServiceConfiguration = null

			val intent = Intent("com.elsavo.photosync.sendunconfiguredservice-broadcast")
			PhotoSyncApp.appContext.sendBroadcast(intent);
		} else {
			val serviceConfig = PhotoSyncApp.activeServiceConfiguration
			if (serviceConfig != null) {
				// From here on, service is the configuration's own service, which can differ from
				// PhotoSyncApp.activeService; the checks below use this one.
				service = serviceConfig.service.target as PhotoSyncService

				var needsConfiguration = false
				if (service.title.lowercase() == "filesservice") {
					// For the Files service, an unwritable destination forces folder selection
					// even when a target folder is already stored.
					val filesRESTClient = FilesRESTClient(serviceConfig)
					needsConfiguration = !filesRESTClient.isDestinationFolderWritable
				}


				// The transfer starts directly only when no folder prompt is requested, the target
				// folder is non-empty, and the destination is writable.
				if (!serviceConfig.selectFolder && serviceConfig.targetFolder.length != 0 && !needsConfiguration) {
					// now check if we need to start the premium restriction options choice screen
					startWebServiceSendHUD()
				} else { // destination folder and/or quality needs configuration
					try {

						val changeFragmentClassName = service.captionChangeFragement
						// If the caption fragment name is null or the fragment is detached,
						// nothing opens. An empty name falls through to the folder browser.
						if (changeFragmentClassName != null && activity != null) {
							if (changeFragmentClassName.isNotEmpty()) { // this service has a separate screen to set meta data
								// start this screen before the transfer
								val bundle = Bundle()
								bundle.putString("fragment", changeFragmentClassName)
								bundle.putBoolean("isTransfer", true)

								val currentActivity = PhotoSyncApp.topMostActivity
								if (currentActivity != null) {
									currentActivity.startTabletAwareActivity(
											CaptionChangeActivity::class.java, this.startCaptionChangeActivityContract, bundle
									)
								}
							} else { // all other services
								// open a screen to select the destination folder
								val bundle = Bundle()
								bundle.putString("fragment", service.remoteFolderBrowserFragment)
								bundle.putBoolean("isTransfer", true)
								bundle.putBoolean("isStartedForResult", true) // this will let the activity know we need to return a result
								// Services that are not folder based browse galleries instead of
								// folders.
								if (!service.isFolderBased) {
									bundle.putString("gallery", "1")
								}

								val currentActivity = PhotoSyncApp.topMostActivity
								if (currentActivity != null) {
									currentActivity.startTabletAwareActivity(
											FolderBrowserActivity::class.java,
											this.selectBeforeTransferContract,
											bundle
									)
								}
							}
						}
					} catch (e: NullPointerException) {
						Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error opening select before transfer window: "))
					}
				}
			}
		}
	}

	protected fun startWebServiceSendHUD(serviceTitle: String? = null) {
		if (serviceTitle != null) {
			PhotoSyncApp.activeService = AppPreferences.serviceWithName(serviceTitle)
		}

		// With isRelease40 the pro restriction check is skipped entirely.
		if (PhotoSyncPrefs.isRelease40) {
			startWebServiceSendProcessAfterProCheck()
		} else {
			val activeService = PhotoSyncApp.activeService
			if (activeService != null) {
				// With forced restrictions a quality choice is broadcast instead of sending, and
				// the send resumes from that choice.
				if (PhotoSyncPrefs.forceProRestrictions(activeService)) {
					val intent = Intent("com.elsavo.photosync.transferqualitychoice-send")
					PhotoSyncApp.appContext.sendBroadcast(intent)
				} else {
					startWebServiceSendProcessAfterProCheck()
				}
			}
		}
	}

	protected fun lowQualityChosen() {
		// Once the confirmation preference is set, low quality transfers start without asking.
		if (!PhotoSyncPrefs.getBoolPreference("pref_key_quality_settings_confirmation", false)) {
			val messageBundle = Bundle()
			messageBundle.putString("ttitle", resourceTranslation(R.string.confirm_transfer_quality))
			messageBundle.putString("tmessage", resourceTranslation(R.string.confirm_transfer_quality_desc))
			messageBundle.putString("tpositive", resourceTranslation(R.string.yes))
			messageBundle.putString("tnegative", resourceTranslation(R.string.no))
			messageBundle.putInt("dialogtype", 0)

			if (activity != null) {
				activity!!.startAlertDialogFor(confirmLowQualityResultContract, messageBundle)
			}
		} else {
			startWebServiceSendProcessAfterProCheck()
		}
	}

	/**
	 * Does nothing without an active service or while detached from the activity.
	 */
	protected fun startWebServiceSendProcessAfterProCheck() {
		val service = PhotoSyncApp.activeService
		if (service != null) {
			Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "Start web service send HUD for service " + service.title)

			val hudBundle = Bundle()
			hudBundle.putString("service", service.title)
			if (activity != null) {
				activity!!.startHUDFor(HUDSending::class.java, emptyResultContract, hudBundle)
			}
		}
	}
}
