/*
 * Shows camera transfer progress as a preference list, with one section per enabled target (local
 * and remote), each holding an overview row and one row per queued item. addEntries builds the
 * list from the CameraQueueManager queues and is called again whenever the queue size changes or
 * the queue empties. Per-item callbacks find a row by the item's key and update it in place on
 * uiScope. The fragment is registered as a queue listener from onViewCreated until onDestroy, and
 * all row updates go through the shared root screen, so they do nothing while root is null.
 */
package com.elsavo.photosync.camera.fragments

import android.content.SharedPreferences
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.formattedFileSize
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.camera.listeners.TransferQueueListener
import com.elsavo.photosync.camera.queues.CameraQueueManager
import com.elsavo.photosync.data.CameraQueueItem
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomTransferProgressPreference

import kotlinx.coroutines.launch

class CameraTransferFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener, TransferQueueListener {
    companion object {
        val TAG: String = "CameraTransferFragment"
    }

    /**
     * The three shortcut values stay -1 only when no arguments Bundle is present; a Bundle that
     * lacks a key yields 0 from getLong.
     */
    private var shortcut_id: Long = -1
    private var shortcut_service: Long = -1
    private var shortcut_serviceconfiguration: Long = -1
    var selectedPreference: CustomSelectablePreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            shortcut_id = it.getLong("shortcut_id")
            shortcut_service = it.getLong("shortcut_service")
            shortcut_serviceconfiguration = it.getLong("shortcut_serviceconf")
        }
        allowDividerAfterLastItem = false
        // Building the hierarchy here means root already exists when onViewCreated registers the
        // queue listener.
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Stores the new screen in the inherited root field so later callbacks can rebuild or search
     * it; returns null and leaves root untouched when no activity is attached.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.apply {
                addEntries(this)
            }
            return root
        }
        return null
    }

    /**
     * Callers may run this many times; removeAll clears the screen first so rows are never
     * duplicated.
     */
    override fun addEntries(root: PreferenceScreen) {
        activity?.let { activity ->
            root.removeAll()

            // Both sections can appear together; when a target is disabled its overview row is
            // absent, and later lookups by key return null.
            if (PhotoSyncPrefs.cameraHasLocalTarget) {
                val localCategory = CustomPreferenceCategory(activity).apply {
                    setTitle(R.string.local)
                }
                root.addPreference(localCategory)

                CustomPreference(activity).apply {
                    layoutResource = R.layout.preference_custom_progress_overview
                    title = resourceTranslation(R.string.transferred)
                    key = "localOverview"
                    // The summary shows completed against maximum size, e.g. 3 completed out of a
                    // maximum of 10 fills n_of_m with 3 and 10.
                    summary = String.format(
                        resourceTranslation(R.string.n_of_m),
                        CameraQueueManager.localQueue.getCompleted(),
                        CameraQueueManager.localQueue.getMaxSize()
                    )
                }.run {
                    root.addPreference(this)
                }
                // Local rows are always shown as waiting, whatever their real state; they get no
                // icon, no retry listener and no status switch.
                for (it in CameraQueueManager.localQueue.queueItems()) {
                    val preference = CustomTransferProgressPreference(activity).apply {
                        title = it.displayName
                        // Row keys are the prefix plus the full path, so the same file can have
                        // both a local and a remote row; callbacks find rows only when item.key
                        // equals one of these strings.
                        key = "local" + it.fullpath
                        setTransferStatus(resourceTranslation(R.string.waiting), false)
                    }
                    root.addPreference(preference)
                }
            }

            if (PhotoSyncPrefs.cameraHasRemoteTarget) {
                val remoteCategory = CustomPreferenceCategory(activity).apply {
                    title = String.format(resourceTranslation(R.string.remote_title), PhotoSyncPrefs.cameraRemoteTargetDescription)
                }
                root.addPreference(remoteCategory)

                CustomPreference(activity).apply {
                    layoutResource = R.layout.preference_custom_progress_overview
                    title = resourceTranslation(R.string.transferred)
                    key = "remoteOverview"
                    summary = String.format(
                        resourceTranslation(R.string.n_of_m),
                        CameraQueueManager.remoteQueue.getCompleted(),
                        CameraQueueManager.remoteQueue.getMaxSize()
                    )
                }.run {
                    root.addPreference(this)
                }

                // Remote rows are built from allItems(), so finished and failed items stay listed
                // along with pending ones.
                for (it in CameraQueueManager.remoteQueue.allItems()) {
                    val preference = CustomTransferProgressPreference(activity).apply {
                        title = it.displayName
                        key = "remote" + it.fullpath

                        icon = BitmapDrawable(activity.resources, it.squareThumbnail)

                        // Retry first marks the item as waiting and resets its row on uiScope,
                        // then asks the remote queue to run again.
                        retryButtonClickListener = View.OnClickListener { v: View? ->
                            it.setStatusWaiting()
                            uiScope.launch {
                                setTransferStatus(resourceTranslation(R.string.waiting), false)
                                hideRetryButton()
                            }
                            CameraQueueManager.remoteQueue.run { retry() }
                        }

                        // display current transferstatus
                        // 0: waiting
                        // 1: in progress
                        // 2: finished
                        // 99: finished with error
                        when (it.transferStatus) {
                            0L -> setTransferStatus(resourceTranslation(R.string.waiting), false)
                            // Status 1 with progress -1 shows waiting, progress 1 shows done, and
                            // any other value shows the byte count. For example, size 2000 at
                            // progress 0.25 gives 500 of 2000, and toLong truncates any fraction.
                            1L -> {
                                if (it.progress == -1f) {
                                    setTransferStatus(resourceTranslation(R.string.waiting), false)
                                }
                                else {
                                    if (it.progress == 1f) {
                                        setTransferStatus(resourceTranslation(R.string.done), false)
                                    } else {
                                        setTransferProgress(it.progress, String.format("%1\$s von %2\$s \u00fcbertragen",
                                            formattedFileSize(((it.size * it.progress).toLong())),
                                            formattedFileSize(it.size)
                                        ))
                                    }
                                }
                            }
                            2L -> setTransferStatus(resourceTranslation(R.string.done), false)
                            // Status values not listed in the when leave the row as it was built.
                            99L -> setTransferStatus(it.errorMessage, true)
                        }
                    }
                    root.addPreference(preference)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the removal in onDestroy, so callbacks can arrive from view creation until
        // the fragment is destroyed.
        CameraQueueManager.addTransferQueueListener(this)
    }

    override fun onDestroy() {
        CameraQueueManager.removeTransferQueueListener(this)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The home action assumes the host activity is a CustomSettingsActivity; the cast
            // throws for any other host.
            activity?.let {
                (it as CustomSettingsActivity).popOrClose()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.transfer_progress), true, false)
        // Registered on resume and unregistered on pause, so preference changes are only delivered
        // while visible; the handler does nothing.
        this.preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this);
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Any change in queue size rebuilds the whole list, because rows for added or removed items
     * cannot be patched in place.
     */
    override fun onQueueSizeChanged(currentSize: Long, cumulatedSize: Long) {
        uiScope.launch {
            root?.apply { addEntries(this) }
        }
    }

    override fun onQueueEmpty() {
        uiScope.launch {
            root?.apply { addEntries(this) }
        }
    }

    /**
     * The row update is launched again inside the outer launch. A null error message leaves the
     * old status text, but the retry button is still shown.
     */
    override fun onQueueError(item: CameraQueueItem, error: Error) {
        uiScope.launch {
            root?.apply {
                (findPreference(item.key) as CustomTransferProgressPreference?)?.apply {
                    uiScope.launch {
                        error.run {
                            message?.let { setTransferStatus(it, true) }
                        }
                        showRetryButton()
                    }
                }
            }
        }
    }

    /**
     * Resets the row to zero bytes of the item's full size when a transfer begins.
     */
    override fun onQueueItemStart(item: CameraQueueItem) {
        uiScope.launch {
            root?.apply {
                (findPreference(item.key) as CustomTransferProgressPreference?)?.apply {
                    setTransferProgress(0f, String.format("%1\$s von %2\$s \u00fcbertragen",
                        formattedFileSize(0),
                        formattedFileSize(item.size)
                    ))
                }
            }
        }
    }

    /**
     * Marks the row done, then refreshes both overview counts; the safe calls skip any overview
     * whose section was not built.
     */
    override fun onQueueItemFinish(item: CameraQueueItem) {
        uiScope.launch {
            root?.apply {
                (findPreference(item.key) as CustomTransferProgressPreference?)?.apply {
                    setTransferStatus(resourceTranslation(R.string.done), false)
                }
                ((findPreference("localOverview") as CustomPreference?)?.apply {
                    summary = String.format(resourceTranslation(R.string.n_of_m), CameraQueueManager.localQueue.getCompleted(), CameraQueueManager.localQueue.getMaxSize())
                })
                ((findPreference("remoteOverview") as CustomPreference?)?.apply {
                    summary = String.format(resourceTranslation(R.string.n_of_m), CameraQueueManager.remoteQueue.getCompleted(), CameraQueueManager.remoteQueue.getMaxSize())
                })
            }
        }
    }

    /**
     * Uses the same byte arithmetic as addEntries. For example, size 4000 at progress 0.5 shows
     * 2000 of 4000, so the text matches what a rebuild would show.
     */
    override fun onQueueItemProgress(item: CameraQueueItem, progress: Float) {
        uiScope.launch {
            root?.apply {
                (findPreference(item.key) as CustomTransferProgressPreference?)?.apply {
                    setTransferProgress(progress, String.format("%1\$s von %2\$s \u00fcbertragen",
                        formattedFileSize(((item.size * progress).toLong())),
                        formattedFileSize(item.size)
                    ))
                }
            }
        }
    }

}
