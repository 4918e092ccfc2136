package com.elsavo.photosync.fragments

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import com.elsavo.android.Foreground
import com.elsavo.extensions.startHUDFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.HUDCrossTransfer
import com.elsavo.photosync.activities.HUDSending
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONObject

abstract class RemoteFileBrowserFragment : AlbumContentBaseFragment(),
    RemoteContentGridSettings,
    ActionBar.OnNavigationListener,
    AbstractPhotoSyncTransferClient.DeleteFileListener {

    var history: ArrayList<RemoteFile> = ArrayList()
        protected set
    protected var historyBackup: ArrayList<RemoteFile>? = null

    /* Flag that derived classes can change */
    protected var showIcon: Boolean = true

    /* Additional information, e.g. whether more content is to come */
    private var additionalInformation: JSONObject = JSONObject()

    /**
     * A missing key counts as no more content to come.
     */
    private val moreToCome: Boolean
        get() = additionalInformation.optBoolean("moreToCome", false)

    /* Configuration of the connected service, stores the view settings and the path history */
    private var serviceConfiguration: ServiceConfiguration? = null

    /* This is the listener for when there is any error loading directory contents */
    lateinit var loadDirectoryErrorResultContract: ActivityResultLauncher<Intent>

    /* This is the listener for when the USB camera is disconnected */
    lateinit var usbCameraDisconnectedContract: ActivityResultLauncher<Intent>

    /* This is the listener for the delete message */
    lateinit var deleteMessageResultContract: ActivityResultLauncher<Intent>

    /* This is the listener for the history result */
    lateinit var historyResultContract: ActivityResultLauncher<Intent>

    /* This is the listener for whenever the fragment wants to do something when a HUD is done, but doesn't expect a result */
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>

    /* This is the listener for the trial result */
    lateinit var trialResultContract: ActivityResultLauncher<Intent>

    /* The selectBeforeTransfer Result Contract needs to be available for its children to launch */
    val selectBeforeTransferContract: ActivityResultLauncher<Intent>

    /* We need a default scope for running asynchronous tasks */
    private val defaultScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    protected val uiScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /* Listener for the app going to foreground or background */
    var foregroundListener: Foreground.Listener

    /**
     * Reload the directory listing
     */
    protected open fun reloadDirectory(appendData: Boolean) {
        // The save runs on a background thread and is not awaited, so the progress indicator can
        // appear before the history is written.
        defaultScope.launch {
            /* Persist the current dirHistory and drop the backup */
            saveDirHistory()
        }

        showProgress()
    }

    /**
     * Indicates if any errors occurred during the current loading of data
     */
    protected var loaderException: Exception? = null

    /**
     * Retrieves the current history/back-navigation directory list
     */
    fun getDirHistory(): ArrayList<RemoteFile> {
        return history
    }

    /**
     * Sets the current history/back-navigation directory list
     * @param value List of RemoteFile objects
     */
    fun setDirHistory(value: ArrayList<RemoteFile>) {
        // Only the first change after a save or restore records a backup, so restoreDirHistory
        // undoes every change since then, not just the latest one.
        if (historyBackup == null) {
            historyBackup = history
        }
        history = value
    }

    fun changeToRootFolder() {
        if (getDirHistory().size > 1) {
            // Keeps only the first entry, e.g. [root, a, b] becomes [root]. The copy is needed
            // because subList is a view of the old list, which setDirHistory may keep as the
            // backup. With one entry or none, nothing changes and no backup is taken.
            setDirHistory(ArrayList(getDirHistory().subList(0, 1)))
        }
    }

    fun appendDirHistoryEntry(f: RemoteFile) {
        if (historyBackup == null) {
            historyBackup = history
        }
        history.add(f)
    }

    fun restoreDirHistory() {
        if (historyBackup != null) {
            // Returns to the list as it was before the first change since the last save or
            // restore. The backup is cleared either way, so a second call leaves history
            // unchanged.
            history = historyBackup as ArrayList<RemoteFile>
        }
        historyBackup = null
    }

    open fun saveDirHistory() {
        // Saving commits the current history, so there is nothing left to restore afterwards.
        historyBackup = null
        val dirHistoryArray = JSONArray()

        for (file in history) {
            dirHistoryArray.put(file.jsonRepresentation)
        }

		// Without a service configuration the history is not persisted, but the backup has still
		// been dropped.
		serviceConfiguration?.apply {
			remotePathHistory = dirHistoryArray.toString()
			save()
		}
    }

    protected fun startWebServiceCrossTransferHUD() {
        /* We may be transferring between two web services */
        stopThumbnailGeneration()
		// Both an active source service and a cross target service are needed. If either is
		// missing, the HUD is not started and only a debug line is logged.
		PhotoSyncApp.activeService?.apply activeService@{
			PhotoSyncApp.crossTargetService?.run {
				/* Start the HUD */
				Logger.getLogger(AlbumContentFragment.TAG)
					.debug(PhotoSyncApp.logInfo + "Start web service cross transfer HUD for service ${this@activeService.title}")
				val bundle = Bundle().apply {
					// The label selects the active service's title as the source; the unlabelled
					// title below belongs to the cross target service.
					putString("source", this@activeService.title)
					putString("destination", title)
				}

				activity?.startHUDFor(HUDCrossTransfer::class.java, emptyResultContract, bundle)
			} ?: run {
				/* There is no valid destination target service for transfer, or no activity */
				Logger.getLogger(AlbumContentFragment.TAG)
					.debug(PhotoSyncApp.logInfo + "Cannot start web service send HUD because there is no cross transfer service")
			}
		} ?: run {
			/* There is no valid source service for transfer */
			Logger.getLogger(AlbumContentFragment.TAG)
				.debug(PhotoSyncApp.logInfo + "Cannot start web service send HUD because there is no active service")
		}
	}

    /*
     * Stores a changed view layout in the service configuration and reopens the remote content.
     */
    protected fun setViewLayout(layout: String) {
        val currentLayout = serviceConfiguration?.remoteViewMode
        val configuration = serviceConfiguration

        // A value is stored and reapplied only when a configuration exists and the layout actually
        // changes, so picking the current layout does not reload the content.
        if (configuration != null && currentLayout != layout) {
            serviceConfiguration?.apply {
                remoteViewMode = layout
                save()
            }
            openRemoteContent()
        }
    }

    /*
     * Stores a changed file type filter in the service configuration and applies it.
     */
    protected fun setViewFilter(filter: Int) {
        val currentFilter = serviceConfiguration?.filter
        val configuration = serviceConfiguration

        // As with the layout, an unchanged filter or a missing configuration skips both the save
        // and selectFilter.
        if (configuration != null && currentFilter != filter) {
            serviceConfiguration?.apply {
                this.filter = filter
                save()
            }
            selectFilter(filter)
        }
    }

    /*
     * Stores a changed sort order in the service configuration and applies it.
     */
    protected fun setViewOrder(order: String) {
        val currentOrder = serviceConfiguration?.sortFiles
        val configuration = serviceConfiguration

        if (configuration != null && currentOrder != order) {
            serviceConfiguration?.apply {
                sortFiles = order
                save()
            }
            changeSortOrder(order)
        }
    }

    /**
     * Starts the send HUD for the given target album
     */
    private fun startSendHUD(targetAlbumId: String?, targetAlbumName: String?) {
        activity?.apply fragmentActivity@{
            (PhotoSyncApp.sendProvider)?.apply {
                val intent = Intent(this@fragmentActivity, HUDSending::class.java).apply {
                    destinationServiceConfiguration?.let {
                        // The service extra is added only when the provider has a destination
                        // configuration.
                        putExtra("service", it.service.target.title)
                    }
                }

                // The target album is set on the send provider before the HUD activity is started.
                this.targetAlbumId = targetAlbumId
                this.targetAlbumName = targetAlbumName
                this@RemoteFileBrowserFragment.startActivity(intent)
            }
        }
    }

    companion object {
        /**
         * simpleName is nullable, so TAG is nullable too.
         */
        val TAG: String? = RemoteFileBrowserFragment::class.simpleName
        /**
         * Returns null after printing the stack trace when the reflective call fails with any of
         * the caught exceptions; other exceptions reach the caller.
         */
        fun createObject(constructor: Constructor<*>, arguments: Array<Any?>): Any? {
            var `object`: Any? = null

            try {
                `object` = constructor.newInstance(*arguments)
            } catch (e: Fragment.InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: java.lang.InstantiationException) {
                e.printStackTrace()
            }

            return `object`
        }
    }
}
