/*
 * Activity showing the action menu either as a floating popover or as a fixed bottom sheet, chosen
 * by PhotoSyncApp.usesFloatingActionMenu(). onCreate clears shared menu state in PhotoSyncApp,
 * picks the layout and entry animation, and sizes the popover's tab area. finish() plays the
 * matching exit animation. Cancelling returns result 7111, and any configuration change closes the
 * menu.
 */
package com.elsavo.photosync.activities

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.widget.LinearLayoutCompat

import com.elsavo.extensions.getCurrentScreenOrientation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

/**
 * Displays the action menu.
 */
class ActionMenu : PhotoSyncAppCompatActivity() {
    /**
     * Popover tab container; it stays null in fixed-bottom mode, which makes
     * setFloatingActionMenuSize do nothing there.
     */
    private var tabFragment: LinearLayoutCompat? = null
    protected var cancelButton: Button? = null
    /**
     * Read from the intent's "shared" extra; false when absent.
     */
    var sendSharedContent = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PhotoSyncApp.usesFloatingActionMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the views inflated below.
        setTheme(PhotoSyncApp.getThemeStyle(4))
        super.onCreate(savedInstanceState)

        // close a previously hidden action menu
        PhotoSyncApp.getHiddenActionMenu()?.finish()
        PhotoSyncApp.setHiddenActionMenu(null)
        PhotoSyncApp.setSelectionType(-1)
        // Download mode is turned off when the caller extra is missing or empty; a non-empty
        // caller leaves the current setting unchanged.
        val caller: String? = getIntent().getStringExtra("caller")
        if (caller != null) {
            if (caller.length == 0) {
                PhotoSyncApp.setActionMenuDownload(false)
            }
        } else {
            PhotoSyncApp.setActionMenuDownload(false)
        }

        sendSharedContent = getIntent().getBooleanExtra("shared", false)
        if (PhotoSyncApp.usesFloatingActionMenu()) {
            // A missing orientation extra defaults to ORIENTATION_TOP; the bottom layout is used
            // only when the extra is exactly ORIENTATION_BOTTOM.
            if (getIntent().getIntExtra(PARAM_ORIENTATION, ORIENTATION_TOP) == ORIENTATION_TOP) {
                setContentView(R.layout.actionmenu_popover_top)
            } else if (getIntent().getIntExtra(
                    PARAM_ORIENTATION,
                    ORIENTATION_BOTTOM
                ) == ORIENTATION_BOTTOM
            ) {
                setContentView(R.layout.actionmenu_popover_bottom)
            }
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            tabFragment = findViewById<LinearLayoutCompat>(R.id.tabs_fragment)
        } else {
            setContentView(R.layout.actionmenu_fixed_bottom)
            overridePendingTransition(R.anim.slidein_bottom, R.anim.slideout_bottom)
            cancelButton = findViewById<View>(R.id.btn_cancel) as Button

            if (cancelButton != null) cancelButton!!.setText(R.string.cancel)
            if (cancelButton != null) cancelButton!!.setTextColor(PhotoSyncApp.buttonColorStateList())
            if (cancelButton != null) cancelButton!!.setOnClickListener(
                View.OnClickListener { v ->
                    // mark the result as an immediate cancel
                    setResult(7111)
                    finish()
                })
        }
        // Touching outside the window closes the menu with the default canceled result rather than
        // 7111.
        setFinishOnTouchOutside(true)
        setFloatingActionMenuSize(getCurrentScreenOrientation())
    }

    private fun setFloatingActionMenuSize(screenOrientation: Int) {
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape mode depends on available height
            if (tabFragment != null) {
                val layoutParams = tabFragment!!.getLayoutParams()
                // Example: in landscape with a smallest dimension of 400, the tab height comes
                // from PhotoSyncApp.px(280) with 6 items per page; at 600 it comes from px(377)
                // with the items-per-page integer resource.
                if (PhotoSyncApp.minScreenDimensionDP() < 490) {
                    layoutParams.height = PhotoSyncApp.px(280)
                    actionMenuItemsPerPage = 6
                } else {
                    layoutParams.height = PhotoSyncApp.px(377)
                    actionMenuItemsPerPage =
                        PhotoSyncApp.getIntegerDimen(R.dimen.actionmenu_items_per_page)
                }
                tabFragment!!.setLayoutParams(layoutParams)
            }
        } else {
            // Portrait always uses the taller px(377) height and the resource page size.
            if (tabFragment != null) {
                val layoutParams = tabFragment!!.getLayoutParams()
                layoutParams.height = PhotoSyncApp.px(377)
                tabFragment!!.setLayoutParams(layoutParams)
                actionMenuItemsPerPage =
                    PhotoSyncApp.getIntegerDimen(R.dimen.actionmenu_items_per_page)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rather than re-laying out for the new configuration, the menu is closed.
        finish()
    }

    override fun onStart() {
        super.onStart()

        // The window spans the full width but is only as tall as its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        // let the screen container fill the window
        val screenContainer: View? =
            findViewById<View>(R.id.screenContainer)
        if (screenContainer != null) {
            val layoutParams: ViewGroup.LayoutParams = screenContainer.getLayoutParams()
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            screenContainer.setLayoutParams(layoutParams)
        }
    }

    /**
     * The transition is set after super.finish() so it replaces the exit animation, matching the
     * style used when opening.
     */
    override fun finish() {
        super.finish()

        if (!PhotoSyncApp.usesFloatingActionMenu()) {
            overridePendingTransition(R.anim.slidein_bottom, R.anim.slideout_bottom)
        } else {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    protected override fun onPause() {
        super.onPause()
    }

    protected override fun onResume() {
        super.onResume()
    }

    /**
     * Same effect as the cancel button: result 7111, then finish.
     */
    fun onCancelView(v: View?) {
        // mark the result as an immediate cancel
        setResult(7111)
        finish()
    }

    companion object {
        const val ACTIVITY_ID = 3020
        const val PARAM_ORIENTATION: String = "orient"
        const val ORIENTATION_TOP = 0
        const val ORIENTATION_BOTTOM = 1

        /**
         * Default page size until setFloatingActionMenuSize overwrites it; because it lives in the
         * companion, every ActionMenu shares it.
         */
        var actionMenuItemsPerPage: Int = 9
    }
}
