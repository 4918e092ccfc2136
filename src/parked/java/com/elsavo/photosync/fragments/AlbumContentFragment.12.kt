package com.elsavo.photosync.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import com.google.android.play.core.review.ReviewManagerFactory
import com.elsavo.android.Foreground
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.menu.CustomMenuItem
import com.elsavo.menu.CustomMenuPopup
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.HUDSending
import com.elsavo.photosync.activities.LocalFolderSelectionActivity
import com.elsavo.photosync.activities.MediaContextActivity
import com.elsavo.photosync.activities.PhotoSyncMainBaseActivity
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.listeners.ActionListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fragment that lists the media of the active album and builds its selection menu. It is also a
 * java.util.Observer and supplies the grid settings.
 */
class AlbumContentFragment()
    : AlbumContentBaseFragment(),  Observer, AlbumContentGridSettings {

    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private var adapter: AlbumContentAdapter? = null

    /**
     * When true, the delete confirmation counts one item instead of the size of the current
     * selection.
     */
    private var delete_singleitem = false
    


    fun openContextMenu()
    {
        // requireActivity would throw once the fragment is detached, so the menu is never built
        // without an activity.
        if (this.activity == null) return

        // Create the builder with a Context
        val builder = CustomMenuPopup.Builder(this.requireActivity(), null)
        builder.triggerOnAnchorClick(false)

        // Add CustomMenuItems like you would add items to a Menu.
        val menuItemSelectAll = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.select_all))
        menuItemSelectAll.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        // The ids 15200 to 15207 must match the branches of the click handler below; a renumbered
        // item would silently do nothing.
        menuItemSelectAll.setId(15200)
        // Select All is enabled only while some item is unselected. For example, with 40 items in
        // the album and 40 selected, it is disabled.
        if (PhotoSyncApp.activeAlbumCount != Selections.size())
            menuItemSelectAll.setEnabled(true)
        else
            menuItemSelectAll.setEnabled(false)
        val menuItemDeselectAll = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.deselect_all))
        menuItemDeselectAll.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemDeselectAll.setId(15201)
        if (Selections.size() != 0)
            menuItemDeselectAll.setEnabled(true)
        else
            menuItemDeselectAll.setEnabled(false)
        val menuItemSelectRange = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.select_range))
        menuItemSelectRange.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemSelectRange.setId(15202)
        val menuItemMarkAllSynced = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.mark_all_synced))
        menuItemMarkAllSynced.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemMarkAllSynced.setId(15203)
        // Offered only while there are new objects, since marking all as synced would otherwise
        // change nothing.
        if(PhotoSyncApp.newObjectCount != 0)
            menuItemMarkAllSynced.setEnabled(true)
        else
            menuItemMarkAllSynced.setEnabled(false)
        val menuItemMarkSelectedSynced = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.mark_selected_synced))
        menuItemMarkSelectedSynced.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemMarkSelectedSynced.setId(15204)
        if(Selections.size() != 0)
            menuItemMarkSelectedSynced.setEnabled(true)
        else
            menuItemMarkSelectedSynced.setEnabled(false)
        val menuItemMarkSelectedUnsynced = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.mark_selected_unsynced))
        menuItemMarkSelectedUnsynced.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemMarkSelectedUnsynced.setId(15205)
        if(Selections.size() != 0)
            menuItemMarkSelectedUnsynced.setEnabled(true)
        else
            menuItemMarkSelectedUnsynced.setEnabled(false)
        val menuItemDeleteSelected = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.delete_selected))
        menuItemDeleteSelected.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemDeleteSelected.setId(15206)
        if(Selections.size() != 0)
            menuItemDeleteSelected.setEnabled(true)
        else
            menuItemDeleteSelected.setEnabled(false)

        val menuItemMoveSelected = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.move_selected))
        menuItemMoveSelected.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemMoveSelected.setId(15207)
        if(Selections.size() != 0)
            menuItemMoveSelected.setEnabled(true)
        else
            menuItemMoveSelected.setEnabled(false)

        // Items appear in the order added, with a separator between each pair.
        builder.addMenuItem(menuItemSelectAll)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemDeselectAll)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemSelectRange)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemMarkAllSynced)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemMarkSelectedSynced)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemMarkSelectedUnsynced)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemDeleteSelected)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemMoveSelected)

        builder.setMinWidth(PhotoSyncApp.px(320))
        builder.setHeight(PhotoSyncApp.getIntegerDimen(R.dimen.modify_selection_menu_height))

        builder.setOnClick(object: CustomClickCallbackInterface {
            override fun call(view: View, id: Int) {
                when (id) {
                    // select all
                    15200 -> {
                        // The enabled state and counts are checked again at click time, because
                        // the selection can change between building the menu and the tap.
                        if (view.isEnabled && PhotoSyncApp.activeAlbumCount != Selections.size()) {
                            if(this@AlbumContentFragment.activity != null)
                                (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                            // Selecting a whole bucket can be slow, so it runs off the main
                            // thread. Only entries with isMedia set are selected.
                            Thread {
                                val bucketSelect = VisualMediaStore.getBucketWithId(PhotoSyncApp.getActiveAlbumID())
                                val bucketMedia = VisualMediaStore.getMediaForBucket(bucketSelect)

                                for (i in bucketMedia) {
                                    if (i.isMedia) {
                                        Selections.setSelected(i, true)
                                    }
                                }
                                // The redraw is sent once, after the loop, so the grid repaints a
                                // single time rather than once per item.
                                val intentRedraw = Intent("com.elsavo.photosync.redraw")
                                PhotoSyncApp.getAppContext().sendBroadcast(intentRedraw)
                                if(this@AlbumContentFragment.activity != null)
                                    (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.endWaitingHUD()
                            }.start()
                        }
                    }
                    // deselect all
                    15201 -> {
                        if (view.isEnabled && Selections.size() != 0) {
                            if(this@AlbumContentFragment.activity != null)
                                (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                            // The HUD is started on the calling thread before the task is launched
                            // on the Default dispatcher.
                            defaultScope.launch {
                                deselectAllTask()
                            }
                        }
                    }
                    // select range
                    15202 -> {
                        if (view.isEnabled) {
                            selectRange(this@AlbumContentFragment.resources.getString(R.string.select_range_description))
                        }
                    }
                    // mark all synced
                    15203 -> {
                        if (view.isEnabled && PhotoSyncApp.newObjectCount != 0) {
                            if(this@AlbumContentFragment.activity != null)
                                (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                            defaultScope.launch {
                                markAllSyncedTask()
                            }
                        }
                    }
                    // mark selected synced
                    15204 -> {
                        if (view.isEnabled) {
                            if(this@AlbumContentFragment.activity != null)
                                (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                            PhotoSyncPrefs.markObjectsSynced(Selections.getSelections(), markSyncedListener() as ActionListener)
                        }
                    }
                    // mark selected unsynced
                    15205 -> {
                        if (view.isEnabled) {
                            if(this@AlbumContentFragment.activity != null)
                                (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                            PhotoSyncPrefs.markObjectsNew(Selections.getSelections(), markNewListener() as ActionListener)
                        }
                    }
                    // delete selected
                    15206 -> {
                        if (view.isEnabled) {
                            // Deletion is not done here. The broadcast with PARAM_SINGLEITEM false
                            // tells its receiver to act on the whole selection.
                            val deleteMediaIntent = Intent("com.elsavo.photosync.deletemedia-broadcast")
                            deleteMediaIntent.putExtra(MediaContextActivity.PARAM_SINGLEITEM, false)
                            PhotoSyncApp.getAppContext().sendBroadcast(deleteMediaIntent)
                        }
                    }
                    // move selected
                    15207 -> {
                        if (view.isEnabled) {
                            moveAction()
                        }
                    }
                }
            }
        })

        builder.build().show()
    }


    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        activity?.let {
            // The top-most activity is recorded before super.onResume, so anything run during
            // resume already sees this activity.
            PhotoSyncApp.topMostActivity = it
        }
        super.onResume()
        
        activity?.let {
			// Both flags are read first and then cleared, so each pending refresh or redraw is
			// acted on at most once.
			var needsRefresh = PhotoSyncApp.isRefreshNeeded()
			val needsRedraw = PhotoSyncApp.isRedrawNeeded()

			// An empty list forces a refresh. A null adapter or null entries leave the flag as
			// read.
			adapter?.entries?.let {
			    if (it.isEmpty()) {
                    needsRefresh = true
                }
            }

			PhotoSyncApp.setRedrawNeeded(false)
            PhotoSyncApp.setRefreshNeeded(false)

            // Only one of these runs. A pending receive bucket or media-store update wins over a
            // refresh, and a refresh wins over a plain redraw.
            if (PhotoSyncApp.getReceiveBucket() != null || PhotoSyncPrefs.isMediaStoreUpdateNeeded) {
                // The rescan runs synchronously between showing and hiding the refresh status.
                showRefreshStatus()
                VisualMediaStore.rescan()
                hideRefreshStatus()
            } else if (needsRefresh) {
                this.refresh()
            } else if (needsRedraw) {
                val intentRedraw = Intent("com.elsavo.photosync.redraw")
                PhotoSyncApp.getAppContext().sendBroadcast(intentRedraw)
            }

            // use this chance to check if there is an autotransfer running and needs
            // to be picked up by the Autotransfer HUD
            if (AutotransferManager.getRunningAutotransfer() != null) {
                // While an autotransfer is running, the sending HUD is reopened only if a send is
                // actually in progress.
                if (PhotoSyncApp.isSending()) {
                    val sendIntent = Intent(it, HUDSending::class.java)
                    sendIntent.putExtra("wakefromautotransfer", true)
                    startActivity(sendIntent)
                }
            } else {
                // Check if there is an independent transfer running that needs to be picked up
                if (PhotoSyncApp.isSending() && PhotoSyncApp.sendManager != null) {
                    // A transfer started outside autotransfer is restored, and the HUD is told
                    // which service it uses.
                    PhotoSyncApp.sendManager?.let { sendManager->

                        val sendIntent = Intent(it, HUDSending::class.java)
                        sendIntent.putExtra("restoreBackgroundTransfer", true)
                        sendIntent.putExtra("service", sendManager.sendService.title)
                        startActivity(sendIntent)
                    }
                }
            }

            // Network work for resume runs on the IO dispatcher and receives the current activity.
            networkScope.launch {
                onResumeNetworkTask(it)
            }

            // Check if we need to start the in-app review
            uiScope.launch {
                // The review is requested once, after at least 4 successful transfers. The check
                // flag is cleared before the request, so a failed request is not retried.
                if (PhotoSyncPrefs.checkForSuccessfulTransfers() && PhotoSyncPrefs.successfulTransfers >= 4) {
                    PhotoSyncPrefs.setCheckForSuccessfulTransfers(false)

                    this@AlbumContentFragment.activity?.let {
                        val manager = ReviewManagerFactory.create(it);
                        val request = manager.requestReviewFlow();
                        request.addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // We got the ReviewInfo object
                                val reviewInfo = task.result
                                // The review flow needs the ReviewInfo from the completed request,
                                // so it is launched only when that task succeeds.
                                val flow = manager.launchReviewFlow(it, reviewInfo)
                                flow.addOnCompleteListener { _ ->
                                }
                            }
                        }
                    }
                }
            }
		}

        // On R and newer, in the foreground and without media management access, broadcast to remove the Marked for Deletion flags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Foreground.isForeground() && !PhotoSyncApp.mediaManagementAvailable) {
            val removeFlagsIntent = Intent("com.elsavo.photosync.removemarkedfordeletion")
            PhotoSyncApp.getAppContext().sendBroadcast(removeFlagsIntent)
        }
    }


    protected fun deleteMessage()
    {
        if(this.activity != null)
        {
            // Write-protected items take precedence. The user is asked to change write permission
            // instead of confirming the deletion.
            if(Selections.writeProtectedItemExists())
            {
                val bundle = Bundle()
                bundle.putString("ttitle", R.string.warning.resourceTranslation())
                bundle.putString("tmessage", R.string.external_sd_access_delete_description.resourceTranslation())
                bundle.putString("tpositive", R.string.change.resourceTranslation())
                bundle.putString("tnegative", R.string.cancel.resourceTranslation())
                bundle.putInt("dialogtype", 0)

                activity?.startAlertDialogFor(changeWritePermissionResultContract, bundle)
            }
            else
            {
                // A single-item delete always reports 1, whatever the size of the selection.
                val numItems = if (delete_singleitem) 1 else Selections.size()

                val bundle = Bundle()
                bundle.putString("ttitle", R.string.delete_media_files.resourceTranslation())
                // The plural form is chosen by count and then filled in. For example, numItems = 3
                // picks the "other" form and inserts 3.
                val messageDelete = String.format(resources.getQuantityString(R.plurals.delete_media_files_message, numItems), numItems)
                bundle.putString("tmessage", messageDelete)
                bundle.putString("tpositive", R.string.yes.resourceTranslation())
                bundle.putString("tnegative", R.string.no.resourceTranslation())
                bundle.putInt("dialogtype", 0)

                activity?.startAlertDialogFor(deleteMediaFilesResultContract, bundle)
            }
        }
    }

    protected fun moveAction() {
        // The bundle is empty. The chosen folder comes back through localFolderSelectionContract.
        val bundle = Bundle()
        activity?.let {
            it.startTabletAwareActivity(LocalFolderSelectionActivity::class.java, localFolderSelectionContract, bundle)
        }
    }


    private inner class AlbumStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any broadcast received here refreshes the album status; the intent's contents are
            // ignored.
            setAlbumStatus()
        }
    }

    private inner class BrowseFromComputerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }
 }
