package com.elsavo.photosync.viewer

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.transition.TransitionInflater
import android.util.Base64
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager2.widget.ViewPager2
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.showSystemUI
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.styleSystemBarsWith
import com.elsavo.extensions.toShortDateTimeString
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.menu.CustomMenuItem
import com.elsavo.menu.CustomMenuPopup
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.PhotoSyncAppCompatActivity
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.glide.GlideRequest
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.media.RemoteFilePreviewCache
import com.elsavo.photosync.media.Screenshot
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.tasks.RemoteFilePreviewAsyncTask
import com.elsavo.photosync.views.AdvancedImageButton
import com.elsavo.photoview.OnViewTapListener
import com.elsavo.photoview.PhotoView
import com.elsavo.util.FileUtil
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Full-screen pager activity for remote files; nearly all lateinit views below are bound in
 * onCreate after setContentView, so nothing may touch them before that point.
 */
class RemoteImageViewer : PhotoSyncAppCompatActivity() {

    /**
     * Registered with ReceiverManager in onCreate and unregistered in onDestroy; keeping it in a
     * field means both calls receive the same object.
     */
    private val _createdThumbnailReceiver: BroadcastReceiver = CreatedThumbnailReceiver()

    companion object {
        val TAG: String = RemoteImageViewer::class.java.simpleName

        const val ACTIVITY_ID = 6667
    }

    protected var bucket_id: String? = null
    /**
     * Pager with one file per page; its currentItem is the index every button, menu action and
     * download uses to fetch the file from adapter.
     */
    internal lateinit var imageviewer: ViewPager2
    /**
     * Shows the "n of m" string with n = currentItem + 1, so the fourth of twelve files is
     * formatted with 4 and 12.
     */
    internal var paginator: AppCompatTextView? = null
    /**
     * Creation date of the current file in short date-time form, refreshed whenever a page is
     * selected.
     */
    private var dateInfo: AppCompatTextView? = null
    /**
     * This switcher, the progress bar and its text are handed to RemoteFilePreviewAsyncTask
     * together with the page's PhotoView when a preview has to be downloaded.
     */
    private var viewSwitcher: ViewSwitcher? = null
    private var progressbarDownload: RoundCornerProgressBar? = null
    private var progressBarDownloadText: TextView? = null
    private lateinit var backButton: ImageButton
    private lateinit var selectButton: ImageButton
    private var customOptionsMenu: AppCompatImageButton? = null
    /**
     * Enabled or disabled by setNavigationButtonState depending on whether the current page is the
     * first or the last.
     */
    private lateinit var prevButton: AdvancedImageButton
    private lateinit var nextButton: AdvancedImageButton
    /**
     * Bar background views that slide together with the toolbars; their constraints and margins
     * are set by the insets listener in onCreate.
     */
    private lateinit var statusBarBackground: View
    private lateinit var navigationBarBackground: View
    /**
     * Background behind the pages; in the light theme the slide animations fade its colour between
     * the light and dark viewer colours.
     */
    private lateinit var viewerBackground: View
    /**
     * Toolbars moved by translationY in the slide animations; their background colours are chosen
     * by theme in onCreate.
     */
    private lateinit var topBar: ConstraintLayout
    private lateinit var bottomBar: ConstraintLayout
    /**
     * Start page taken from the "position" intent extra; it is passed to the adapter and applied
     * to the pager without smooth scrolling.
     */
    private var selectedPosition: Int = 0
    internal lateinit var adapter: RemoteImageViewerAdapter
    /**
     * Preview task started for the current page, if any; it is cancelled before another starts and
     * on back, so the task for a page just left is asked to stop.
     */
    private var downloadTask: RemoteFilePreviewAsyncTask? = null
    /**
     * Read by playRemoteFile; true sends the stream to VideoPlayerActivity whatever apps are
     * installed, and videoFormatsModuleStatus sets it to true again.
     */
    private var useInternalVideoViewer: Boolean = true
    /**
     * Kept so onDestroy can unregister the exact listener registered in onCreate.
     */
    private var displayListener: DisplayManager.DisplayListener? = null
    /**
     * Root ConstraintLayout; it stays null until setContentView, which the insets listener allows
     * for through container?.let.
     */
    internal var container: ConstraintLayout? = null
    private var decorView: View? = null

    var toolbarHandler: Handler? = null

    /**
     * Result launchers have to be registered during onCreate, before the activity is started;
     * emptyResultContract ignores its result and deleteMediaResultContract acts on the delete
     * dialog's answer.
     */
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>
    lateinit var deleteMediaResultContract: ActivityResultLauncher<Intent>

    /**
     * True while the toolbars are considered shown. showToolbars and hideToolbars test it so
     * repeated calls do not restart their animations, and startTemporaryImageDownload sets it
     * after showing the system UI without running any slide.
     */
    internal var barsVisible = false
        get() {
            return field
        }

    /**
     * Hides status and navigation bars through the decor view's inset controller, returning
     * quietly when there is none; runs when the slide-out animation ends.
     */
    fun hideSystemBars() {
        val windowInsetsController = ViewCompat.getWindowInsetsController(window.decorView) ?: return
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Counterpart of hideSystemBars, called once in onCreate and again whenever the slide-in
     * animation ends.
     */
    fun showSystemBars() {
        val windowInsetsController = ViewCompat.getWindowInsetsController(window.decorView) ?: return
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Enabled from the start, so system back always cancels the preview task and finishes the
     * activity instead of the default back handling; it is added to the dispatcher in onCreate.
     */
    val onBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(
            true // default to enabled
        ) {
            override fun handleOnBackPressed() {
                downloadTask?.cancel(true)
                finish()
            }
        }


    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window and the views created afterwards
        // use it.
        setTheme(PhotoSyncApp.getThemeStyle(28))
        super.onCreate(savedInstanceState)
        val window = this.window
        // Slide-in enter transition that excludes the system bar backgrounds, so they stay in
        // place while the content slides; exit and reenter transitions are turned off below.
        val transition = TransitionInflater.from(this)
            .inflateTransition(R.transition.slide_in_from_right)
        transition.excludeTarget(android.R.id.statusBarBackground, true)
        transition.excludeTarget(android.R.id.navigationBarBackground, true)
        window.enterTransition = transition
        window.exitTransition = null
        window.reenterTransition = null
        // With overlap allowed, the enter transition may begin while the previous activity's
        // transition is still running.
        window.allowEnterTransitionOverlap = true
        window.allowReturnTransitionOverlap = true

        // Screenshot.image becomes the window background and therefore shows behind the content
        // while it slides in.
        val bitmap = Screenshot.image
        window.setBackgroundDrawable(BitmapDrawable(resources, bitmap))

        // Both system bar colours resolve to the transparent colour in light and dark theme alike.
        val colorStatusBar: Int
        colorStatusBar = ResourcesCompat.getColor(
            resources,
            PhotoSyncApp.getResourceForTheme(
                R.color.transparent,
                R.color.transparent
            ), null
        )
        val colorNavigationBar: Int
        colorNavigationBar = ResourcesCompat.getColor(
            resources,
            PhotoSyncApp.getResourceForTheme(
                R.color.transparent,
                R.color.transparent
            ), null
        )
        // Dark system bar icons are requested only when the app theme equals THEME_DARK.
        val useDarkIcons: Boolean = PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK
        styleSystemBarsWith(this, colorStatusBar, colorNavigationBar, useDarkIcons)

        // The enter transition is held back until it is released; DecorPreDrawListener is attached
        // to the decor view's pre-draw pass together with this activity.
        supportPostponeEnterTransition()
        val decorView = window.decorView
        decorView.viewTreeObserver
            .addOnPreDrawListener(DecorPreDrawListener(decorView, this))

        this.onBackPressedDispatcher.addCallback(onBackPressedCallback)

        // With decorFitsSystemWindows off, content draws under the system bars, and the listener
        // below positions the toolbars and bar backgrounds itself from the system bar insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Each of the four blocks below clones the current constraints, pins one view to the
            // container, sets its margins for the display rotation and applies the result before
            // the next block clones again, so later blocks keep earlier changes.
            container?.let {
                var constraintSet = ConstraintSet()
                constraintSet.clone(it)
                constraintSet.connect(R.id.toolbar_top, ConstraintSet.START, R.id.view_container, ConstraintSet.START)
                constraintSet.connect(R.id.toolbar_top, ConstraintSet.END, R.id.view_container, ConstraintSet.END)
                constraintSet.connect(R.id.toolbar_top, ConstraintSet.TOP, R.id.view_container, ConstraintSet.TOP)
                // The top toolbar clears the status bar in every rotation; a top inset of 63 px
                // gives it a 63 px top margin.
                constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.TOP, insets.top)

                // Activity.display exists from API 30 (R); older versions fetch the default
                // display from DisplayManager.
                val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    this@RemoteImageViewer.display
                } else {
                    @Suppress("DEPRECATION")
                    (getSystemService(DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
                }

                // The side inset goes to the end margin at ROTATION_90 and to the start margin at
                // ROTATION_270; 0, 180 and any other value use no side margins. At 90 with
                // insets.right = 126, the toolbar ends 126 px before the right edge. A null
                // display leaves the side margins as they were.
                when (display?.rotation) {
                    null -> {}
                    Surface.ROTATION_0 -> {
                        constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.END, 0)
                    }
                    Surface.ROTATION_90 -> {
                        constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.END, insets.right)
                    }
                    Surface.ROTATION_180 -> {
                        constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.END, 0)
                    }
                    Surface.ROTATION_270 -> {
                        constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.END, 0)
                        constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.START, insets.left)
                    }
                    else -> {
                        constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.toolbar_top, ConstraintSet.END, 0)
                    }
                }

                constraintSet.applyTo(it)



                constraintSet = ConstraintSet()
                constraintSet.clone(it)
                constraintSet.connect(R.id.toolbar_bottom, ConstraintSet.START, R.id.view_container, ConstraintSet.START)
                constraintSet.connect(R.id.toolbar_bottom, ConstraintSet.END, R.id.view_container, ConstraintSet.END)
                constraintSet.connect(R.id.toolbar_bottom, ConstraintSet.BOTTOM, R.id.view_container, ConstraintSet.BOTTOM)

                // The bottom toolbar clears the bottom inset at 0, 180 and unknown rotations; at
                // 90 and 270 its bottom margin is 0 and the side inset is used instead, by the
                // same rule as the top toolbar.
                when (display?.rotation) {
                    null -> {}
                    Surface.ROTATION_0 -> {
                        constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.END, 0)
                        constraintSet.setMargin(R.id.toolbar_bottom, ConstraintSet.BOTTOM, insets.bottom)
                    }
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

                constraintSet.applyTo(it)



                constraintSet = ConstraintSet()
                constraintSet.clone(it)
                // The status bar background spans from the container top to the top toolbar's top
                // edge, so its height equals the insets.top margin set above; side margins follow
                // the same rotation rule.
                constraintSet.connect(R.id.statusBarBackground, ConstraintSet.START, R.id.view_container, ConstraintSet.START)
                constraintSet.connect(R.id.statusBarBackground, ConstraintSet.END, R.id.view_container, ConstraintSet.END)
                constraintSet.connect(R.id.statusBarBackground, ConstraintSet.TOP, R.id.view_container, ConstraintSet.TOP)
                constraintSet.connect(R.id.statusBarBackground, ConstraintSet.BOTTOM, R.id.toolbar_top, ConstraintSet.TOP)

                when (display?.rotation) {
                    null -> {}
                    Surface.ROTATION_0 -> {
                        constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.END, 0)
                    }
                    Surface.ROTATION_90 -> {
                        constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.END, insets.right)
                    }
                    Surface.ROTATION_180 -> {
                        constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.END, 0)
                    }
                    Surface.ROTATION_270 -> {
                        constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.START, insets.left)
                        constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.END, 0)
                    }
                    else -> {
                        constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.statusBarBackground, ConstraintSet.END, 0)
                    }
                }

                constraintSet.applyTo(it)



                constraintSet = ConstraintSet()
                constraintSet.clone(it)
                constraintSet.connect(R.id.navigationBarBackground, ConstraintSet.START, R.id.view_container, ConstraintSet.START)
                constraintSet.connect(R.id.navigationBarBackground, ConstraintSet.END, R.id.view_container, ConstraintSet.END)
                constraintSet.connect(R.id.navigationBarBackground, ConstraintSet.BOTTOM, R.id.view_container, ConstraintSet.BOTTOM)
                // The navigation bar background spans from the bottom toolbar's bottom edge to the
                // container bottom, so in portrait it covers exactly the bottom inset.
                constraintSet.connect(R.id.navigationBarBackground, ConstraintSet.TOP, R.id.toolbar_bottom, ConstraintSet.BOTTOM)

                when (display?.rotation) {
                    null -> {}
                    Surface.ROTATION_0 -> {
                        constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.END, 0)
                    }
                    Surface.ROTATION_90 -> {
                        constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.END, insets.right)
                    }
                    Surface.ROTATION_180 -> {
                        constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.END, 0)
                    }
                    Surface.ROTATION_270 -> {
                        constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.START, insets.left)
                        constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.END, 0)
                    }
                    else -> {
                        constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.START, 0)
                        constraintSet.setMargin(R.id.navigationBarBackground, ConstraintSet.END, 0)
                    }
                }

                constraintSet.applyTo(it)
            }

            // Returning CONSUMED stops the insets here, so child views do not apply them again.
            WindowInsetsCompat.CONSUMED
        }

        // System bars are shown at start while barsVisible is still false, which lets the later
        // showToolbars call run its slide-in.
        showSystemBars()

        // The result is ignored; startActivityFor needs a launcher to start VideoPlayerActivity.
        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        }

        // Receives the answer of the dialog opened by deleteMessage; only resultCode 10 deletes.
        // isSending is set before the request, the file is the one on the current page when the
        // dialog returns, and FileDeleteListener receives the outcome.
        deleteMediaResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                PhotoSyncApp.isSending = true
                adapter.getFileAtPosition(imageviewer.currentItem)?.let {
                    PhotoSyncApp.downloadClient?.deleteRemoteFile(it, FileDeleteListener(this@RemoteImageViewer, it))
                }
            }
        }



        // Display changes such as rotation call setToolbarPosition; a null handler delivers
        // callbacks on the looper of the thread that registers, and the listener is kept for
        // onDestroy.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
            val listener = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {}

                override fun onDisplayRemoved(displayId: Int) {}

                override fun onDisplayChanged(displayId: Int) {
                    setToolbarPosition()
                }

            }
            displayListener = listener
            displayManager.registerDisplayListener(listener, null)
        }

        toolbarHandler = Handler()

        // Each broadcast with this action makes CreatedThumbnailReceiver refresh the current item
        // in PhotoSyncApp.remoteFileAdapter.
        val intentFilterForManager = IntentFilter("com.elsavo.photosync.createdthumbs-broadcast")
        ReceiverManager.registerReceiver(_createdThumbnailReceiver, intentFilterForManager)

        // Views exist only from here on, so every findViewById below depends on this call.
        setContentView(R.layout.imageviewer)

        container = findViewById(R.id.view_container)
        viewerBackground = findViewById(R.id.viewerBackground)
        viewerBackground.setBackgroundColor(ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(R.color.TBImageViewerBackgroundColorLight, R.color.TBImageViewerBackgroundColorDark), null))

        statusBarBackground = findViewById(R.id.statusBarBackground)
        navigationBarBackground = findViewById(R.id.navigationBarBackground)

        imageviewer = findViewById(R.id.imageviewer)
        paginator = findViewById(R.id.paginator)
        dateInfo = findViewById(R.id.dateinfo)
        backButton = findViewById(R.id.btn_back)
        backButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)
        customOptionsMenu = findViewById(R.id.btn_menu)
        customOptionsMenu!!.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)
        prevButton = findViewById(R.id.btn_prev)
        prevButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)
        nextButton = findViewById(R.id.btn_next)
        nextButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)
        selectButton = findViewById(R.id.btn_select)
        selectButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)
        bottomBar = findViewById(R.id.toolbar_bottom)
        topBar = findViewById(R.id.toolbar_top)
        topBar.setBackgroundColor(ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(R.color.TBImageViewerTopToolbarBackgroundColorLight, R.color.TBImageViewerTopToolbarBackgroundColorDark), null))
        bottomBar.setBackgroundColor(ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(R.color.TBImageViewerBottomToolbarBackgroundColorLight, R.color.TBImageViewerBottomToolbarBackgroundColorDark), null))

        progressbarDownload = findViewById(R.id.progressBarDownload)
        progressBarDownloadText = findViewById(R.id.progressBarDownloadText)
        viewSwitcher = findViewById(R.id.view_switch)

        // Get the start position from the intent
        val i: Intent = intent
        // Index of the first file to show; 0 when the extra is absent.
        selectedPosition = i.getIntExtra("position", 0)

        customOptionsMenu!!.setImageResource(R.drawable.overflow_menu_icon)

        // The tapped button becomes the anchor the popup opens next to.
        customOptionsMenu!!.setOnClickListener {
            val button: ImageButton = it as ImageButton
            showPopupMenu(button)
        }

        // The menu starts disabled and is enabled later for the current file in
        // startTemporaryImageDownload.
        customOptionsMenu!!.isEnabled = false

        backButton.setOnClickListener{
            downloadTask?.cancel(true)
            finish()
        }

        nextButton.setOnClickListener {
            // ViewPager2 clamps indices outside the item range, and setNavigationButtonState
            // disables prev and next at the ends.
            imageviewer.setCurrentItem(imageviewer.currentItem +1, true)
        }

        prevButton.setOnClickListener {
            imageviewer.setCurrentItem(imageviewer.currentItem -1, true)
        }

        // The adapter receives the pager, container and start position; its itemCount and
        // getFileAtPosition are the source of every file lookup in this activity.
        adapter = RemoteImageViewerAdapter(this, imageviewer, container, selectedPosition)
        imageviewer.adapter = adapter

        // A single tap on any page toggles the toolbars.
        adapter.setSingleTapListener(OnViewTapListener { _: View?, _: Float, _: Float ->
            toggleToolbars()
        })


        // The jump happens without animation, and the paginator, date and buttons are filled once
        // here, because the page callback registered below is not yet in place for it.
        imageviewer.setCurrentItem(selectedPosition, false)
        paginator?.let {
            val txt: String = resources.getString(R.string.n_of_m)
            it.text = String.format(txt, (imageviewer.currentItem + 1), adapter.itemCount)
        }
        adapter.getFileAtPosition(imageviewer.currentItem)?.let {
            dateInfo?.text = it.creationDate.toShortDateTimeString()
        }
        // setSelectionButtonState disables the menu as its first step, so the menu stays off until
        // the download step enables it.
        setSelectionButtonState()
        setNavigationButtonState()
        imageviewer.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            // Updates labels and buttons for the newly selected page only; the preview is loaded
            // when scrolling turns idle, so a fast swipe across several pages starts no download
            // for the pages passed over.
            override fun onPageSelected(position: Int) {
                paginator?.let {
                    val txt: String = resources.getString(R.string.n_of_m)
                    it.text = String.format(txt, (position + 1), adapter.itemCount)
                }
                adapter.getFileAtPosition(position)?.let {
                    dateInfo?.text = it.creationDate.toShortDateTimeString()
                }
                setSelectionButtonState()
                setNavigationButtonState()
                super.onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Once paging settles, the toolbars are brought back and the preview for the page
                // that ended up current is loaded.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    showToolbars()
                    startTemporaryImageDownload()
                }
                super.onPageScrollStateChanged(state)
            }
        })
        // Posted so the first preview request runs after the current main-thread work, when layout
        // has had a chance to create the page view that the download finds by tag.
        imageviewer.post {
            startTemporaryImageDownload()
        }

        // Flips the current file's selection and refreshes the select icon; because
        // setSelectionButtonState also disables the menu, the menu's previous enabled state is
        // saved and restored around it.
        selectButton.setOnClickListener {
            adapter.getFileAtPosition(imageviewer.currentItem)?.let {
                // The page stays, so the menu keeps the state that its preview gave it.
                val menuEnabled = customOptionsMenu!!.isEnabled
                if (it.isSelected()) {
                    it.setSelected(false)
                    setSelectionButtonState()
                } else {
                    it.setSelected(true)
                    setSelectionButtonState()
                }
                customOptionsMenu!!.isEnabled = menuEnabled
            }
        }

        setToolbarPosition()
        // barsVisible is still false here, so this runs the slide-in and, when the first page
        // holds a video, starts playback.
        showToolbars()
    }

    /**
     * Builds the overflow popup anchored at parent with share, open and delete items; each numeric
     * id only links an item to its branch in the click callback below.
     */
    fun showPopupMenu(parent: View) {
        val customMenuBuilder: CustomMenuPopup.Builder = CustomMenuPopup.Builder(this, parent).triggerOnAnchorClick(false)
        val menuItemShare = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.share_using))
        menuItemShare.setId(10014)
        val menuItemOpen = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.open_using))
        menuItemOpen.setId(10013)
        val menuItemTrash = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.delete))
        menuItemTrash.setId(10001)
        customMenuBuilder.addMenuItem(menuItemShare)
            .addMenuItem(menuItemOpen)
            .addGroupSeparator()
            .addMenuItem(menuItemTrash)
        customMenuBuilder.setOnClick(CustomClickCallbackInterface { view, id ->
            when(id) {
                // Share works only when the cached full-screen preview exists and is not empty;
                // otherwise the tap does nothing.
                10014 -> {
                    adapter.getFileAtPosition(imageviewer.currentItem)?.let {
                        val imageFilePath: File = RemoteFilePreviewCache.getFullScreenPreviewPath(it)
                        if ((imageFilePath.exists()) && (imageFilePath.length() > 0)) {
                            val intent = Intent(Intent.ACTION_SEND)
                            // The preview's absolute path is Base64 encoded in URL-safe form
                            // without line breaks so it fits into a single path segment under the
                            // filepathprovider authority; MIME type and file name travel as query
                            // parameters.
                            val uri = Uri.Builder()
                                .scheme(ContentResolver.SCHEME_CONTENT)
                                .authority("com.elsavo.photosync.filepathprovider")
                                .appendPath(Base64.encodeToString(imageFilePath.absolutePath.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))
                                .appendQueryParameter("mimetype", MediaFile.mimeType(it.filename))
                                .appendQueryParameter("filename", it.filename)
                                .build()

                            intent.setDataAndType(uri, MediaFile.mimeType(it.filename))
                            // The receiving app gets read access to the URI through this flag.
                            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                            startActivity(Intent.createChooser(intent, resources.getString(R.string.share_using)))
                        }
                    }
                }
                // Open builds the same URI as share under the same preview check, but sends it as
                // the ACTION_VIEW data with the file's MIME type instead of as a stream extra.
                10013 -> {
                    adapter.getFileAtPosition(imageviewer.currentItem)?.let {
                        val uri: Uri?
                        val mimetype: String?
                        val imageFilePath: File = RemoteFilePreviewCache.getFullScreenPreviewPath(it)
                        if ((imageFilePath.exists()) && (imageFilePath.length() > 0)) {
                            val intent = Intent(Intent.ACTION_VIEW)

                            uri = Uri.Builder()
                                .scheme(ContentResolver.SCHEME_CONTENT)
                                .authority("com.elsavo.photosync.filepathprovider")
                                .appendPath(Base64.encodeToString(imageFilePath.absolutePath.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))
                                .appendQueryParameter("mimetype", MediaFile.mimeType(it.filename))
                                .appendQueryParameter("filename", it.filename)
                                .build()

                            mimetype = MediaFile.mimeType(it.filename)
                            intent.setDataAndType(uri, mimetype)
                            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            startActivity(Intent.createChooser(intent, resources.getString(R.string.open_using)))
                        }
                    }
                }
                // Delete only asks for confirmation here; the deletion runs in the
                // deleteMediaResultContract callback.
                10001 -> {
                    deleteMessage()
                }
            }
        })
        customMenuBuilder.build().show()
    }

    /**
     * Passes title, message, button texts and dialogtype 0 in a Bundle to startAlertDialogFor; the
     * message uses the plural form for a count of 1 because only the current file is offered for
     * deletion.
     */
    protected fun deleteMessage() {
        val args = Bundle()
        args.putString("ttitle", resourceTranslation(R.string.delete_media_files))
        args.putString("tmessage", String.format(resources.getQuantityString(R.plurals.delete_media_files_message, 1), 1))
        args.putString("tpositive", resourceTranslation(R.string.yes))
        args.putString("tnegative", resourceTranslation(R.string.no))
        args.putInt("dialogtype", 0)
        startAlertDialogFor(this, deleteMediaResultContract, args)
    }

    /**
     * Tells the adapter the new orientation; values other than landscape and portrait change
     * nothing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adapter.orientation = Configuration.ORIENTATION_LANDSCAPE
            setToolbarPosition()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            adapter.orientation = Configuration.ORIENTATION_PORTRAIT
            setToolbarPosition()
        }
    }

    /**
     * Opens the stream in VideoPlayerActivity when useInternalVideoViewer is set or no installed
     * app handles the stream URI. The given file is handed over through
     * PhotoSyncApp.currentViewerRemoteFile, with the local file cleared. Without a streamUri
     * nothing happens.
     */
    fun playRemoteFile(remoteFile: RemoteFile) {
        remoteFile.getStreamUri()?.let {
            val intentCheck: Intent = Intent(Intent.ACTION_VIEW)
            intentCheck.setDataAndType(it, remoteFile.contentType)
            intentCheck.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intentCheck.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // Activities able to handle the stream URI with its content type; a null or empty list
            // means no installed app can play it.
            val list: List<ResolveInfo>? = PhotoSyncApp.appContext.packageManager.queryIntentActivities(intentCheck, 0)
            if (useInternalVideoViewer || (list?.size ?: 0) == 0) {
                PhotoSyncApp.currentViewerLocalFile = null
                PhotoSyncApp.currentViewerRemoteFile = remoteFile
                startActivityFor(this, VideoPlayerActivity::class.java, emptyResultContract, null)
            } else {
                startActivity(intentCheck)
            }
        }
    }

    /**
     * Decides which player the current video goes to. The internal player (VideoPlayerActivity,
     * with its extra video formats) is part of the app, so it is always available and stays the
     * one used.
     */
    private fun videoFormatsModuleStatus() {
        useInternalVideoViewer = true
    }

    /**
     * Plays at once when the stream URI is already known. Otherwise it asks downloadClient for
     * one, and PlayRemoteFileListener receives the result. The view argument is never read.
     */
    fun playButtonClicked(v: View) {
        // Runs in networkScope; when no file exists at the current index nothing happens.
        networkScope.launch {
            adapter.getFileAtPosition(imageviewer.currentItem)?.let { file ->
                file.getStreamUri()?.let {
                    playRemoteFile(file)
                } ?: run {
                    // Without a stream URI one is requested, and PlayRemoteFileListener receives
                    // this activity and the file to continue playback with.
                    PhotoSyncApp.downloadClient?.streamUrlForRemoteFile(file, PlayRemoteFileListener(this@RemoteImageViewer, file))
                }
            }
        }
    }

    /**
     * Loads the full-screen preview for the current page. A file that is not an image only gets
     * the menu enabled. For an image, any running task is cancelled, then a non-empty cached
     * preview is put straight into the page's ImageView with Glide, and otherwise a
     * RemoteFilePreviewAsyncTask is started. The page view is found by a tag equal to the file
     * name, so a page without a laid-out view gets no preview.
     */
    internal fun startTemporaryImageDownload() {
        uiScope.launch {
            // When the bars are marked hidden, the system UI is shown and the flag is set without
            // running the slide-in.
            if (!barsVisible) {
                val window: Window? = this@RemoteImageViewer.getWindow()
                window?.let {
                    showSystemUI(it)
                }
                barsVisible = true
            }
        }
        adapter.getFileAtPosition(imageviewer.currentItem)?.let {
            if (!it.isImage()) {
                customOptionsMenu?.let {
                    it.isEnabled = true
                }
                // return@let leaves only this let block, so nothing below runs for a file that is
                // not an image.
                return@let
            }
            // Cancelled before the cache check, so a task for the page just left does not keep
            // running next to the new one.
            downloadTask?.cancel(true)
            val location: File? = RemoteFilePreviewCache.getFullScreenPreviewPath(it)
            // A zero-length file counts as missing, so an empty cached preview is downloaded
            // again.
            if ((location?.exists() == true) && (location.length() != 0L)) {
                val imageView: ImageView? = imageviewer.findViewWithTag<ImageView>(it.filename)
                imageView?.let {
                    // Glide receives the application context, so the request follows the
                    // application's lifecycle rather than this activity's.
                    val request: GlideRequest<Bitmap> = GlideApp.with(PhotoSyncApp.appContext)
                        .asBitmap()
                        .load(location)
                    request.into(it)
                }
            } else {
                val imageView: ImageView? = imageviewer.findViewWithTag<ImageView>(it.filename)
                imageView?.let { iv ->
                    progressBarDownloadText?.let { pbt ->
                        progressbarDownload?.let { pb ->
                            viewSwitcher?.let { vs ->
                                PhotoSyncApp.downloadClient?.let { client ->
                                    downloadTask = RemoteFilePreviewAsyncTask(client, this@RemoteImageViewer, iv as PhotoView, pbt, pb, vs, customOptionsMenu, "remoteFilePreviewTask-${it.filename}")
                                    downloadTask?.execute(it)
                                }
                            }
                        }
                    }
                }
            }

            // The menu is enabled for images that are not XMP, whether the preview came from the
            // cache or is still downloading.
            if (it.isImage() && !it.isXMP) {
                customOptionsMenu?.let {
                    it.isEnabled = true
                }
            }
        }
    }

    private fun startTemporaryVideoDownload() {
        uiScope.launch {
            if (!barsVisible) {
                val window: Window? = this@RemoteImageViewer.getWindow()
                window?.let {
                    showSystemUI(it)
                }
                barsVisible = true
            }
        }
        adapter.getFileAtPosition(imageviewer.currentItem)?.let {
            downloadTask?.cancel(true)
            val location: File? = RemoteFilePreviewCache.getFullScreenPreviewPath(it)
            if ((location?.exists() == true) && (location.length() != 0L)) {
                if (it.isVideo()) {
                    showVideoViewer(it)
                }
            } else {
                progressBarDownloadText?.let { pbt ->
                    progressbarDownload?.let { pb ->
                        viewSwitcher?.let { vs ->
                            PhotoSyncApp.downloadClient?.let { client ->
                                downloadTask = RemoteFilePreviewAsyncTask(client, this@RemoteImageViewer, imageviewer.findViewWithTag<View>(it.filename) as PhotoView, pbt, pb, vs, customOptionsMenu, "remoteFilePreviewTask-${it.filename}")
                                downloadTask?.execute(it)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showVideoViewer(file: RemoteFile) {
        PhotoSyncApp.currentServiceConfiguration?.let {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse("http://${PhotoSyncPrefs.webServerNameAndPort}/api/1.0/stream/service/${it.id}/id/${file.getFileIdentifier()}"), FileUtil.mimetype(file.filename))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val list: List<ResolveInfo>? = PhotoSyncApp.appContext.packageManager.queryIntentActivities(intent, 0)
            if (list != null) {
                if (list.size == 0) {
                } else {
                    startActivity(intent)
                }
            }
        }
    }

    private fun playVideo() {
        adapter.getFileAtPosition(imageviewer.currentItem)?.let {
            showVideoViewer(it)
        }
    }

    /**
     * When hidden, slides the toolbars in, marks them visible and starts playback if the current
     * file is a video; when already visible, only refreshes the player choice for a video page.
     * The index is captured before switching to defaultScope so the lookup uses the page that was
     * current at the call.
     */
    fun showToolbars() {
        if (!barsVisible) {
            slideInAnimation()
            barsVisible = true
            val index = Ref.IntRef()
            index.element = imageviewer.currentItem
            defaultScope.launch {
                val json = adapter.getFileAtPosition(index.element)
                uiScope.launch {
                    // json is the file found at the captured index, or null when there is none,
                    // which skips both branches.
                    if (json?.isVideo() == true) {
                        videoFormatsModuleStatus()
                        // A fresh View only fills the parameter that playButtonClicked ignores.
                        playButtonClicked(View(PhotoSyncApp.appContext))
                    }
                }
            }
        } else {
            val index = Ref.IntRef()
            index.element = imageviewer.currentItem
            defaultScope.launch {
                val json = adapter.getFileAtPosition(index.element)
                uiScope.launch {
                    if (json?.isVideo() == true) {
                        videoFormatsModuleStatus()
                    }
                }
            }
        }
    }

    /**
     * Slides out only when visible; the flag flips at once, before the animation finishes.
     */
    fun hideToolbars() {
        if (barsVisible) {
            slideOutAnimation()
            barsVisible = false
        }
    }

    /**
     * Called on every single tap on a page.
     */
    fun toggleToolbars() {
        if (barsVisible) {
            hideToolbars()
        } else {
            showToolbars()
        }
    }

    /**
     * Moves the top bar and status bar background up by 400 px and the bottom bar and navigation
     * bar background down by 400 px at the same time; when the bottom bar's animator ends, the
     * system bars are hidden. In the light theme the viewer background also fades from the light
     * to the dark colour.
     */
    fun slideOutAnimation() {
        val animator = ObjectAnimator.ofFloat(statusBarBackground, "translationY", -400f).apply {
            interpolator = AccelerateDecelerateInterpolator()
        }
        val animator2 = ObjectAnimator.ofFloat(navigationBarBackground, "translationY", 400f).apply {
            interpolator = AccelerateDecelerateInterpolator()
        }
        val animator3 = ObjectAnimator.ofFloat(topBar, "translationY", -400f).apply {
            interpolator = AccelerateDecelerateInterpolator()
        }
        val animator4 = ObjectAnimator.ofFloat(bottomBar, "translationY", 400f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    hideSystemBars()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        val animatorSet: AnimatorSet = AnimatorSet()
        // play() followed by with() calls starts all these animators together.
        val builder = animatorSet.play(animator3).with(animator).with(animator2).with(animator4)
        if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_LIGHT) {
            val animator5 = ObjectAnimator.ofArgb(viewerBackground, "backgroundColor", ResourcesCompat.getColor(resources, R.color.TBImageViewerBackgroundColorLight, null), ResourcesCompat.getColor(resources, R.color.TBImageViewerBackgroundColorDark, null)).apply {
                interpolator = AccelerateDecelerateInterpolator()
            }
            builder.with(animator5)
        }
        uiScope.launch {
            animatorSet.start()
        }
    }

    /**
     * Reverse of slideOutAnimation: the bar backgrounds are made visible, all translations return
     * to 0, the system bars are shown when the bottom bar's animator ends, and the light theme
     * fades the background back from dark to light.
     */
    fun slideInAnimation() {
        uiScope.launch {
            statusBarBackground.setVisibility(View.VISIBLE)
            navigationBarBackground.setVisibility(View.VISIBLE)
        }
        val animator = ObjectAnimator.ofFloat(statusBarBackground, "translationY", 0f).apply {
            interpolator = AccelerateDecelerateInterpolator()
        }
        val animator2 = ObjectAnimator.ofFloat(navigationBarBackground, "translationY", 0f).apply {
            interpolator = AccelerateDecelerateInterpolator()
        }
        val animator3 = ObjectAnimator.ofFloat(topBar, "translationY", 0f).apply {
            interpolator = AccelerateDecelerateInterpolator()
        }
        val animator4 = ObjectAnimator.ofFloat(bottomBar, "translationY", 0f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    showSystemBars()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        val animatorSet: AnimatorSet = AnimatorSet()
        val builder = animatorSet.play(animator3).with(animator).with(animator2).with(animator4)
        if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_LIGHT) {
            val animator5 = ObjectAnimator.ofArgb(viewerBackground, "backgroundColor", ResourcesCompat.getColor(resources, R.color.TBImageViewerBackgroundColorDark, null), ResourcesCompat.getColor(resources, R.color.TBImageViewerBackgroundColorLight, null)).apply {
                interpolator = AccelerateDecelerateInterpolator()
            }
            builder.with(animator5)
        }
        uiScope.launch {
            animatorSet.start()
        }
    }

    /**
     * Prev is disabled on the first page and next on the last; with exactly one item both are
     * disabled, because index 0 is both first and itemCount - 1.
     */
    fun setNavigationButtonState() {
        if (imageviewer.currentItem == 0) {
            prevButton.isEnabled = false
        } else {
            prevButton.isEnabled = true
        }
        if (imageviewer.currentItem == adapter.itemCount - 1) {
            nextButton.isEnabled = false
        } else {
            nextButton.isEnabled = true
        }
    }

    /**
     * Always disables the overflow menu first, then sets the select icon, tint and accessibility
     * text for the current file; the selected icon has its tint cleared so it keeps its own
     * colours. With no items or an index out of range only the menu changes.
     */
    fun setSelectionButtonState() {
        customOptionsMenu!!.isEnabled = false
        if ((adapter.itemCount > 0) && (imageviewer.currentItem < adapter.itemCount)) {
            adapter.getFileAtPosition(imageviewer.currentItem)?.let {
                if (it.isSelected()) {
                    selectButton.setImageResource(R.drawable.toolbar_icon_selected)
                    selectButton.imageTintList = null
                    selectButton.contentDescription = resources.getString(R.string.deselect_object)
                } else {
                    selectButton.setImageResource(R.drawable.toolbar_icon_deselected)
                    selectButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBImageViewerToolbarIconColorLight, R.color.TBImageViewerToolbarIconColorDark)
                    selectButton.contentDescription = resources.getString(R.string.select_object)
                }
            }
        }
    }

    /**
     * Records this activity as PhotoSyncApp.topMostActivity before the base resume runs.
     */
    override fun onResume() {
        PhotoSyncApp.topMostActivity = this
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Reverses the two registrations from onCreate: the thumbnail receiver and the display
     * listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        ReceiverManager.unregisterReceiver(_createdThumbnailReceiver)
        displayListener?.let {
            (getSystemService(DISPLAY_SERVICE) as DisplayManager).unregisterDisplayListener(it)
        }
        displayListener = null
    }

    protected fun setToolbarPosition() {

    }

    /**
     * On each thumbnail broadcast, asks PhotoSyncApp.remoteFileAdapter, when set, to rebind the
     * item for the current page. Its positions are the pager index shifted by getFolderCount(), so
     * with 3 folders page 5 refreshes item 8.
     */
    private inner class CreatedThumbnailReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            PhotoSyncApp.remoteFileAdapter?.apply {
                val imagePos = imageviewer.currentItem
                notifyItemChanged(imagePos + this.getFolderCount())
            }
        }
    }

}
