/*
 * Base activity for the photo browser's main screen: it applies the theme and system bar style,
 * registers activity-result launchers, and builds the overflow menu with its sort, filter and
 * group-by sub-popups. Each popup is built fresh with CustomMenuPopup.Builder. Every item gets a
 * numeric ID, and its icon, title and enabled state come from PhotoSyncPrefs, Selections and the
 * active album in VisualMediaStore; one click callback per popup then dispatches on those IDs.
 * Many actions send app broadcasts through the application context, with the chosen value as an
 * extra. The view mode, aspect and grid/list items write their preference themselves. Calls that
 * reach the album content fragment in R.id.albumcontent are skipped when no such fragment is
 * present.
 */
package com.elsavo.photosync.activities

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startFloatingActivityFor
import com.elsavo.extensions.startHUDFor
import com.elsavo.extensions.styleSystemBars
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.menu.CustomMenuItem
import com.elsavo.menu.CustomMenuItemInterface
import com.elsavo.menu.CustomMenuPopup
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.adapters.SortOrder
import com.elsavo.photosync.fragments.AlbumContentFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import kotlinx.coroutines.launch

/**
 * Open so that the main activity can extend it. showPopupMenu casts this to PhotoSyncMainActivity,
 * so only that subclass can open the overflow menu; any other subclass gets a ClassCastException
 * there.
 */
open class PhotoSyncMainBaseActivity : PhotoSyncAppCompatActivity {
    companion object {
        val TAG: String = "PhotoSyncMainBaseActivity"
    }
    /**
     * Launcher whose callback ignores every result. It is shared by the no-wifi alert (menu ID
     * 10019) and the album info HUD. Being lateinit and assigned only in onCreate, reading it
     * before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>
    private var deletePositionStart: Int = -1
    private var deletePositionEnd: Int = -1
    /**
     * Both constructors forward to PhotoSyncAppCompatActivity; the second passes a content layout
     * ID through unchanged.
     */
    constructor() : super()
    constructor(contentLayoutId: Int) : super(contentLayoutId)
    /**
     * These two items are fields, not locals, so the click callback can retitle the same instance
     * that showPopupMenu configured. showPopupMenu sets their ID, layout, icon and title again on
     * every call, so the titles given here are replaced before the first display.
     */
    protected val squareAspectItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.aspect))
    protected val viewModeItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.switch_to_view_mode))

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, so views created during the base class's
        // onCreate already use it.
        setTheme(PhotoSyncApp.getThemeStyle(0))
        super.onCreate(savedInstanceState)
        this.window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
        // Both calls pass false as the first argument; the second is false only for THEME_DARK and
        // true for every other theme value.
        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
            styleSystemBars(false, false)
        } else {
            styleSystemBars(false, true)
        }
        // Registered during onCreate, before the activity reaches STARTED, as AndroidX requires
        // for registerForActivityResult. The empty lambda drops any result from the dialogs and
        // HUDs launched through it.
        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
        // Every onCreate sends the updateshortcuts broadcast through the application context;
        // nothing here waits for or checks a receiver.
        val intent1 = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
        PhotoSyncApp.getAppContext().sendBroadcast(intent1)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    open fun showPopupMenu(parent: View?) {
        // The unchecked cast makes PhotoSyncMainActivity a precondition of this method; the drawer
        // is closed before the menu is built and shown.
        val that = this as PhotoSyncMainActivity
        that.closeDrawer()
        // The builder keeps items and separators in the order they are added, so the order of the
        // addMenuItem calls below is the on-screen order. Each separator layout is given as a
        // light and dark pair, as every layout in these menus is.
        val builder = CustomMenuPopup.Builder(this, parent)
                .triggerOnAnchorClick(false)
                .setCustomGroupSeparatorResource(R.layout.main_overflow_menu_group_separator_light,
                        R.layout.main_overflow_menu_group_separator_dark)
                .setCustomSeparatorResource(R.layout.main_overflow_menu_separator_light,
                        R.layout.main_overflow_menu_separator_dark)
        val filterItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.group_by))
        filterItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        // ID 10008 opens showGroupByPopup. The item is built for every album but added only for
        // moments albums, further down.
        filterItem.setId(10008)
        filterItem.setIconResource(R.drawable.icon_overflow_groupby)
        filterItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        // The safe cast yields null when the container holds no AlbumContentFragment. editItem
        // then stays disabled, as it also does when the adapter is null or has zero items.
        // Example: an album whose adapter reports 12 items enables Modify selection; an empty one
        // leaves it disabled.
        val fragment = that.getSupportFragmentManager().findFragmentById(R.id.albumcontent) as AlbumContentFragment?
        val editItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.modify_selection))
        editItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        editItem.setId(10004)
        editItem.setIconResource(R.drawable.icon_overflow_modify_selection)
        editItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        (editItem as CustomMenuItemInterface).setEnabled(false)
        if (fragment != null) {
            val adapter = fragment.adapter
            if (adapter != null) {
                if (adapter.getItemCount() > 0) {
                    editItem.setEnabled(true)
                }
            }
        }
        // The upgrade item exists only while advertising is on. Its title is the remove_ads string
        // formatted with the app name. It is added before anything else, so it heads the menu,
        // followed by a group separator.
        if (PhotoSyncPrefs.hasAdvertising()) {
            val addOns = String.format(PhotoSyncApp.getMenuItemString(R.string.remove_ads), PhotoSyncPrefs.appName())
            val upgradeItem = CustomMenuItem(addOns)
            upgradeItem.setId(10006)
            upgradeItem.setLayoutResource(R.layout.upgrade_photosync_menu_item_light, R.layout.upgrade_photosync_menu_item_dark)
            upgradeItem.setCustomTopItemRipple(R.drawable.upgrade_photosync_ripple_menu_item_light, R.drawable.upgrade_photosync_ripple_menu_item_dark)
            upgradeItem.setIconResource(R.drawable.icon_overflow_upgrade_photosync)
            upgradeItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBUpgradePhotoSyncTextColorLight, R.color.TBUpgradePhotoSyncTextColorDark))
            builder.addMenuItem(upgradeItem as CustomMenuItemInterface).addGroupSeparator()
        }
        val infoItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.album_info))
        infoItem.setId(10005)
        infoItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        infoItem.setIconResource(R.drawable.icon_overflow_album_information)
        infoItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        // The camera item is built only when a "camera" service is configured, and added only when
        // isRelease40 is false. With release 40 set, it is configured but never shown, and branch
        // 10018 cannot be reached from this menu.
        if (AppPreferences.serviceWithName("camera") != null) {
            val cameraIntegration = R.string.app_camera.resourceTranslation()
            val cameraItem = CustomMenuItem(cameraIntegration)
            cameraItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
            cameraItem.setId(10018)
            cameraItem.setIconResource(R.drawable.icon_overflow_photosync_camera)
            cameraItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
            // The premium badge shows unless the user has either premium flag. The same two-flag
            // test picks the vertical offset when the popup is shown at the end.
            if (!PhotoSyncPrefs.billingHelper().hasPremium && !PhotoSyncPrefs.billingHelper().hasPremiumCross) {
                cameraItem.setShowPremiumBadge(true)
            }
            if (!PhotoSyncPrefs.isRelease40) {
                builder.addMenuItem(cameraItem as CustomMenuItemInterface).addGroupSeparator()
            }
        }
        // Browse from Computer
        val browseComputerTitle = String.format(PhotoSyncApp.getMenuItemString(R.string.browse_from_computer), PhotoSyncPrefs.appName())
        val browseComputerItem = CustomMenuItem(browseComputerTitle)
        browseComputerItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        browseComputerItem.setId(10019)
        browseComputerItem.setIconResource(R.drawable.icon_overflow_browse_computer)
        browseComputerItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        // Browse from computer follows the same release 40 rule as the camera item; in release 40
        // its branch 10019 cannot be reached from this menu.
        if (!PhotoSyncPrefs.isRelease40) {
            builder.addMenuItem(browseComputerItem as CustomMenuItemInterface).addGroupSeparator()
        }
        // viewModeItem is a field, so these setters run again on the same instance each time the
        // menu opens.
        viewModeItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        viewModeItem.setId(10020)
        // A stored local view mode of 1 makes the item offer select mode; any other value offers
        // view mode. Handler 10020 uses the same test when it flips the mode.
        if (PhotoSyncPrefs.getLocalViewMode() == 1) {
            viewModeItem.setIconResource(R.drawable.icon_overflow_select_mode)
            viewModeItem.setMenuTitle(R.string.switch_to_select_mode.resourceTranslation())
        } else {
            viewModeItem.setIconResource(R.drawable.icon_overflow_view_mode)
            viewModeItem.setMenuTitle(R.string.switch_to_view_mode.resourceTranslation())
        }
        viewModeItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        val sortOrder = String.format(PhotoSyncApp.getMenuItemString(R.string.sort_by), PhotoSyncPrefs.appName())
        val sortByItem = CustomMenuItem(sortOrder)
        sortByItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        sortByItem.setId(10021)
        sortByItem.setIconResource(R.drawable.icon_overflow_sortby)
        sortByItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        val filters = String.format(PhotoSyncApp.getMenuItemString(R.string.filters), PhotoSyncPrefs.appName())
        val filterByItem = CustomMenuItem(filters)
        filterByItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        filterByItem.setId(10007)
        filterByItem.setIconResource(R.drawable.icon_overflow_filters)
        filterByItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        val newFeaturesItem = CustomMenuItem("New Features")
        newFeaturesItem.setId(10022)
        newFeaturesItem.setIconResource(R.drawable.icon_overflow_browse_computer)
        newFeaturesItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        val quickStartItem = CustomMenuItem("Quick Start")
        quickStartItem.setId(10023)
        quickStartItem.setIconResource(R.drawable.icon_overflow_browse_computer)
        quickStartItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        val zoomInItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.zoom_in))
        zoomInItem.setId(10024)
        zoomInItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        zoomInItem.setIconResource(R.drawable.icon_overflow_view_zoom_in)
        zoomInItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        // Zoom in is disabled at the minimum grid size, and zoom out (below) at the maximum. The
        // list-layout check runs afterwards and can only disable. Example: in list layout both are
        // off whatever the grid size; in grid layout at the minimum size only zoom in is off.
        if (PhotoSyncPrefs.isMinGridSize()) {
            zoomInItem.setEnabled(false)
        } else {
            zoomInItem.setEnabled(true)
        }
        if (PhotoSyncPrefs.isListLayout()) {
            zoomInItem.setEnabled(false)
        }
        val zoomOutItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.zoom_out))
        zoomOutItem.setId(10025)
        zoomOutItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        zoomOutItem.setIconResource(R.drawable.icon_overflow_view_zoom_out)
        zoomOutItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        if (PhotoSyncPrefs.isMaxGridSize()) {
            zoomOutItem.setEnabled(false)
        } else {
            zoomOutItem.setEnabled(true)
        }
        if (PhotoSyncPrefs.isListLayout()) {
            zoomOutItem.setEnabled(false)
        }
        squareAspectItem.setId(10026)
        squareAspectItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        squareAspectItem.setIconResource(R.drawable.icon_overflow_view_aspect)
        squareAspectItem.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        // The title offers the mode not in use: a stored "square" shows the aspect title, and any
        // other stored value shows the square title.
        if (PhotoSyncPrefs.getSquareAspectViewMode().equals("square")) {
            squareAspectItem.setMenuTitle(R.string.aspect.resourceTranslation())
        } else {
            squareAspectItem.setMenuTitle(R.string.square.resourceTranslation())
        }
        if (PhotoSyncPrefs.isListLayout()) {
            squareAspectItem.setEnabled(false)
        }
        // share the selection; the title names the layout (grid or list) that a tap switches to
        val shareItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.share_using))
        shareItem.setId(10002)
        shareItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        // Disabled while nothing is selected. shareSelectedFiles checks the count again, so
        // calling it with an empty selection does nothing.
        shareItem.setEnabled(Selections.size() > 0)
        val viewOptionsItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(if (PhotoSyncPrefs.isListLayout()) R.string.switch_to_grid_view else R.string.switch_to_list_view))
        viewOptionsItem.setId(10003)
        viewOptionsItem.setLayoutResource(R.layout.main_overflow_menu_item_light, R.layout.main_overflow_menu_item_dark)
        // Modify selection and share each end with a group separator; filters and sort are split
        // only by a plain separator.
        builder.addMenuItem(editItem as CustomMenuItemInterface).addGroupSeparator()
                .addMenuItem(shareItem as CustomMenuItemInterface).addGroupSeparator()
                .addMenuItem(filterByItem as CustomMenuItemInterface).addSeparator()
                .addMenuItem(sortByItem as CustomMenuItemInterface).addSeparator()
        // A null bucket, or any bucket type other than 4, leaves the group-by item out of the
        // menu.
        val currentAlbum = VisualMediaStore.getBucketWithId(PhotoSyncApp.getActiveAlbumID())
        // bucket type 4: moments album
        if (currentAlbum != null && currentAlbum.bucketType == 4) {
            builder.addMenuItem(filterItem as CustomMenuItemInterface).addSeparator()
        }
        builder.addMenuItem(infoItem as CustomMenuItemInterface).addGroupSeparator()
        if (!PhotoSyncPrefs.isRelease40) {
            builder.addMenuItem(zoomInItem as CustomMenuItemInterface).addSeparator()
                    .addMenuItem(zoomOutItem as CustomMenuItemInterface).addSeparator()
                    .addMenuItem(squareAspectItem as CustomMenuItemInterface).addGroupSeparator()
        }
        // Final menu order: upgrade (ads only), camera, browse from computer, modify selection,
        // share, filters, sort, group by (moments only), album info, zoom in, zoom out, aspect (all
        // three hidden in release 40), grid/list, then view mode. Each ID set on an item must match a branch in the
        // click handler below.
        builder.addMenuItem(viewOptionsItem as CustomMenuItemInterface).addSeparator()
        builder.addMenuItem(viewModeItem as CustomMenuItemInterface)
        // The callback dispatches on the ID set on the tapped item. An ID with no branch is
        // ignored, since this when has no else.
        builder.setOnClick(object : CustomClickCallbackInterface {
            override fun call(v: View, id: Int) {
                when (id) {
                    // Share, grid/list, modify selection and album info call the open methods of
                    // this class, so a subclass that overrides them changes what these items do.
                    10002 -> shareSelectedFiles()
                    10003 -> toggleViewOptions()
                    10004 -> modifySelection()
                    10005 -> openInfoWindow()
                    // With release 40 set, the upgrade item opens AddOnPurchaseActivity; otherwise
                    // it opens FeatureLevelActivity.
                    10006 -> {
                        if (PhotoSyncPrefs.isRelease40) {
                            PhotoSyncPrefs.startDeviceAwareActivityWithTransition(this@PhotoSyncMainBaseActivity, AddOnPurchaseActivity::class.java, null)
                        } else {
                            PhotoSyncPrefs.startDeviceAwareActivityWithTransition(this@PhotoSyncMainBaseActivity, FeatureLevelActivity::class.java, null)
                        }
                    }
                    10019 -> {
                        // Without wifi, an error dialog is shown instead, with the no-wifi message
                        // and the cancel text as its positive button. dialogtype 2 is passed
                        // through as is, and emptyResultContract drops the result.
                        if (!PhotoSyncApp.isWifi()) {
                            val args = Bundle()
                            args.putString("ttitle", R.string.error.resourceTranslation())
                            args.putString("tmessage", R.string.no_wifi_connection.resourceTranslation())
                            args.putString("tpositive", R.string.cancel.resourceTranslation())
                            args.putInt("dialogtype", 2)
                            this@PhotoSyncMainBaseActivity.startAlertDialogFor(emptyResultContract, args)
                        } else {
                            // With wifi, nothing happens unless a "computer" service is
                            // configured. When one is, the current selections are stored in
                            // PhotoSyncApp as transfer objects first, then the broadcast carries
                            // that service's id.
                            val service = AppPreferences.serviceWithName("computer")
                            if (service != null) {
                                PhotoSyncApp.setTransferObjects(Selections.getSelections(), true)
                                val intent = Intent("com.elsavo.photosync.openreceiveinfo-broadcast")
                                intent.putExtra("service", service.id)
                                PhotoSyncApp.getAppContext().sendBroadcast(intent)
                            }
                        }
                    }
                    // The camera item only sends a broadcast; opening the camera is left to
                    // whichever receiver handles it.
                    10018 -> {
                        val cIntent = Intent("com.elsavo.photosync.opencamera-broadcast")
                        PhotoSyncApp.getAppContext().sendBroadcast(cIntent)
                    }
                    10020 -> {
                        // A stored 1 becomes 0, and any other value becomes 1. The shared field
                        // item is retitled to offer the opposite mode. The same viewmodechange
                        // broadcast is sent in both directions, so a receiver has to read the new
                        // value from preferences.
                        if (PhotoSyncPrefs.getLocalViewMode() == 1) {
                            PhotoSyncPrefs.setLocalViewMode(0)
                            viewModeItem.setMenuTitle(R.string.switch_to_view_mode.resourceTranslation())
                            val bIntent = Intent("com.elsavo.photosync.viewmodechange-broadcast")
                            PhotoSyncApp.getAppContext().sendBroadcast(bIntent)
                        } else {
                            PhotoSyncPrefs.setLocalViewMode(1)
                            viewModeItem.setMenuTitle(R.string.switch_to_select_mode.resourceTranslation())
                            val bIntent = Intent("com.elsavo.photosync.viewmodechange-broadcast")
                            PhotoSyncApp.getAppContext().sendBroadcast(bIntent)
                        }
                    }
                    // Sort, filter and group-by each open a separate popup, built by the methods
                    // below with no anchor view.
                    10021 -> showOrderPopup()
                    10007 -> showFilterPopup()
                    10008 -> showGroupByPopup()
                    10022 -> {
                        defaultScope.launch {
                        }
                        // New features and quick start each send their own broadcast with the
                        // "fullscreen" extra set to true.
                        val intent = Intent("com.elsavo.photosync.show-new-features")
                        intent.putExtra("fullscreen", true)
                        PhotoSyncApp.getAppContext().sendBroadcast(intent)
                    }
                    10023 -> {
                        val intent = Intent("com.elsavo.photosync.show-quickstart")
                        intent.putExtra("fullscreen", true)
                        PhotoSyncApp.getAppContext().sendBroadcast(intent)
                    }
                    // Zoom only sends a broadcast. The enabled state of both zoom items is read
                    // again from PhotoSyncPrefs the next time the menu opens.
                    10024 -> {
                        val gIntent = Intent("com.elsavo.photosync.zoomin-broadcast")
                        PhotoSyncApp.getAppContext().sendBroadcast(gIntent)
                    }
                    10025 -> {
                        val gIntent = Intent("com.elsavo.photosync.zoomout-broadcast")
                        PhotoSyncApp.getAppContext().sendBroadcast(gIntent)
                    }
                    10026 -> {
                        // A stored "square" becomes "aspect" and sends the viewaspect broadcast;
                        // any other value becomes "square" and sends the viewsquare broadcast.
                        // Each time, the field item is retitled to the mode that a further tap
                        // would select.
                        if (PhotoSyncPrefs.getSquareAspectViewMode().equals("square")) {
                            PhotoSyncPrefs.setSquareAspectViewMode("aspect")
                            squareAspectItem.setMenuTitle(R.string.square.resourceTranslation())
                            val gIntent = Intent("com.elsavo.photosync.viewaspect-broadcast")
                            PhotoSyncApp.getAppContext().sendBroadcast(gIntent)
                        } else {
                            PhotoSyncPrefs.setSquareAspectViewMode("square")
                            squareAspectItem.setMenuTitle(R.string.aspect.resourceTranslation())
                            val gIntent = Intent("com.elsavo.photosync.viewsquare-broadcast")
                            PhotoSyncApp.getAppContext().sendBroadcast(gIntent)
                        }
                    }
                }
            }
        })
        // The container layout is set on the built popup, which is then shown at x offset 0. The y
        // offset is a dimension resource truncated to Int and passed through PhotoSyncApp.px.
        val popup = builder.build()
        popup.setCustomMenuContainerResource(R.layout.main_overflow_menu_container_light, R.layout.main_overflow_menu_container_dark)
        if (!PhotoSyncPrefs.billingHelper().hasPremium && !PhotoSyncPrefs.billingHelper().hasPremiumCross) {
            popup.show(0, PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.TBMainOverflowMenuYTranslationWithPremiumBadges).toInt()))
        } else {
            popup.show(0, PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.TBMainOverflowMenuYTranslation).toInt()))
        }
    }

    /**
     * Sort popup. Stored sort codes come in pairs per field, odd for ascending and even for
     * descending: date added 1/2, date created 3/4, name 5/6, kind 7/8, size 9/10, date modified
     * 11/12. An item is ticked when either of its codes is stored, and its extra arrow shows the
     * direction. A tap only broadcasts the new code under "pref_key_sort_order_value"; this method
     * stores nothing.
     */
    fun showOrderPopup() {
        val builder = CustomMenuPopup.Builder(this, null).triggerOnAnchorClick(false)

        // Same test as the main menu's group-by item, bucket type 4 of the active album. Moments
        // albums get only the date created item.
        val isMomentsAlbum: Boolean = run {
            val bucket = VisualMediaStore.getBucketWithId(PhotoSyncApp.getActiveAlbumID())
            bucket != null && bucket.bucketType == 4
        }

        builder.setMinWidth(PhotoSyncApp.px(320))

        val orderDateCreatedItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.date_order_short))
        orderDateCreatedItem.setId(15100)
        orderDateCreatedItem.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
        // Example: with 4 stored, date created is ticked with a descending arrow. Every other item
        // is unticked with SortOrder.None, a transparent arrow.
        setMenuItemChecked(orderDateCreatedItem, PhotoSyncPrefs.getSortOrder() == 3 || PhotoSyncPrefs.getSortOrder() == 4)
        setMenuItemOrder(orderDateCreatedItem, if (PhotoSyncPrefs.getSortOrder() == 3) SortOrder.Ascending else if (PhotoSyncPrefs.getSortOrder() == 4) SortOrder.Descending else SortOrder.None)

        val orderNameCreatedItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.name_order_short))
        orderNameCreatedItem.setId(15101)
        orderNameCreatedItem.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
        setMenuItemChecked(orderNameCreatedItem, PhotoSyncPrefs.getSortOrder() == 5 || PhotoSyncPrefs.getSortOrder() == 6)
        setMenuItemOrder(orderNameCreatedItem, if (PhotoSyncPrefs.getSortOrder() == 5) SortOrder.Ascending else if (PhotoSyncPrefs.getSortOrder() == 6) SortOrder.Descending else SortOrder.None)

        val orderDateAddedItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.added_order_short))
        orderDateAddedItem.setId(15102)
        orderDateAddedItem.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
        setMenuItemChecked(orderDateAddedItem, PhotoSyncPrefs.getSortOrder() == 1 || PhotoSyncPrefs.getSortOrder() == 2)
        setMenuItemOrder(orderDateAddedItem, if (PhotoSyncPrefs.getSortOrder() == 1) SortOrder.Ascending else if (PhotoSyncPrefs.getSortOrder() == 2) SortOrder.Descending else SortOrder.None)

        val orderDateModifiedItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.modified_order_short))
        orderDateModifiedItem.setId(15105)
        orderDateModifiedItem.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
        setMenuItemChecked(orderDateModifiedItem, PhotoSyncPrefs.getSortOrder() == 11 || PhotoSyncPrefs.getSortOrder() == 12)
        setMenuItemOrder(orderDateModifiedItem, if (PhotoSyncPrefs.getSortOrder() == 11) SortOrder.Ascending else if (PhotoSyncPrefs.getSortOrder() == 12) SortOrder.Descending else SortOrder.None)

        val orderSizeItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.size_order_short))
        orderSizeItem.setId(15103)
        orderSizeItem.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
        setMenuItemChecked(orderSizeItem, PhotoSyncPrefs.getSortOrder() == 9 || PhotoSyncPrefs.getSortOrder() == 10)
        setMenuItemOrder(orderSizeItem, if (PhotoSyncPrefs.getSortOrder() == 9) SortOrder.Ascending else if (PhotoSyncPrefs.getSortOrder() == 10) SortOrder.Descending else SortOrder.None)

        val orderKindItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.kind_order_short))
        orderKindItem.setId(15104)
        orderKindItem.setLayoutResource(R.layout.custom_menu_item_check_order_light, R.layout.custom_menu_item_check_order_dark)
        setMenuItemChecked(orderKindItem, PhotoSyncPrefs.getSortOrder() == 7 || PhotoSyncPrefs.getSortOrder() == 8)
        setMenuItemOrder(orderKindItem, if (PhotoSyncPrefs.getSortOrder() == 7) SortOrder.Ascending else if (PhotoSyncPrefs.getSortOrder() == 8) SortOrder.Descending else SortOrder.None)

        builder.addMenuItem(orderDateCreatedItem)
        // Outside moments albums the on-screen order is date created, name, size, kind, then date
        // added and date modified in one group, with no separator between those two.
        if (!isMomentsAlbum) {
            builder.addGroupSeparator()
            builder.addMenuItem(orderNameCreatedItem)
            builder.addGroupSeparator()
            builder.addMenuItem(orderSizeItem)
            builder.addGroupSeparator()
            builder.addMenuItem(orderKindItem)
            builder.addGroupSeparator()
            builder.addMenuItem(orderDateAddedItem)
            builder.addMenuItem(orderDateModifiedItem)
        }

        builder.setOnClick(object : CustomClickCallbackInterface {
            override fun call(v: View, id: Int) {
                when (id) {
                    // Tapping the field that is stored ascending switches it to descending. Any
                    // other state, including a different field, selects ascending. Example: stored
                    // 3 sends 4, stored 4 sends 3, and stored 5 (name) with a tap on date created
                    // sends 3.
                    15100 -> {
                        val dIntent = Intent("com.elsavo.photosync.setvieworder-broadcast")
                        if (PhotoSyncPrefs.getSortOrder() == 3) {
                            dIntent.putExtra("pref_key_sort_order_value", 4)
                        } else {
                            dIntent.putExtra("pref_key_sort_order_value", 3)
                        }
                        PhotoSyncApp.getAppContext().sendBroadcast(dIntent)
                    }
                    15102 -> {
                        val dIntent = Intent("com.elsavo.photosync.setvieworder-broadcast")
                        if (PhotoSyncPrefs.getSortOrder() == 1) {
                            dIntent.putExtra("pref_key_sort_order_value", 2)
                        } else {
                            dIntent.putExtra("pref_key_sort_order_value", 1)
                        }
                        PhotoSyncApp.getAppContext().sendBroadcast(dIntent)
                    }
                    15101 -> {
                        val dIntent = Intent("com.elsavo.photosync.setvieworder-broadcast")
                        if (PhotoSyncPrefs.getSortOrder() == 5) {
                            dIntent.putExtra("pref_key_sort_order_value", 6)
                        } else {
                            dIntent.putExtra("pref_key_sort_order_value", 5)
                        }
                        PhotoSyncApp.getAppContext().sendBroadcast(dIntent)
                    }
                    15103 -> {
                        val dIntent = Intent("com.elsavo.photosync.setvieworder-broadcast")
                        if (PhotoSyncPrefs.getSortOrder() == 9) {
                            dIntent.putExtra("pref_key_sort_order_value", 10)
                        } else {
                            dIntent.putExtra("pref_key_sort_order_value", 9)
                        }
                        PhotoSyncApp.getAppContext().sendBroadcast(dIntent)
                    }
                    15104 -> {
                        val dIntent = Intent("com.elsavo.photosync.setvieworder-broadcast")
                        if (PhotoSyncPrefs.getSortOrder() == 7) {
                            dIntent.putExtra("pref_key_sort_order_value", 8)
                        } else {
                            dIntent.putExtra("pref_key_sort_order_value", 7)
                        }
                        PhotoSyncApp.getAppContext().sendBroadcast(dIntent)
                    }
                    15105 -> {
                        val dIntent = Intent("com.elsavo.photosync.setvieworder-broadcast")
                        if (PhotoSyncPrefs.getSortOrder() == 11) {
                            dIntent.putExtra("pref_key_sort_order_value", 12)
                        } else {
                            dIntent.putExtra("pref_key_sort_order_value", 11)
                        }
                        PhotoSyncApp.getAppContext().sendBroadcast(dIntent)
                    }
                    else -> {
                        val dIntent = Intent("com.elsavo.photosync.setvieworder-broadcast")
                        dIntent.putExtra("pref_key_sort_order_value", 4)
                        PhotoSyncApp.getAppContext().sendBroadcast(dIntent)
                    }
                }
            }
        })
        val popup = builder.build()
        // Shown with the popup's default container and position; no offset is passed, unlike the
        // main menu.
        popup.show()
    }

    /**
     * Group-by popup. Stored values are 0 none, 1 day, 2 month and 3 year, and the item matching
     * the stored value is ticked. A tap only broadcasts the value under "pref_key_moments_view".
     * Unlike the sort items, these items get no layout resource.
     */
    fun showGroupByPopup() {
        val builder = CustomMenuPopup.Builder(this, null).triggerOnAnchorClick(false)

        builder.setMinWidth(PhotoSyncApp.px(320))

        val noneItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.group_by_none))
        noneItem.setId(15150)
        setMenuItemChecked(noneItem, PhotoSyncPrefs.getGroupBy() == 0)

        val dayItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.day))
        dayItem.setId(15151)
        setMenuItemChecked(dayItem, PhotoSyncPrefs.getGroupBy() == 1)

        val monthItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.month))
        monthItem.setId(15152)
        setMenuItemChecked(monthItem, PhotoSyncPrefs.getGroupBy() == 2)

        val yearItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.year))
        yearItem.setId(15153)
        setMenuItemChecked(yearItem, PhotoSyncPrefs.getGroupBy() == 3)

        builder.addMenuItem(noneItem).addGroupSeparator()
                .addMenuItem(dayItem).addGroupSeparator()
                .addMenuItem(monthItem).addGroupSeparator()
                .addMenuItem(yearItem)

        builder.setOnClick(object : CustomClickCallbackInterface {
            override fun call(v: View, id: Int) {
                when (id) {
                    15150 -> {
                        val gIntent = Intent("com.elsavo.photosync.setgroupby-broadcast")
                        gIntent.putExtra("pref_key_moments_view", 0)
                        PhotoSyncApp.getAppContext().sendBroadcast(gIntent)
                    }
                    15151 -> {
                        val gIntent = Intent("com.elsavo.photosync.setgroupby-broadcast")
                        gIntent.putExtra("pref_key_moments_view", 1)
                        PhotoSyncApp.getAppContext().sendBroadcast(gIntent)
                    }
                    15152 -> {
                        val gIntent = Intent("com.elsavo.photosync.setgroupby-broadcast")
                        gIntent.putExtra("pref_key_moments_view", 2)
                        PhotoSyncApp.getAppContext().sendBroadcast(gIntent)
                    }
                    15153 -> {
                        val gIntent = Intent("com.elsavo.photosync.setgroupby-broadcast")
                        gIntent.putExtra("pref_key_moments_view", 3)
                        PhotoSyncApp.getAppContext().sendBroadcast(gIntent)
                    }
                    else -> {
                        val gIntent = Intent("com.elsavo.photosync.setgroupby-broadcast")
                        gIntent.putExtra("pref_key_moments_view", 0)
                        PhotoSyncApp.getAppContext().sendBroadcast(gIntent)
                    }
                }
            }
        })
        val popup = builder.build()
        popup.show()
    }

    /**
     * Filter popup. Stored values are 0 for all and single powers of two otherwise: photos 1,
     * livePhotoItem 2, videos 4, jpg 8, png 16, heic 32, new 64, synced 128. Ticks use equality,
     * so a stored value holding several bits, such as 3, would tick no item.
     */
    fun showFilterPopup() {
        val builder = CustomMenuPopup.Builder(this, null).triggerOnAnchorClick(false)

        builder.setMinWidth(PhotoSyncApp.px(320))

        val allMediaItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_all))
        allMediaItem.setId(15000)
        setMenuItemChecked(allMediaItem, if (PhotoSyncPrefs.getViewFilter() == 0) true else false)

        val photoItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_photos))
        photoItem.setId(15001)
        setMenuItemChecked(photoItem, if (PhotoSyncPrefs.getViewFilter() == 1) true else false)

        val livePhotoItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_raw))
        livePhotoItem.setId(15002)
        setMenuItemChecked(livePhotoItem, if (PhotoSyncPrefs.getViewFilter() == 2) true else false)

        val videosItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_videos))
        videosItem.setId(15003)
        setMenuItemChecked(videosItem, if (PhotoSyncPrefs.getViewFilter() == 4) true else false)

        val jpgItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_jpg))
        jpgItem.setId(15004)
        setMenuItemChecked(jpgItem, if (PhotoSyncPrefs.getViewFilter() == 8) true else false)

        val pngItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_png))
        pngItem.setId(15005)
        setMenuItemChecked(pngItem, if (PhotoSyncPrefs.getViewFilter() == 16) true else false)

        val heicItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_heic))
        heicItem.setId(15006)
        setMenuItemChecked(heicItem, if (PhotoSyncPrefs.getViewFilter() == 32) true else false)

        val newItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_new))
        newItem.setId(15007)
        setMenuItemChecked(newItem, if (PhotoSyncPrefs.getViewFilter() == 64) true else false)

        val syncedItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.filter_synced))
        syncedItem.setId(15008)
        setMenuItemChecked(syncedItem, if (PhotoSyncPrefs.getViewFilter() == 128) true else false)

        // The on-screen order differs from the ID order: videos (15003, value 4) is added before
        // livePhotoItem (15002, value 2). Every item has its own group.
        builder.addMenuItem(allMediaItem)
        builder.addGroupSeparator()
        builder.addMenuItem(photoItem)
        builder.addGroupSeparator()
        builder.addMenuItem(videosItem)
        builder.addGroupSeparator()
        builder.addMenuItem(livePhotoItem)
        builder.addGroupSeparator()
        builder.addMenuItem(jpgItem)
        builder.addGroupSeparator()
        builder.addMenuItem(pngItem)
        builder.addGroupSeparator()
        builder.addMenuItem(heicItem)
        builder.addGroupSeparator()
        builder.addMenuItem(newItem)
        builder.addGroupSeparator()
        builder.addMenuItem(syncedItem)

        builder.setOnClick(object : CustomClickCallbackInterface {
            override fun call(v: View, id: Int) {
                // Each ID broadcasts its matching value under "pref_key_view_filter". An unknown
                // ID broadcasts 0, the all filter.
                when (id) {
                    15000 -> {
                        val fIntent = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                        fIntent.putExtra("pref_key_view_filter", 0)
                        PhotoSyncApp.getAppContext().sendBroadcast(fIntent)
                    }
                    15001 -> {
                        val fIntent = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                        fIntent.putExtra("pref_key_view_filter", 1)
                        PhotoSyncApp.getAppContext().sendBroadcast(fIntent)
                    }
                    15003 -> {
                        val fIntent = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                        fIntent.putExtra("pref_key_view_filter", 4)
                        PhotoSyncApp.getAppContext().sendBroadcast(fIntent)
                    }
                    15002 -> {
                        val fIntent = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                        fIntent.putExtra("pref_key_view_filter", 2)
                        PhotoSyncApp.getAppContext().sendBroadcast(fIntent)
                    }
                    15004 -> {
                        val fIntent = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                        fIntent.putExtra("pref_key_view_filter", 8)
                        PhotoSyncApp.getAppContext().sendBroadcast(fIntent)
                    }
                    15005 -> {
                        val fIntent = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                        fIntent.putExtra("pref_key_view_filter", 16)
                        PhotoSyncApp.getAppContext().sendBroadcast(fIntent)
                    }
                    15006 -> {
                        val fIntent = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                        fIntent.putExtra("pref_key_view_filter", 32)
                        PhotoSyncApp.getAppContext().sendBroadcast(fIntent)
                    }
                    15007 -> {
                        val fIntent = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                        fIntent.putExtra("pref_key_view_filter", 64)
                        PhotoSyncApp.getAppContext().sendBroadcast(fIntent)
                    }
                    15008 -> {
                        val fIntent = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                        fIntent.putExtra("pref_key_view_filter", 128)
                        PhotoSyncApp.getAppContext().sendBroadcast(fIntent)
                    }
                    else -> {
                        val fIntent = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                        fIntent.putExtra("pref_key_view_filter", 0)
                        PhotoSyncApp.getAppContext().sendBroadcast(fIntent)
                    }
                }
            }
        })
        val popup = builder.build()
        popup.show()
    }

    /**
     * Checked items get the tick tinted for the current theme. Unchecked items get the invisible
     * tick drawable, so they still carry an icon, with no tint set in that branch.
     */
    fun setMenuItemChecked(item: CustomMenuItem, checked: Boolean) {
        if (checked) {
            item.setIconResource(R.drawable.menu_icon_checked)
            item.setIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
        } else {
            item.setIconResource(R.drawable.menu_icon_checked_invisible)
        }
    }

    /**
     * The direction arrow is the item's additional icon. None still sets the descending arrow but
     * tints it transparent in both themes, so the arrow is set but not visible; ascending and
     * descending use the normal icon tint.
     */
    fun setMenuItemOrder(item: CustomMenuItem, order: SortOrder) {
        when (order) {
            SortOrder.None -> {
                item.setAdditionalIconResource(R.drawable.sort_order_descending)
                item.setAdditionalIconTint(PhotoSyncApp.getResourceForTheme(android.R.color.transparent, android.R.color.transparent))
            }
            SortOrder.Descending -> {
                item.setAdditionalIconResource(R.drawable.sort_order_descending)
                item.setAdditionalIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
            }
            SortOrder.Ascending -> {
                item.setAdditionalIconResource(R.drawable.sort_order_ascending)
                item.setAdditionalIconTint(PhotoSyncApp.getResourceForTheme(R.color.TBCustomMenuItemIconColorLight, R.color.TBCustomMenuItemIconColorDark))
            }
            else -> {
                item.setAdditionalIconResource(R.drawable.sort_order_descending)
                item.setAdditionalIconTint(PhotoSyncApp.getResourceForTheme(android.R.color.transparent, android.R.color.transparent))
            }
        }
    }

    /**
     * Forwards the moments subtype to the album content fragment; without that fragment nothing is
     * called.
     */
    protected open fun setMomentsSubtype(momentsView: Int) {
        val fragment = getSupportFragmentManager().findFragmentById(R.id.albumcontent) as AlbumContentFragment?
        fragment?.setMomentsSubtype(momentsView)
    }

    /**
     * Only "grid_view" and "list_view" are toggled; any other stored value leaves the preference
     * alone and reloads nothing. The preference is written before openContent is called. Without
     * the fragment, only the preference changes.
     */
    protected open fun toggleViewOptions() {
        val fragment = getSupportFragmentManager().findFragmentById(R.id.albumcontent) as AlbumContentFragment?
        if (PhotoSyncPrefs.getViewOptions().equals("grid_view")) {
            PhotoSyncPrefs.setStringPreference("pref_key_view_options", "list_view")
            if (fragment != null) {
                fragment.openContent()
            }
        } else if (PhotoSyncPrefs.getViewOptions().equals("list_view")) {
            PhotoSyncPrefs.setStringPreference("pref_key_view_options", "grid_view")
            if (fragment != null) {
                fragment.openContent()
            }
        }
    }

    protected open fun openPreferences() {
        // Phones start SettingsActivity through startSettingsContract, whose callback ignores the
        // result. Tablets open it as a floating activity on the main activity with fade
        // animations. Nothing opens when getMainActivity returns null.
        if (!PhotoSyncApp.isTablet()) {
            startActivityFor(SettingsActivity::class.java, startSettingsContract, null)
        } else {
            val mainActivity = PhotoSyncApp.getMainActivity()
            if (mainActivity != null) {
                mainActivity.startFloatingActivityFor(SettingsActivity::class.java, null, R.anim.fade_in, R.anim.fade_out)
            }
        }
    }

    protected open fun checkForCrashes() {
    }

    protected open fun checkForUpdates() {
    }

    protected open fun shareSelectedFiles() {
        // Builds one URI per selection that VisualMediaStore resolves, plus one per asset of that
        // file; selections it cannot resolve are skipped. Example: two resolved selections, one
        // with a single asset, give three URIs.
        if (Selections.size() > 0) {
            val uris = ArrayList<Uri>()
            for (s in Selections.getSelections()) {
                val mediaFile = VisualMediaStore.getMediaFileWithIdOrUri(s)
                if (mediaFile != null) {
                    // the media store's content URI, else the file through the app's content provider: a file:// URI
                    // may not leave the app (FileUriExposedException)
                    uris.add(mediaFile.uri ?: Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.elsavo.photosync.contentprovider").appendPath(mediaFile.filePath).appendQueryParameter("mimetype", mediaFile.mimetype).build())
                    // get raw sub files
                    if (mediaFile.assets.size > 0) {
                        // Assets get the same fallback as their parent. Uri.Builder.appendPath
                        // encodes its argument as a single segment, so slashes in filePath arrive
                        // as %2F and the provider receives the whole path in one segment. The MIME
                        // type travels as the "mimetype" query parameter.
                        for (m in mediaFile.assets) {
                            uris.add(m.uri ?: Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.elsavo.photosync.contentprovider").appendPath(m.filePath).appendQueryParameter("mimetype", m.mimetype).build())
                        }
                    }
                }
            }
            val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            shareIntent.setType("*/*")
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_using)))
        }
    }

    protected open fun modifySelection() {
        // Menu item 10004 lands here; it asks the album content fragment to open its context menu,
        // and does nothing without that fragment.
        val fragment = getSupportFragmentManager().findFragmentById(R.id.albumcontent) as AlbumContentFragment?
        fragment?.openContextMenu()
    }

    /**
     * Opens the info HUD for the active album.
     */
    public open fun openInfoWindow() {
        // Nothing opens without an active album ID. The HUD gets an empty Bundle, and
        // emptyResultContract drops its result.
        if (PhotoSyncApp.getActiveAlbumID() != null) {
            val args = Bundle()
            startHUDFor(HUDAlbumInfo::class.java, emptyResultContract, args)
        }
    }

    /**
     * Both launchers are registered from property initializers, during construction and well
     * before STARTED. startSettingsContract serves openPreferences on phones.
     */
    val startSettingsContract: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    val startWaitingHUDContract: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    fun startWaitingHUD() {}
    fun endWaitingHUD() {}
}
