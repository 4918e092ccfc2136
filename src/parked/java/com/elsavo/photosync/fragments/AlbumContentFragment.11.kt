package com.elsavo.photosync.fragments

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {

    companion object {
        private lateinit var TAG: String
    }

    private var adapter: AlbumContentAdapter? = null

    internal lateinit var uiScope: CoroutineScope
        private set

    lateinit var showActionMenuContract: ActivityResultLauncher<Intent>
        private set


    protected fun showRefreshStatus() {    // Show animation of swipe refresh layout
        uiScope.launch {
            val v = view
            if (v != null) {
                val swipeRefreshLayout = v.findViewById<SwipeRefreshLayout>(R.id.container)
                if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing) {
                    // Posted rather than set directly, so the spinner change runs after any
                    // pending layout pass; the isRefreshing check avoids queueing a redundant
                    // post.
                    swipeRefreshLayout.post { swipeRefreshLayout.isRefreshing = true }
                }
            }
        }
    }

    protected fun changeSelectionStatus() {
        try {
            val activity = activity
            if (activity != null) {
                // An empty bucket clears both title and info and returns before the adapter is
                // dereferenced below.
                if (MediaBucket.getCount() == 0) {
                    (activity as PhotoSyncMainActivity).setAlbumTitle("")
                    (activity as PhotoSyncMainActivity).setAlbumInfo("")
                    return
                }
                // A null adapter throws here; the NullPointerException is caught below, and
                // nothing is logged when it has no message.
                val filecount = adapter!!.itemCount
                // The chosen plural format takes three values in order: file count, selected count
                // and new count. Filters 64, 128 and any unknown value all fall back to the "all"
                // format.
                val statusFormat = when (PhotoSyncPrefs.viewFilter) {
                    1 -> resources.getQuantityString(R.plurals.album_photos_status, filecount)
                    4 -> resources.getQuantityString(R.plurals.album_videos_status, filecount)
                    2 -> resources.getQuantityString(R.plurals.album_raw_status, filecount)
                    8 -> resources.getQuantityString(R.plurals.album_jpegs_status, filecount)
                    16 -> resources.getQuantityString(R.plurals.album_pngs_status, filecount)
                    32 -> resources.getQuantityString(R.plurals.album_heic_status, filecount)
                    64, 128 -> resources.getQuantityString(R.plurals.album_all_status, filecount)
                    else -> resources.getQuantityString(R.plurals.album_all_status, filecount)
                }
                (activity as PhotoSyncMainActivity).setAlbumInfo(String.format(statusFormat,
                        filecount,
                        adapter!!.selectedFileCount, adapter!!.newCount))
            }
        } catch (npe: NullPointerException) {
            if (npe.message != null) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + npe.message)
            }
        }

    }

    protected fun setAlbumStatus() {
        try {
            val activity = activity
            if (activity != null) {
                val mediaBucket = activeMediaBucket
                if (mediaBucket != null) {
                    val filecount = bucketSize
                    val statusFormat = when (PhotoSyncPrefs.viewFilter) {
                        1 -> resources.getQuantityString(R.plurals.album_photos_status, filecount)
                        4 -> resources.getQuantityString(R.plurals.album_videos_status, filecount)
                        2 -> resources.getQuantityString(R.plurals.album_raw_status, filecount)
                        8 -> resources.getQuantityString(R.plurals.album_jpegs_status, filecount)
                        16 -> resources.getQuantityString(R.plurals.album_pngs_status, filecount)
                        32 -> resources.getQuantityString(R.plurals.album_heic_status, filecount)
                        64, 128 -> resources.getQuantityString(R.plurals.album_all_status, filecount)
                        else -> resources.getQuantityString(R.plurals.album_all_status, filecount)
                    }

                    if (adapter != null) {
                        // An empty bucket shows zeros. Otherwise new files are those not yet sent,
                        // e.g. 10 files with 3 sent shows 7 new.
                        if (filecount == 0) {
                            (activity as PhotoSyncMainActivity).setAlbumInfo(String.format(statusFormat, 0, 0, 0))
                        } else {
                            (activity as PhotoSyncMainActivity).setAlbumInfo(String.format(statusFormat,
                                    filecount,
                                    adapter!!.selectedFileCount,
                                    filecount - mediaBucket.sentFileCount))
                        }
                    } else {
                        (activity as PhotoSyncMainActivity).setAlbumInfo(String.format(statusFormat, 0, 0, 0))
                    }

                    if (PhotoSyncPrefs.isWebSharingEnabled) {
                        (activity as PhotoSyncMainActivity).setWebSharingInfo(String.format(resources.getString(R.string.websharing_info), "http://" + PhotoSyncApp.currentIpAddress + ":" + PhotoSyncPrefs.webServerPort))
                    } else {
                        (activity as PhotoSyncMainActivity).setWebSharingInfo(resources.getString(R.string.status_web_off))
                    }


                } else {
                    (activity as PhotoSyncMainActivity).setAlbumTitle("")
                    (activity as PhotoSyncMainActivity).setAlbumInfo("")
                }
            }
        } catch (npe: NullPointerException) {
            // Fragment resources throw IllegalStateException when the fragment is not attached, so
            // both failures are logged instead of crashing the status update.
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Set album status: "))
        } catch (npe: IllegalStateException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Set album status: "))
        }

    }

    protected fun setAlbumTitle() {
        try {
            val activity = activity
            if (activity != null) {
                // In local view mode 1, a fixed translated title replaces the album name.
                if (PhotoSyncPrefs.localViewMode == 1) {
                    (activity as PhotoSyncMainActivity).setAlbumTitle(R.string.view.resourceTranslation())
                    return
                }
                val title = PhotoSyncApp.activeAlbumName
                // A null album name leaves the title already shown unchanged.
                if (title != null) {
                    (activity as PhotoSyncMainActivity).setAlbumTitle(title)
                }
            }
        } catch (npe: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Set album title: "))
        } catch (npe: IllegalStateException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Set album title: "))
        }

    }

    fun showActionMenu() {
        val activity = activity
        if (activity != null) {
            val actionMenu = Intent(activity, ActionMenu::class.java)
            // The download flag is reset before every launch, so the menu never opens with a stale
            // download state from an earlier call.
            PhotoSyncApp.actionMenuDownload = false
            // The action menu receives orientation 0, this caller's tag and the active album id.
            actionMenu.putExtra("orient", 0)
            actionMenu.putExtra("caller", "PhotoSync")
            actionMenu.putExtra("bucket", PhotoSyncApp.activeAlbumID)
            startActivity(actionMenu)
        }
    }

}
