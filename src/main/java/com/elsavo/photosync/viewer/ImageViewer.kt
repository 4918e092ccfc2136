/*
 * Shows the media of one bucket in a swipeable, full-screen ViewPager2, with a top and a bottom
 * toolbar that slide in and out over the pictures. onCreate does all the wiring: the window
 * transition, edge-to-edge insets that keep the toolbars and their backgrounds clear of the system
 * bars for each display rotation, the activity-result launchers, the adapter and the page-change
 * callback. It must finish before any other method here runs. Each page change updates the
 * counter, the date, the selection and navigation buttons, and is announced by a broadcast.
 * Deleting goes either through a MediaStore trash or delete request, whose success ends in
 * mediaFileWasDeleted, or through a chain of in-app dialogs, while flags on PhotoSyncApp record
 * what is in progress.
 */
package com.elsavo.photosync.viewer

import kotlin.jvm.internal.Ref
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.transition.TransitionInflater
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager2.widget.ViewPager2

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.showSystemBars
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.styleSystemBarsWith
import com.elsavo.extensions.toShortDateTimeString
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.menu.CustomMenuItem
import com.elsavo.menu.CustomMenuPopup
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.PhotoSyncAppCompatActivity
import com.elsavo.photosync.media.Screenshot
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.views.AdvancedImageButton

import kotlinx.coroutines.launch

import org.apache.log4j.Logger

/**
 * Full-screen viewer activity. The bucket, the camera flag and the start item come from the
 * launching intent, and the pages come from ImageViewerAdapter. Every lateinit view and launcher
 * is assigned in onCreate, so member methods must not run before it.
 */
class ImageViewer: PhotoSyncAppCompatActivity() {

    private lateinit var viewerBackground: View
    /**
     * Public and lateinit. It is assigned from the layout in onCreate, and its currentItem is the
     * index every toolbar action works on.
     */
    public lateinit var imageviewer: ViewPager2

    /**
     * Stays null until setContentView has run. The insets listener checks for null because it is
     * installed before the layout exists.
     */
    private var container: ConstraintLayout? = null

    /**
     * The three text and menu views are nullable lookups, and each use below goes through a null
     * check or a safe call.
     */
    private var paginator: AppCompatTextView? = null
    private var dateInfo: AppCompatTextView? = null
    private var customOptionsMenu: AppCompatImageButton? = null
    private lateinit var backButton: ImageButton
    private lateinit var prevButton: AdvancedImageButton
    private lateinit var nextButton: AdvancedImageButton
    private lateinit var selectButton: ImageButton
    private lateinit var bottomBar: ConstraintLayout
    private lateinit var statusBarBackground: View
    private lateinit var navigationBarBackground: View
    private lateinit var topBar: ConstraintLayout
    /**
     * The four Intent launchers and trashMediaContract are registered in onCreate. The Activity
     * Result API requires registration before the activity reaches STARTED. Each one only holds
     * the callback that runs when its request returns.
     */
    private lateinit var changeWritePermissionResultContract: ActivityResultLauncher<Intent>
    private lateinit var requestWritePermissionContract: ActivityResultLauncher<Intent>
    private lateinit var cantDeleteOnSDCardResultContract: ActivityResultLauncher<Intent>
    private lateinit var deleteMediaFilesResultContract: ActivityResultLauncher<Intent>

    /**
     * Public launcher whose callback ignores the result. playButtonClicked uses it to start
     * VideoPlayerActivity.
     */
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>

    /**
     * Launches the PendingIntent from MediaStore.createTrashRequest or createDeleteRequest. Its
     * callback is the only place in this class that clears PhotoSyncApp.trashingIsActive after
     * such a request.
     */
    private lateinit var trashMediaContract: ActivityResultLauncher<IntentSenderRequest>

    private lateinit var adapter: ImageViewerAdapter

    /**
     * Both are read once from the launching intent ("bucket" and "isCamera") and then passed to
     * the adapter.
     */
    private var bucketId: String? = null
    private var isCamera: Boolean = false
    /**
     * Whether the toolbars are meant to be shown. showToolbars and hideToolbars flip it as soon as
     * they start an animation, not when the animation ends, so a quick second tap already sees the
     * new state.
     */
    var barsVisible: Boolean = false

    /**
     * Only ever true in this class, so playButtonClicked opens the internal video player.
     */
    private var useInternalVideoViewer: Boolean = true

    /**
     * Kept so onDestroy can unregister the same listener object that onCreate registered with
     * DisplayManager.
     */
    private var displayListener: DisplayManager.DisplayListener? = null

    /**
     * Order matters. The theme and window transitions are set before super.onCreate and
     * setContentView, the result launchers are registered before the activity starts, and the
     * adapter is attached before the start item is chosen. The method ends by showing the
     * toolbars.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate and before any view is inflated, or the
        // views would not use it.
        setTheme(PhotoSyncApp.getThemeStyle(28))
        super.onCreate(savedInstanceState)
        val ctx = this

        // Slide in from the right, keeping the system bar backgrounds out of the transition
        val enter = TransitionInflater.from(ctx).inflateTransition(R.transition.slide_in_from_right)
        // Excluding the framework's own status and navigation bar background views keeps them from
        // sliding in with the content.
        enter.excludeTarget(android.R.id.statusBarBackground, true)
        enter.excludeTarget(android.R.id.navigationBarBackground, true)
        this.window.enterTransition = enter
        this.window.exitTransition = null
        this.window.reenterTransition = null
        this.window.allowEnterTransitionOverlap = true
        this.window.allowReturnTransitionOverlap = true
        // The window background is a bitmap built from Screenshot.image rather than a colour.
        this.window.setBackgroundDrawable(BitmapDrawable(this.resources, Screenshot.image))

        this.styleSystemBarsWith(
            statusBarColor = ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(R.color.transparent, R.color.transparent), null),
            navigationBarColor = ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(R.color.transparent, R.color.transparent), null),
            useLightControls = PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK)

        // Postpone the animation/transition until the window decor is drawn
        supportPostponeEnterTransition()
        val decorView = this.window.decorView
        decorView.viewTreeObserver.addOnPreDrawListener(PreDrawListener(decorView, this))
        // Content is laid out behind the system bars, edge to edge. This is why the listener below
        // has to push the toolbars and their background views away from the bars by hand.
        WindowCompat.setDecorFitsSystemWindows(this.window, false)
        // Runs whenever the window insets change. Each of the four blocks below clones the
        // container's current constraints, so it starts from what the previous block applied, and
        // then pins one view to the container's edges with rotation-dependent margins.
        ViewCompat.setOnApplyWindowInsetsListener(this.window.decorView) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Apply the insets as margins to the bars and their backgrounds.
            val container = this@ImageViewer.container
            // Insets that arrive before setContentView find container null and are skipped. The
            // listener still returns CONSUMED in that case.
            if (container != null) {
                var constraintSet = ConstraintSet()
                constraintSet.clone(container)

                constraintSet.connect(R.id.toolbar_top, ConstraintSet.START, R.id.view_container, ConstraintSet.START)
                constraintSet.connect(R.id.toolbar_top, ConstraintSet.END, R.id.view_container, ConstraintSet.END)
                constraintSet.connect(R.id.toolbar_top, ConstraintSet.TOP, R.id.view_container, ConstraintSet.TOP)
                // The top toolbar always sits insets.top below the top edge. For example, a 72 px
                // status bar gives a 72 px top margin in every rotation.
                constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.TOP, insets.top)

                // Activity.display exists only from API 30 (R). Older releases ask DisplayManager
                // for the default display instead.
                val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    this@ImageViewer.display
                } else {
                    getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
                }
                // If no display is found, the views are still connected to the container, but
                // their side margins keep whatever the cloned constraints held.
                if (display != null) {
                    when (display.rotation) {
                        // At ROTATION_90 the system bar area is on the right. For example,
                        // insets.right = 48 gives an END margin of 48 and a START margin of 0.
                        Surface.ROTATION_90 -> {
                            constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.END, insets.right)
                        }
                        Surface.ROTATION_180 -> {
                            constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.END, 0)
                        }
                        // At ROTATION_270 the system bar area is on the left, so the left inset
                        // becomes the START margin and END goes to 0.
                        Surface.ROTATION_270 -> {
                            constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.END, 0)
                            constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.START, insets.left)
                        }
                        else -> {
                            constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.END, 0)
                        }

                    }
                }
                constraintSet.applyTo(container)

                constraintSet = ConstraintSet()
                constraintSet.clone(container)

                // The bottom toolbar gets the bottom inset only for ROTATION_0 (the else branch)
                // and ROTATION_180. At 90 and 270 the inset goes to the side instead and the
                // bottom margin is 0.
                constraintSet.connect(R.id.toolbar_bottom, ConstraintSet.START, R.id.view_container, ConstraintSet.START)
                constraintSet.connect(R.id.toolbar_bottom, ConstraintSet.END, R.id.view_container, ConstraintSet.END)
                constraintSet.connect(R.id.toolbar_bottom, ConstraintSet.BOTTOM, R.id.view_container, ConstraintSet.BOTTOM)
                if (display != null) {
                    when (display.rotation) {
                        Surface.ROTATION_90 -> {
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.BOTTOM, 0)
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.END, insets.right)
                        }
                        Surface.ROTATION_180 -> {
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.END, 0)
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.BOTTOM, insets.bottom)
                        }
                        Surface.ROTATION_270 -> {
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.BOTTOM, 0)
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.END, 0)
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.START, insets.left)
                        }
                        else -> {
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.END, 0)
                            constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.BOTTOM, insets.bottom)
                        }
                    }
                }
                constraintSet.applyTo(container)

                constraintSet = ConstraintSet()
                constraintSet.clone(container)

                constraintSet.connect(R.id.statusBarBackground, ConstraintSet.START, R.id.view_container, ConstraintSet.START)
                constraintSet.connect(R.id.statusBarBackground, ConstraintSet.END, R.id.view_container, ConstraintSet.END)
                constraintSet.connect(R.id.statusBarBackground, ConstraintSet.TOP, R.id.view_container, ConstraintSet.TOP)
                // The status bar background fills the space from the container's top down to the
                // top toolbar, so it grows with the top margin set above.
                constraintSet.connect(R.id.statusBarBackground, ConstraintSet.BOTTOM, R.id.toolbar_top, ConstraintSet.TOP)
                if (display != null) {
                    when (display.rotation) {
                        Surface.ROTATION_90 -> {
                            constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.END, insets.right)
                        }
                        Surface.ROTATION_180 -> {
                            constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.END, 0)
                        }
                        Surface.ROTATION_270 -> {
                            constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.END, 0)
                            constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.START, insets.left)
                        }
                        else -> {
                            constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.END, 0)
                        }
                    }
                }
                constraintSet.applyTo(container)

                constraintSet = ConstraintSet()
                constraintSet.clone(container)

                constraintSet.connect(R.id.navigationBarBackground, ConstraintSet.START, R.id.view_container, ConstraintSet.START)
                constraintSet.connect(R.id.navigationBarBackground, ConstraintSet.END, R.id.view_container, ConstraintSet.END)
                constraintSet.connect(R.id.navigationBarBackground, ConstraintSet.BOTTOM, R.id.view_container, ConstraintSet.BOTTOM)
                // The navigation bar background fills the space from the bottom toolbar down to
                // the container's bottom, matching the bottom inset margin.
                constraintSet.connect(R.id.navigationBarBackground, ConstraintSet.TOP, R.id.toolbar_bottom, ConstraintSet.BOTTOM)
                if (display != null) {
                    when (display.rotation) {
                        Surface.ROTATION_90 -> {
                            constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.END, insets.right)
                        }
                        Surface.ROTATION_180 -> {
                            constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.END, 0)
                        }
                        Surface.ROTATION_270 -> {
                            constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.END, 0)
                            constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.START, insets.left)
                        }
                        else -> {
                            constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.START, 0)
                            constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.END, 0)
                        }
                    }
                }
                constraintSet.applyTo(container)
            }
            // Return CONSUMED if you don't want want the window insets to keep being
            // passed down to descendant views.
            WindowInsetsCompat.CONSUMED
        }
        this.showSystemBars()
        // Callback left empty on purpose: the result of activities started through this launcher
        // is ignored.
        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

        }
        // Only result code 10 from the permission dialog continues. It opens the system folder
        // picker (ACTION_OPEN_DOCUMENT_TREE), whose result arrives in
        // requestWritePermissionContract.
        changeWritePermissionResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                requestWritePermissionContract.launch(intent)
            }
        }
        // On RESULT_OK with a returned tree URI, read and write access to it is persisted across
        // restarts, and deleteMessage runs again. A cancelled picker or a null URI ends the chain
        // silently.
        requestWritePermissionContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.let { uri ->
                    this@ImageViewer.contentResolver?.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    this.deleteMessage()
                }
            }
        }
        // Any result code other than 10 is ignored. Code 10 only sends the sdwriteperm broadcast
        // through the application context.
        cantDeleteOnSDCardResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != 10)
                return@registerForActivityResult

            val broadcastIntent = Intent("com.elsavo.photosync.sdwriteperm-broadcast")
            PhotoSyncApp.appContext.sendBroadcast(broadcastIntent)
        }
        // Result code 10 from the delete confirmation marks the app as sending. The file on the
        // current page at that moment is then passed to PhotoSyncApp.deleteMediaObjectWithId
        // together with a ViewerDeleteListener. If that page has no file, nothing is deleted and
        // sending stays set.
        deleteMediaFilesResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                PhotoSyncApp.sending = true
                this.adapter.getFileAtPosition(this.imageviewer.currentItem)?.let { mediaFile ->
                    PhotoSyncApp.deleteMediaObjectWithId(mediaFile.getSelectionIdentifier(), ViewerDeleteListener(mediaFile, this@ImageViewer))
                }
            }

        }

        // On RESULT_OK the trash or delete went through, and mediaFileWasDeleted clears both flags
        // and drops the page. On any other result only trashingIsActive is cleared, so a new
        // request can be made.
        this.trashMediaContract = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                this.mediaFileWasDeleted()
            } else {
                PhotoSyncApp.trashingIsActive = false
            }
        }

        // Only display changes matter here, for example a rotation of the same screen. Added and
        // removed displays are ignored.
        val displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {

            }

            override fun onDisplayChanged(displayId: Int) {
                this@ImageViewer.setToolbarPosition()
            }

            override fun onDisplayRemoved(displayId: Int) {

            }
        }

        (getSystemService(DISPLAY_SERVICE) as DisplayManager).registerDisplayListener(displayListener, null)
        this.displayListener = displayListener

        this.setContentView(R.layout.imageviewer)

        this.container = findViewById(R.id.view_container)
        this.viewerBackground = findViewById(R.id.viewerBackground)
        // Picks the light or dark viewer background colour for the current theme. The slide
        // animations later fade it between the same two colours.
        this.viewerBackground.setBackgroundColor(ResourcesCompat.getColor(this.resources, PhotoSyncApp.getResourceForTheme(R.color.TBImageViewerBackgroundColorLight, R.color.TBImageViewerBackgroundColorDark), null))
        this.imageviewer = findViewById(R.id.imageviewer)
        this.paginator = findViewById(R.id.paginator)
        this.dateInfo = findViewById(R.id.dateinfo)
        this.backButton = findViewById(R.id.btn_back)
        this.backButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)
        this.prevButton = findViewById(R.id.btn_prev)
        this.prevButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)
        this.nextButton = findViewById(R.id.btn_next)
        this.nextButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)
        this.selectButton = findViewById(R.id.btn_select)
        this.selectButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)
        this.bottomBar = findViewById(R.id.toolbar_bottom)
        this.statusBarBackground = findViewById(R.id.statusBarBackground)
        this.navigationBarBackground = findViewById(R.id.navigationBarBackground)
        this.topBar = findViewById(R.id.toolbar_top)
        this.topBar.setBackgroundColor(ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(R.color.TBImageViewerTopToolbarBackgroundColorLight, R.color.TBImageViewerTopToolbarBackgroundColorDark), null))
        this.bottomBar.setBackgroundColor(ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(R.color.TBImageViewerBottomToolbarBackgroundColorLight, R.color.TBImageViewerBottomToolbarBackgroundColorDark), null))
        this.customOptionsMenu = findViewById(R.id.btn_menu)
        this.customOptionsMenu?.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)

        val intent = this.getIntent()

        this.isCamera = intent.getBooleanExtra("isCamera", false)
        this.bucketId = intent.getStringExtra("bucket")
        // The selected item's id arrives as a string. "42" becomes 42, while a missing extra or a
        // non-numeric string such as "abc" becomes 0.
        var mediaIdentifier: Long = try { intent.getStringExtra("selected")?.toLong() ?: 0 } catch (exception: NumberFormatException) { 0 }
        val mediaFilePath: String = ""


        this.customOptionsMenu?.setImageResource(R.drawable.overflow_menu_icon)
        // The menu button opens the popup built by showPopupMenu, anchored to the button itself.
        this.customOptionsMenu?.setOnClickListener { viewerMenu: View -> this.showPopupMenu(viewerMenu) }
        this.backButton.setOnClickListener { this.finishAfterTransition() }
        // Next and previous move one page with a smooth scroll. At the ends,
        // setNavigationButtonState disables the matching button.
        this.nextButton.setOnClickListener { this.imageviewer.setCurrentItem(this.imageviewer.currentItem + 1, true) }
        this.prevButton.setOnClickListener { this.imageviewer.setCurrentItem(this.imageviewer.currentItem - 1, true) }

        // The adapter gets the pager and the container as well as the bucket id and camera flag.
        // It must be set on the pager before setCurrentItem, or there would be no pages to move
        // to.
        this.adapter = ImageViewerAdapter(ctx, this.imageviewer, this.container, this.bucketId, this.isCamera)
        this.imageviewer.adapter = this.adapter
        // A single tap anywhere on a page ignores the view and the coordinates and only toggles
        // the toolbars.
        this.adapter.setSingleTapListener{
            view: View?, x: Float, y: Float -> this@ImageViewer.toggleToolbars()
        }
        // The start page is the position of the requested id within the bucket, set without
        // animation. With no matching bucket the pager stays at position 0.
        val vmsBucket = VisualMediaStore.getBucketWithId(this.bucketId)
        if (vmsBucket != null) {
            if (mediaFilePath.isNotEmpty()) {
                this.imageviewer.setCurrentItem(vmsBucket.getPositionOfExternalObjectWithFilePath(mediaFilePath), false)
            } else {
                this.imageviewer.setCurrentItem(vmsBucket.getPositionOfObjectWithId(mediaIdentifier), false)
            }
        }

        if (this.paginator != null) {
            // Shows the page position counted from 1. For index 4 of 12 items, n_of_m is filled
            // with 5 and 12.
            this.paginator?.text = String.format(this.resources.getString(R.string.n_of_m), this.imageviewer.currentItem + 1, this.adapter.itemCount)
        }

        val pageItem = this.adapter.getFileAtPosition(this.imageviewer.currentItem)
        if (pageItem != null) {
            if (this.dateInfo != null) {
                this.dateInfo?.text = pageItem.fileDate().toShortDateTimeString()
            }

        }
        setSelectionButtonState()
        setNavigationButtonState()

        // Each settled page change repeats the counter, date and button updates from onCreate for
        // the new position. Other listeners learn the new index from the vieweritemchanged
        // broadcast.
        this.imageviewer.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (this@ImageViewer.paginator != null) {
                    this@ImageViewer.paginator?.text = String.format(this@ImageViewer.resources.getString(R.string.n_of_m), position + 1, this@ImageViewer.adapter.itemCount)
                }
                val pageItem = this@ImageViewer.adapter.getFileAtPosition(position)
                if (pageItem != null) {
                    if (this@ImageViewer.dateInfo != null) {
                        this@ImageViewer.dateInfo?.text = pageItem.fileDate().toShortDateTimeString()
                    }

                }
                setSelectionButtonState()
                setNavigationButtonState()
                val broadcastIntent = Intent("com.elsavo.photosync.vieweritemchanged-broadcast")
                broadcastIntent.putExtra("position", position)
                PhotoSyncApp.appContext.sendBroadcast(broadcastIntent)
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            // When a swipe comes to rest, the toolbars are shown again, or their hide timer is
            // restarted if they are already up.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    this@ImageViewer.showToolbars()
                }
                super.onPageScrollStateChanged(state)
            }
        })

        // Camera mode has no selection, so the button is removed from the layout (GONE) rather
        // than just hidden.
        if (this.isCamera) {
            this.selectButton.visibility = View.GONE
        }
        // Tapping flips the current item's isSelected and refreshes the icon.
        // PhotoSyncApp.redrawNeeded is set on every tap, even when the page has no file.
        this.selectButton.setOnClickListener {
            PhotoSyncApp.redrawNeeded = true
            val pageItem = this.adapter.getFileAtPosition(this.imageviewer.currentItem)
            if (pageItem != null) {
                if (pageItem.isSelected) {
                    pageItem.isSelected = false
                    this.setSelectionButtonState()
                } else {
                    pageItem.isSelected = true
                    this.setSelectionButtonState()
                }
            }
        }

        // Showing the toolbars last lets barsVisible, which starts false, trigger the slide-in
        // animation.
        this.setToolbarPosition()
        this.showToolbars()
    }

    /**
     * Removes the current page after a delete. The pager then moves to the page before it, or
     * stays at 0 if the first page was removed. For example, deleting index 2 of 5 leaves 4 items
     * and shows index 1, so the counter gets 2 and 4. Deleting the only item finishes the
     * activity.
     */
    fun mediaFileWasDeleted(){
        // Both flags are cleared before anything else, so a new delete can start even if the
        // current page has no file.
        PhotoSyncApp.trashingIsActive = false
        PhotoSyncApp.sending = false
        var newPos = this.imageviewer.currentItem
        val removedPos = this.imageviewer.currentItem
        if (this.imageviewer.currentItem > 0)
            newPos -= 1
        this.adapter.getFileAtPosition(removedPos)?.let { deletedMediaFile ->
            VisualMediaStore.removeMediaFile(deletedMediaFile)
            // The item is removed from the store and the adapter right away. The pager's own
            // update, notifyItemRemoved and the new position, waits for the UI scope.
            this.adapter.removeItemAtIndex(removedPos)
            this.uiScope.launch {
                if (this@ImageViewer.adapter.itemCount == 0) {
                    this@ImageViewer.finishAfterTransition()
                } else {
                    // newPos was computed before the removal, so it is the index of the page
                    // before the deleted one, or 0 when the first page was removed.
                    this@ImageViewer.imageviewer.setCurrentItem(newPos, false)
                    this@ImageViewer.imageviewer.adapter?.notifyItemRemoved(removedPos)
                    if (this@ImageViewer.paginator != null) {
                        this@ImageViewer.paginator?.text = String.format(this@ImageViewer.resources.getString(R.string.n_of_m), this@ImageViewer.imageviewer.currentItem + 1, this@ImageViewer.adapter.itemCount)
                    }

                    // The date and the buttons are refreshed for whatever page the pager now
                    // shows, not for newPos.
                    this@ImageViewer.adapter.getFileAtPosition(this@ImageViewer.imageviewer.currentItem)?.let { pageItem ->
                        if (this@ImageViewer.dateInfo != null) {
                            this@ImageViewer.dateInfo?.text = pageItem.fileDate().toShortDateTimeString()
                        }
                    }

                    this@ImageViewer.setSelectionButtonState()
                    this@ImageViewer.setNavigationButtonState()
                }
            }
        }
    }
    /**
     * Does nothing while an earlier trash or delete request is still waiting for its result, so
     * only one system request is open at a time. The filter keeps only the URIs this app has no
     * write grant for, because those need the user's consent through the MediaStore request; when
     * none needs it, the in-app confirmation is shown. If the permission check throws
     * IllegalArgumentException, the error is logged and the in-app confirmation is shown.
     */
    public fun deleteMediaObjects(uris: List<Uri>) {
        if (PhotoSyncApp.trashingIsActive)
            return

        var uriList = listOf<Uri>()
        try {
                uriList = uris.filter { uri ->
                PhotoSyncApp.appContext.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED
            }
        }
        catch (iae: IllegalArgumentException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(iae, "Error compiling " + uris.size + " media objects for deletion: "))
        }
        if (uriList.size > 0) {
            val deleteIntent: PendingIntent? = if (PhotoSyncPrefs.trashDeletedMedia())
                MediaStore.createTrashRequest(PhotoSyncApp.appContext.contentResolver, uriList, true)
            else
                MediaStore.createDeleteRequest(PhotoSyncApp.appContext.contentResolver, uriList)
            val intentSenderRequest = IntentSenderRequest.Builder(deleteIntent!!).build()
            PhotoSyncApp.trashingIsActive = true
            this.trashMediaContract.launch(intentSenderRequest)
        } else if (uris.isNotEmpty()) {
            // The app may already write every one of them: no system request, the in-app confirmation instead
            this.deleteMessage()
        }
    }

    /**
     * Chooses between two dialogs. If any selected item is write-protected
     * (Selections.writeProtectedItemExists), a warning offers to change access, and its result
     * goes to changeWritePermissionResultContract. Otherwise a one-item delete confirmation is
     * shown, and its result goes to deleteMediaFilesResultContract.
     */
    protected fun deleteMessage() {
        val hasWriteProtectedItem = Selections.writeProtectedItemExists()
        if (hasWriteProtectedItem) {
            val b = bundleOf(
                "ttitle" to com.elsavo.photosync.R.string.warning.resourceTranslation(),
                "tmessage" to com.elsavo.photosync.R.string.external_sd_access_delete_description.resourceTranslation(),
                "tpositive" to com.elsavo.photosync.R.string.change.resourceTranslation(),
                "tnegative" to com.elsavo.photosync.R.string.cancel.resourceTranslation(),
                "dialogtype" to 0
            )
            this.startAlertDialogFor(changeWritePermissionResultContract, b)
        } else {
            // The quantity is fixed at 1 because the viewer only ever deletes the page being
            // shown.
            val b = bundleOf(
                "ttitle" to com.elsavo.photosync.R.string.delete_media_files.resourceTranslation(),
                "tmessage" to String.format(this.resources.getQuantityString(R.plurals.delete_media_files_message, 1), 1),
                "tpositive" to com.elsavo.photosync.R.string.yes.resourceTranslation(),
                "tnegative" to com.elsavo.photosync.R.string.no.resourceTranslation(),
                "dialogtype" to 0
            )
            this.startAlertDialogFor(deleteMediaFilesResultContract, b)
        }
    }

    /**
     * Builds a three-item popup: share, open, and delete behind a group separator. The callback
     * tells the items apart by the numeric ids set here, and each action works on the page being
     * shown when the item is tapped.
     */
    public fun showPopupMenu(viewerMenu: View) {
        val builder = CustomMenuPopup.Builder(this, viewerMenu).triggerOnAnchorClick(false)

        val cmShare = CustomMenuItem(PhotoSyncApp.getMenuItemString(com.elsavo.photosync.R.string.share_using))
        cmShare.setId(10014)
        // item
        val cmOpen = CustomMenuItem(PhotoSyncApp.getMenuItemString(com.elsavo.photosync.R.string.open_using))
        cmOpen.setId(10013)

        // item
        val cmDelete = CustomMenuItem(PhotoSyncApp.getMenuItemString(com.elsavo.photosync.R.string.delete))
        cmDelete.setId(10001)

        builder
            .addMenuItem(cmShare)
            .addMenuItem(cmOpen)
            .addGroupSeparator()
            .addMenuItem(cmDelete)

        builder.setOnClick(object: CustomClickCallbackInterface {
            override fun call(view: View, id: Int) {
                if (id == 10001) {
                    // sending is set before either delete path starts. mediaFileWasDeleted is the
                    // place in this class that clears it again.
                    PhotoSyncApp.sending = true
                    val selectedItem = this@ImageViewer.adapter.getFileAtPosition(this@ImageViewer.imageviewer.currentItem)
                    if (selectedItem != null) {
                        // From API 30 (R) the current file's content URI goes through
                        // deleteMediaObjects, which may raise a MediaStore request. Older releases
                        // go straight to the in-app dialog chain. If the file is unknown or has no
                        // URI, nothing happens.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val mediaFile = VisualMediaStore.getMediaFileWithIdOrUri(selectedItem.getSelectionIdentifier())
                            if (mediaFile != null) {
                                val mediaObjectList = ArrayList<Uri>()
                                if (mediaFile.uri != null) { mediaObjectList.add(mediaFile.uri!!) }
                                if (mediaObjectList.size > 0) {
                                    this@ImageViewer.deleteMediaObjects(mediaObjectList)
                                }
                            }
                        } else {
                            this@ImageViewer.deleteMessage()
                        }
                    }
                } else if (id == 10013) {
                    val selectedItem = this@ImageViewer.adapter.getFileAtPosition(this@ImageViewer.imageviewer.currentItem)
                    if (selectedItem != null) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        // The app's own content provider URI is built from the MediaStore id, with
                        // the mime type also sent as a query parameter. A chooser lets the user
                        // pick the viewing app, and the read grant lets that app open the URI.
                        intent.setDataAndType(Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.elsavo.photosync.contentprovider").appendPath(selectedItem.mediaStoreId.toString()).appendQueryParameter("mimetype", selectedItem.mimetype).build(), selectedItem.mimetype)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        this@ImageViewer.startActivity(Intent.createChooser(intent, this@ImageViewer.resources.getString(R.string.open_using)))
                    }
                } else if (id == 10014) {
                    val selectedItem = this@ImageViewer.adapter.getFileAtPosition(this@ImageViewer.imageviewer.currentItem)
                    if (selectedItem != null) {
                        val intent = Intent(Intent.ACTION_SEND)
                        val uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.elsavo.photosync.contentprovider").appendPath(selectedItem.mediaStoreId.toString()).appendQueryParameter("mimetype", selectedItem.mimetype).build()
                        intent.setDataAndType(uri, selectedItem.mimetype)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Sharing sends the same provider URI both as data and as EXTRA_STREAM,
                        // with a read grant, through a chooser.
                        intent.putExtra(Intent.EXTRA_STREAM, uri)
                        this@ImageViewer.startActivity(Intent.createChooser(intent, this@ImageViewer.resources.getString(R.string.share_using)))
                    }
                }
            }
        })

        val popup: CustomMenuPopup = builder.build()
        popup.show(0, PhotoSyncApp.px(28))
    }

    /**
     * Only landscape and portrait are passed on to the adapter. Any other orientation value leaves
     * the adapter's orientation as it was and skips setToolbarPosition.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.adapter.orientation = Configuration.ORIENTATION_LANDSCAPE
            this.setToolbarPosition()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.adapter.orientation = Configuration.ORIENTATION_PORTRAIT
            this.setToolbarPosition()
        }
    }

    private fun setToolbarPosition() {

    }

    /**
     * Plays the current page. An external player is used only if useInternalVideoViewer is false
     * and at least one activity resolves the view intent. Otherwise the file is handed to
     * VideoPlayerActivity through PhotoSyncApp.currentViewerLocalFile, with the remote file
     * cleared, instead of through the intent.
     */
    fun playButtonClicked(v: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        val pageItem = this.adapter.getFileAtPosition(this.imageviewer.currentItem)
        if (pageItem != null) {
            // Unlike the menu actions, this URI's path comes from getContentUriPath rather than
            // the MediaStore id.
            intent.setDataAndType(Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.elsavo.photosync.contentprovider").appendPath(pageItem.getContentUriPath()).appendQueryParameter("mimetype", pageItem.mimetype).build(), pageItem.mimetype)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val resInfoList = PhotoSyncApp.appContext.packageManager.queryIntentActivities(intent, 0)
            // queryIntentActivities counts the activities that can handle the intent, and a null
            // list counts as 0.
            val numberOfVideoPlayerActivities: Int = resInfoList?.size ?: 0
            if (!useInternalVideoViewer && numberOfVideoPlayerActivities != 0) {
                this@ImageViewer.startActivity(intent)
            } else {
                PhotoSyncApp.currentViewerLocalFile = this@ImageViewer.adapter.getFileAtPosition(this@ImageViewer.imageviewer.currentItem)
                PhotoSyncApp.currentViewerRemoteFile = null
                this.startActivityFor(VideoPlayerActivity::class.java, emptyResultContract, null)
            }
        }
    }

    /**
     * Each call starts a fresh HideToolbarsAfterDelay on the default scope, given the page index
     * at the time of the call inside a Ref.IntRef. Only a call made while the bars are hidden also
     * slides them in and sets barsVisible.
     */
    public fun showToolbars() {
        if (!barsVisible) {
            this.slideInAnimation()
            this.barsVisible = true
            val ref = imageviewer.currentItem
            this.defaultScope.launch {
                HideToolbarsAfterDelay(Ref.IntRef().apply { element = ref }, this@ImageViewer).run()
            }
        } else {
            this.defaultScope.launch {
                HideToolbarsAfterDelay(Ref.IntRef().apply { element = this@ImageViewer.imageviewer.currentItem }, this@ImageViewer).run()
            }
        }

    }

    /**
     * Does nothing while the bars are already hidden, so a repeated call never starts a second
     * slide-out.
     */
    public fun hideToolbars() {
        if (barsVisible) {
            this.slideOutAnimation()
            this.barsVisible = false
        }
    }

    public fun toggleToolbars() {
        if (barsVisible) {
            this.hideToolbars()
        } else {
            this.showToolbars()
        }
    }

    /**
     * The bars move 400 px up or down, off screen. Cleanup after the move is done by the listener
     * on the bottom bar animation. With themeValue 1 the background also fades from the light to
     * the dark colour. The set is started by SlideOutStarter on the UI scope.
     */
    fun slideOutAnimation() {
        // The animators are built and started on the UI scope because they touch views. This
        // method itself may be called from any thread.
        this.uiScope.launch {
            val statusBarAnimation = ObjectAnimator.ofFloat(this@ImageViewer.statusBarBackground, View.TRANSLATION_Y, -400f)
            statusBarAnimation.interpolator = AccelerateDecelerateInterpolator()
            val navigationBarAnimation = ObjectAnimator.ofFloat(this@ImageViewer.navigationBarBackground, View.TRANSLATION_Y, 400f)
            navigationBarAnimation.interpolator = AccelerateDecelerateInterpolator()
            val topBarAnimation = ObjectAnimator.ofFloat(this@ImageViewer.topBar, View.TRANSLATION_Y, -400f)
            topBarAnimation.interpolator = AccelerateDecelerateInterpolator()
            val bottomBarAnimation = ObjectAnimator.ofFloat(this@ImageViewer.bottomBar, View.TRANSLATION_Y, 400f)
            bottomBarAnimation.interpolator = AccelerateDecelerateInterpolator()
            bottomBarAnimation.addListener(SlideOutAnimatorListener(this@ImageViewer))
            val set = AnimatorSet()
            val setBuilder = set.play(topBarAnimation)
                .with(statusBarAnimation)
                .with(navigationBarAnimation)
                .with(bottomBarAnimation)
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_LIGHT) {
                val viewerBackgroundAnimation = ObjectAnimator.ofArgb(
                    this@ImageViewer.viewerBackground,
                    "backgroundColor",
                    ResourcesCompat.getColor(
                        this@ImageViewer.resources,
                        R.color.TBImageViewerBackgroundColorLight,
                        null
                    ),
                    ResourcesCompat.getColor(
                        this@ImageViewer.resources,
                        R.color.TBImageViewerBackgroundColorDark,
                        null
                    )
                )
                viewerBackgroundAnimation.interpolator = AccelerateDecelerateInterpolator()
                setBuilder.with(viewerBackgroundAnimation)
            }
            this@ImageViewer.uiScope.launch {
                SlideOutStarter(set).run()
            }
        }
    }

    /**
     * Reverses slideOutAnimation. Each bar and background slides back to translation 0, which is
     * its laid-out place, and in the light theme the background fades from the dark colour back to
     * the light one. The cleanup after the move comes from SlideInAnimatorListener on the bottom
     * bar animation.
     */
    fun slideInAnimation() {
        this.uiScope.launch {
            // The two background views are made visible before they start moving, so they are
            // drawn throughout the slide.
            this@ImageViewer.statusBarBackground.visibility = View.VISIBLE
            this@ImageViewer.navigationBarBackground.visibility = View.VISIBLE
            val statusBarAnimation = ObjectAnimator.ofFloat(this@ImageViewer.statusBarBackground, View.TRANSLATION_Y, 0f)
            statusBarAnimation.interpolator = AccelerateDecelerateInterpolator()
            val navigationBarAnimation = ObjectAnimator.ofFloat(this@ImageViewer.navigationBarBackground, View.TRANSLATION_Y, 0f)
            navigationBarAnimation.interpolator = AccelerateDecelerateInterpolator()
            val topBarAnimation = ObjectAnimator.ofFloat(this@ImageViewer.topBar, View.TRANSLATION_Y, 0f)
            topBarAnimation.interpolator = AccelerateDecelerateInterpolator()
            val bottomBarAnimation = ObjectAnimator.ofFloat(this@ImageViewer.bottomBar, View.TRANSLATION_Y, 0f)
            bottomBarAnimation.interpolator = AccelerateDecelerateInterpolator()
            bottomBarAnimation.addListener(SlideInAnimatorListener(this@ImageViewer))
            val set = AnimatorSet()
            val setBuilder = set.play(topBarAnimation)
                .with(statusBarAnimation)
                .with(navigationBarAnimation)
                .with(bottomBarAnimation)
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_LIGHT) {
                val viewerBackgroundAnimation = ObjectAnimator.ofArgb(
                    this@ImageViewer.viewerBackground,
                    "backgroundColor",
                    ResourcesCompat.getColor(
                        this@ImageViewer.resources,
                        R.color.TBImageViewerBackgroundColorDark,
                        null
                    ),
                    ResourcesCompat.getColor(
                        this@ImageViewer.resources,
                        R.color.TBImageViewerBackgroundColorLight,
                        null
                    )
                )
                viewerBackgroundAnimation.interpolator = AccelerateDecelerateInterpolator()
                setBuilder.with(viewerBackgroundAnimation)
            }
            this@ImageViewer.uiScope.launch {
                SlideInStarter(set).run()
            }
        }
    }

    /**
     * The prev button is disabled on the first page and next on the last. With a single item both
     * are disabled.
     */
    fun setNavigationButtonState() {
        if (this.imageviewer.currentItem == 0) {
            this.prevButton.isEnabled = false
        } else {
            this.prevButton.isEnabled = true
        }
        if (this.imageviewer.currentItem == this.adapter.itemCount - 1) {
            this.nextButton.isEnabled = false
        } else {
            this.nextButton.isEnabled = true
        }
    }

    /**
     * Does nothing when the adapter is empty or the pager index is past the end. A selected item
     * shows the selected icon with its own colours (no tint), while an unselected one gets the
     * themed tint. The accessibility text changes to match.
     */
    fun setSelectionButtonState() {
        if (this.adapter.itemCount > 0 && this.imageviewer.currentItem < this.adapter.itemCount) {
            val pageItem = this.adapter.getFileAtPosition(this.imageviewer.currentItem)
            if (pageItem != null && pageItem.isSelected) {
                this.selectButton.setImageResource(R.drawable.toolbar_icon_selected)
                this.selectButton.imageTintList = null
                this.selectButton.contentDescription = this.resources.getString(R.string.deselect_object)
            }
            else {
                this.selectButton.setImageResource(R.drawable.toolbar_icon_deselected)
                this.selectButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)
                this.selectButton.contentDescription = this.resources.getString(R.string.select_object)
            }
        }
    }

    /**
     * The activity records itself as the topmost one before the framework's resume work runs.
     */
    override fun onResume() {
        PhotoSyncApp.topMostActivity = this
        super.onResume()
    }

    /**
     * Unregisters the display listener from onCreate so DisplayManager no longer calls into a
     * destroyed activity, then drops the reference.
     */
    override fun onDestroy() {
        this.displayListener?.let { (getSystemService(DISPLAY_SERVICE) as DisplayManager).unregisterDisplayListener(it) }
        this.displayListener = null
        super.onDestroy()
    }

    companion object {
        public const val ACTIVITY_ID = 6666
        /**
         * The logger name used by deleteMediaObjects.
         */
        val TAG = "ImageViewer"
    }
}
