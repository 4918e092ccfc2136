/*
 * Shows a floating long-press menu for local media or remote files: a preview of the first chosen
 * item sits above a card of actions, laid over a blurred backdrop. onCreate reads the intent
 * extras that pick a single item or the shared selection, local or remote files, and left, centre
 * or right placement. It then pins the preview and card with a ConstraintSet, fills a one-column
 * MediaContextActionAdapter and starts loading the preview. Local previews load through Glide,
 * remote ones through a background task handed this activity, and previewBitmapSet then grows the
 * menu out of the thumbnail rectangle stored in AnimationHelper. The adapter's callbacks send
 * broadcasts, set result codes or open a viewer or folder picker through the two result launchers.
 * Taps and drags on the floating background open the item or dismiss the menu, and touch or
 * configuration-change dismissals run finishActivity, which shrinks the menu back toward the
 * thumbnail before finish().
 */
package com.elsavo.photosync.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.MotionEventCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.releaseOrientation
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.AnimationHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.adapters.MediaContextActionAdapter
import com.elsavo.photosync.aspectFit
import com.elsavo.photosync.decorations.MediaContextButtonSeparatorDecoration
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.listeners.ActionListener
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.tasks.DisplayImageTaskCallback
import com.elsavo.photosync.tasks.DisplayImageTaskWithCallback
import com.elsavo.photosync.tasks.RemoteFileMediaContextPreviewAsyncTask
import com.elsavo.photosync.viewer.ImageViewer
import com.elsavo.photosync.viewer.RemoteImageViewer

import java.util.function.Consumer

import kotlinx.coroutines.launch

/**
 * Serves as the adapter's action listener, as the touch listener of floatingBackground and as a
 * DisplayImageTaskCallback whose onTaskCompleted takes a delivered preview bitmap. isSingleItem
 * and singleItemId decide throughout whether an action targets one item or the shared selection,
 * so any new action must check them the same way.
 */
class MediaContextActivity : PhotoSyncAppCompatActivity(), MediaContextActionAdapter.MediaContextActionListener, DisplayImageTaskCallback, View.OnTouchListener {
    companion object {
        var TAG = "MediaContextActivity"
        @JvmField
        var ACTIVITY_ID = 5005
        /**
         * Keys for the launching Intent's extras, read once in onCreate with defaults of false, 0
         * or null; PARAM_SINGLEITEM and PARAM_SINGLEITEM_ID are also written into the Intents that
         * onDelete builds.
         */
        @JvmField
        var PARAM_REMOTE = "is_remote"
        @JvmField
        var PARAM_POSITION = "position"
        @JvmField
        var PARAM_SINGLEITEM = "single_item"
        @JvmField
        var PARAM_OTG = "is_otg"
        @JvmField
        var PARAM_SINGLEITEM_ID = "single_item_id"
        /**
         * Values 0, 1 and 2 select the left, centre and right branches of the ConstraintSet setup,
         * the scale pivots in onTouch and the edge logic in previewImageRect. Any other value
         * keeps the layout file's constraints, runs no panel scaling in onTouch and is treated
         * like right in previewImageRect.
         */
        const val PARAM_MENU_ORIENTATION = "menu_orientation"
        const val PARAM_VALUE_ORIENTATION_LEFT = 0
        const val PARAM_VALUE_ORIENTATION_CENTER = 1
        const val PARAM_VALUE_ORIENTATION_RIGHT = 2
        /**
         * Anchor extras are read as ints and stored as floats in anchorX and anchorY.
         */
        const val PARAM_ANCHOR_X = "anchor_x"
        const val PARAM_ANCHOR_Y = "anchor_y"
        private const val ITEM_VIEW = 0
        private const val ITEM_MARK_SYNCED = 1
        private const val ITEM_MARK_UNSYNCED = 2
        private const val ITEM_MOVE = 3
        private const val ITEM_DELETE = 4
    }

    /**
     * Built once in onCreate from either the remote file list or the local ID list, chosen by
     * isRemote.
     */
    private var recyclerViewAdapter: MediaContextActionAdapter<*>? = null
    private var recyclerView: RecyclerView? = null
    private var mainView: RelativeLayout? = null
    /**
     * Frame that onTouch drags vertically and that the entry and exit animations scale and
     * translate; adjustMenuViewSize forces its width to the screen width.
     */
    private lateinit var menuView: FrameLayout
    /**
     * Card holding the action list. Its screen top is the reference from which previewImageRect
     * places the preview, and its background colour follows the blur state.
     */
    private lateinit var menuPanel: CardView
    private lateinit var previewContainer: RelativeLayout
    private lateinit var sourceImage: androidx.appcompat.widget.AppCompatImageView
    /**
     * Sized, placed and filled from AnimationHelper's stored thumbnail rectangle and bitmap in
     * previewBitmapSet.
     */
    lateinit var animationThumbnail: androidx.appcompat.widget.AppCompatImageView
    /**
     * Its layout params carry the fitted preview size set in setItem or onTaskCompleted, which
     * previewImageRect reads; a tap inside its screen bounds opens the viewer.
     */
    private lateinit var previewImage: ImageView
    private var recylerViewLayoutManager: GridLayoutManager? = null
    /**
     * Shows PhotoSyncApp.blurryBitmap as a backdrop whenever window blur is not in use.
     */
    private lateinit var blurview: androidx.appcompat.widget.AppCompatImageView
    /**
     * Registered with the WindowManager on Android 12 and above, and called whenever cross-window
     * blur becomes available or unavailable. It first removes every item decoration so repeated
     * calls never stack dividers. It then either hides blurview and uses the hardware-blur colour
     * and divider, or shows blurview with the regular colour and divider.
     */
    private val mCrossWindowBlurEnabledListener: Consumer<Boolean> = Consumer { hasBlurs ->
        recyclerView?.let { while (it.itemDecorationCount > 0) it.removeItemDecorationAt(0) }
        if (hasBlurs) {
            blurview.visibility = View.GONE
            menuPanel.setCardBackgroundColor(ResourcesCompat.getColor(
                resources,
                PhotoSyncApp.getResourceForTheme(
                    R.color.TBLongtapMenuBackgroundColorHardwareBlurLight, R.color.TBLongtapMenuBackgroundColorHardwareBlurDark),
                null
            ));
            recyclerView?.addItemDecoration(MediaContextButtonSeparatorDecoration(ResourcesCompat.getDrawable(
                resources,
                PhotoSyncApp.getResourceForTheme(R.drawable.longtap_menu_item_divider_gpu_blur_light, R.drawable.longtap_menu_item_divider_gpu_blur_dark), null),
                false, false));
        } else {
            blurview.visibility = View.VISIBLE
            menuPanel.setCardBackgroundColor(ResourcesCompat.getColor(
                resources,
                PhotoSyncApp.getResourceForTheme(
                    R.color.TBLongtapMenuBackgroundColorLight, R.color.TBLongtapMenuBackgroundColorDark),
                null
            ))
            recyclerView?.addItemDecoration(
                MediaContextButtonSeparatorDecoration(ResourcesCompat.getDrawable(
                resources,
                PhotoSyncApp.getResourceForTheme(
                R.drawable.longtap_menu_item_divider_light, R.drawable.longtap_menu_item_divider_dark),
                    null),
                false, false));
            // With no blurry bitmap prepared, blurview keeps whatever image it already had.
            PhotoSyncApp.blurryBitmap?.let { blurview.setImageBitmap(it) }
        }
    }
    /**
     * Stays -1 until onCreate reads the extra, which defaults to PARAM_VALUE_ORIENTATION_LEFT.
     */
    private var menu_orientation = -1
    /**
     * True when the menu acts on the one item named by singleItemId, or
     * PhotoSyncApp.selectedRemoteFile for remote files, instead of the shared selection.
     */
    private var isSingleItem = false
    private var singleItemId: String? = null
    private var anchorX = 0f
    private var anchorY = 0f
    private var isRemote = false
    /**
     * Position extra, used only by viewRemoteItem to work out the viewer's start index.
     */
    private var firstPosition = 0
    private var downloadProgressbar: RoundCornerProgressBar? = null
    private lateinit var floatingBackground: ConstraintLayout
    /**
     * Set by setRemoteItem and cancelled in finish so that a running preview download stops with
     * the menu.
     */
    private var downloadAndPreviewRemoteFile: RemoteFileMediaContextPreviewAsyncTask? = null
    private var displayImageTask: DisplayImageTaskWithCallback? = null
    /**
     * Both launchers are registered in onCreate, because registerForActivityResult has to run
     * before the activity reaches STARTED.
     */
    lateinit var localFolderSelectionContract: ActivityResultLauncher<Intent>
    lateinit var viewerResultContract: ActivityResultLauncher<Intent>

    /**
     * Public and taking a View, the form an XML onClick handler needs; it closes at once with
     * RESULT_CANCELED and skips the exit animation.
     */
    fun onCancelView(v: View) {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Listens for the created-thumbnails broadcast between onCreate and onDestroy and makes the
     * shared remote file adapter rebind all its items so new thumbnails appear; with no adapter it
     * does nothing.
     */
    private val _createdThumbnailReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (PhotoSyncApp.remoteFileAdapter != null) {
                PhotoSyncApp.remoteFileAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Pairs with the ReceiverManager registration made in onCreate.
     */
    override fun onDestroy() {
        ReceiverManager.unregisterReceiver(_createdThumbnailReceiver)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Re-applies fixOrientation on every resume, as onCreate and the viewer result callback also
     * do, because viewRemoteItem and viewMediaItem change the orientation setting before opening a
     * viewer.
     */
    override fun onResume() {
        super.onResume()
        fixOrientation()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Each in-app exit path, including the end of finishActivity's animation, reaches this
     * override, so cancelling the remote preview task here covers all of them; cancel(true) also
     * asks for running work to be interrupted.
     */
    override fun finish() {
        if (downloadAndPreviewRemoteFile != null && downloadAndPreviewRemoteFile != null) downloadAndPreviewRemoteFile!!.cancel(
                true);
        super.finish()
    }

    /**
     * The order of steps matters. The theme is set before super.onCreate, the content view before
     * any findViewById, and the result launchers before the activity starts. The orientation
     * constraints are applied before setImageItem starts the preview load, whose animation reads
     * view positions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate so that inflated views pick it up.
        setTheme(PhotoSyncApp.getThemeStyle(29))
        super.onCreate(savedInstanceState)
        var window: Window = getWindow()

        // Window enter transition: a 200 ms fade that speeds up as it runs.
        var fade: Fade = Fade()
        fade.duration = 200
        fade.interpolator = AccelerateInterpolator()
        window.enterTransition = fade

        var _createdThumbnailFilter: IntentFilter
        
        // Same action string the receiver field handles; registration goes through ReceiverManager
        // and is undone in onDestroy.
        _createdThumbnailFilter = IntentFilter("com.elsavo.photosync.createdthumbs-broadcast")
        ReceiverManager.registerReceiver(this._createdThumbnailReceiver, _createdThumbnailFilter)

        setContentView(R.layout.media_context_activity)
        blurview = findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.blurview);
        // On Android 12 and above the window blurs whatever lies behind it. The blur listener is
        // added only while the decor view is attached and removed again on detach. Older releases
        // show the prepared blurry bitmap in blurview instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            getWindow().setBackgroundBlurRadius(
                PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius));
            getWindow().getDecorView().addOnAttachStateChangeListener(
                object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(v: View) {
                            getWindowManager().addCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                        }

                        override fun onViewDetachedFromWindow(v: View) {
                            getWindowManager()
                                    .removeCrossWindowBlurEnabledListener(
                                        mCrossWindowBlurEnabledListener);
                        }
                    });
        } else {
            PhotoSyncApp.blurryBitmap?.let { blurview.setImageBitmap(it); }
        }
        // With isSingleItem false, singleItemId is ignored and actions use the shared selection.
        isSingleItem = getIntent().getBooleanExtra(PARAM_SINGLEITEM, false)
        singleItemId = getIntent().getStringExtra(PARAM_SINGLEITEM_ID)

        isRemote = getIntent().getBooleanExtra(PARAM_REMOTE, false)

        // Missing position and anchor extras default to 0.
        firstPosition = getIntent().getIntExtra(PARAM_POSITION, 0)
        
        anchorX = getIntent().getIntExtra(PARAM_ANCHOR_X, 0).toFloat()
        anchorY = getIntent().getIntExtra(PARAM_ANCHOR_Y, 0).toFloat()        

        previewContainer = findViewById(R.id.preview_container)
        sourceImage = findViewById(R.id.sourceImage)

        // Forces the root view to the full screen width while matching the parent's height.
        mainView = findViewById(R.id.mainview)
        mainView?.let {
            val params: ViewGroup.LayoutParams = it.getLayoutParams()   
            params.width = PhotoSyncApp.screenWidth()
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            it.setLayoutParams(params)     
        }
        
        menuView = findViewById(R.id.menuview)
        menuPanel = findViewById(R.id.menu_panel)
        // Initial regular colour; on Android 12 and above the blur listener may replace it once it
        // fires.
        menuPanel.setCardBackgroundColor(ResourcesCompat.getColor(
            resources,
            PhotoSyncApp.getResourceForTheme(
                R.color.TBLongtapMenuBackgroundColorLight, R.color.TBLongtapMenuBackgroundColorDark),
            null
        ))
        downloadProgressbar = findViewById(R.id.progressBarDownload)
        previewImage = findViewById(R.id.stacktop)
        animationThumbnail = findViewById(R.id.animationThumbnail)
        
        // The width change is applied inside a uiScope coroutine, so it can land after onCreate
        // returns.
        adjustMenuViewSize()

        val slideInBottomAnimation: Animation = AnimationUtils.loadAnimation(this, R.anim.media_context_slidein_bottom)
        val slideLeftInAnimation: Animation = AnimationUtils.loadAnimation(this, R.anim.media_context_slide_left_in)
        slideLeftInAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })

        floatingBackground = findViewById(R.id.floating_background)

        // Folder picker result. With RESULT_OK and data, the bucket name and ID go to the copy or
        // move broadcast, chosen by copyToFolder, and the menu finishes. RESULT_CANCELED also
        // finishes. Any other code, or RESULT_OK without data, leaves the activity running.
        localFolderSelectionContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback<ActivityResult> { result: ActivityResult ->
                if (result.getResultCode() == RESULT_OK) {
                    var data = result.getData()
                    if (data != null) {
                        if (copyToFolder) {
                            startCopyProcess(
                                data.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_NAME),
                                data.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_ID))
                        } else {
                            startMoveProcess(
                                data.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_NAME),
                                data.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_ID))
                        }
                        finish()
                    }
                } else if (result.getResultCode() == RESULT_CANCELED) {
                    finish()
                }
            })

        // Whatever the viewer returns, the orientation setting is re-applied on the top activity
        // and on this one and the menu closes, so returning from the viewer never shows the menu
        // again.
        viewerResultContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback<ActivityResult> { result: ActivityResult ->
                if (PhotoSyncApp.topMostActivity != null) {
                    PhotoSyncApp.topMostActivity!!.fixOrientation()
                }
                fixOrientation()
                finish()
            })

        // Screen metrics are refreshed here, before the size helpers that the preview load uses.
        PhotoSyncApp.calculatedScreenMetrics();
        
        // The clone copies the layout's constraints so only the connections below change. The
        // preview always sits on top of the menu panel, and the panel sits on the bottom edge.
        // Left pins both to the start, centre pins them to start and end so they centre
        // horizontally, and right pins them to the end.
        menu_orientation = getIntent().getIntExtra(PARAM_MENU_ORIENTATION, MediaContextActivity.PARAM_VALUE_ORIENTATION_LEFT);
        if (menu_orientation == PARAM_VALUE_ORIENTATION_LEFT) {
            var c: ConstraintSet = ConstraintSet()
            c.clone(floatingBackground)

            c.connect(R.id.preview_container, ConstraintSet.BOTTOM, R.id.menu_panel, ConstraintSet.TOP)
            c.connect(R.id.preview_container, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            c.connect(R.id.menu_panel, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            c.connect(R.id.menu_panel, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            
            c.applyTo(floatingBackground)
        } else if (menu_orientation == PARAM_VALUE_ORIENTATION_CENTER) {
            var c: ConstraintSet = ConstraintSet();
            c.clone(floatingBackground)

            c.connect(R.id.preview_container, ConstraintSet.BOTTOM, R.id.menu_panel, ConstraintSet.TOP)
            c.connect(R.id.preview_container, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            c.connect(R.id.preview_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            c.connect(R.id.menu_panel, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            c.connect(R.id.menu_panel, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            c.connect(R.id.menu_panel, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            
            c.applyTo(floatingBackground)
        } else if (menu_orientation == PARAM_VALUE_ORIENTATION_RIGHT) {
            var c: ConstraintSet = ConstraintSet()
            c.clone(floatingBackground)

            c.connect(R.id.preview_container, ConstraintSet.BOTTOM, R.id.menu_panel, ConstraintSet.TOP)
            c.connect(R.id.preview_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            c.connect(R.id.menu_panel, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            c.connect(R.id.menu_panel, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

            c.applyTo(floatingBackground)
        }
        // Every drag, tap and dismiss gesture on the backdrop arrives through onTouch.
        floatingBackground.setOnTouchListener(this)
        
        recyclerView = findViewById(R.id.recycler_view)
        // A span count of 1 gives a single-column action list.
        recylerViewLayoutManager = GridLayoutManager(this, 1)
    
        if (isRemote) {
            recyclerViewAdapter = MediaContextActionAdapter(PhotoSyncApp.appContext, getRemoteItemList(), this@MediaContextActivity, isRemote)
        } else {
            recyclerViewAdapter = MediaContextActionAdapter(PhotoSyncApp.appContext, getItemList(), this@MediaContextActivity, isRemote)
        }
        // Below Android 12 no blur listener runs, so the regular divider is added here; on newer
        // releases the listener adds the matching divider itself.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            recyclerView?.addItemDecoration(MediaContextButtonSeparatorDecoration(ResourcesCompat.getDrawable(
                resources,
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.longtap_menu_item_divider_light, R.drawable.longtap_menu_item_divider_dark),
                null),
                false, false));
        }
        recyclerView?.setLayoutManager(recylerViewLayoutManager)
        recyclerView?.setAdapter(recyclerViewAdapter)

        // Starts the preview load. Local items size and animate now; remote ones only do so in
        // onTaskCompleted.
        setImageItem(previewImage)
        
        fixOrientation()
    }

    /**
     * Offset between menuView's top and the finger at ACTION_DOWN, so that menuView.y = rawY +
     * deltaY keeps the grabbed point under the finger. With the menu at y 100 and the finger down
     * at 400, deltaY is -300, and a finger at 450 puts the menu at 150.
     */
    private var deltaY = 0f
    /**
     * True from ACTION_DOWN until release or a drag off the bottom; MOVE events are ignored while
     * it is false.
     */
    private var swiping = false
    private var lastPosition = 0f
    /**
     * Pixel change of rawY in the latest MOVE event, positive when moving down, and reset to 0 at
     * each ACTION_DOWN.
     */
    private var swipeDirection = 0f
    /**
     * These flags start the panel's shrink or grow animation once per threshold crossing rather
     * than on every MOVE event.
     */
    private var menuScaledUp = false
    private var menuScaledDown = false
    /**
     * Down position, compared on release to tell a tap from a drag.
     */
    private var initialX = 0f
    private var initialY = 0f

    /**
     * Touch handler for floatingBackground. DOWN records positions and starts tracking. MOVE drags
     * menuView and shrinks or grows menuPanel around a fixed threshold. UP chooses between a tap,
     * snapping back and dismissing. Returning true claims the gesture so that MOVE and UP events
     * keep arriving.
     */
    override fun onTouch(v: View?, motionEvent: MotionEvent?): Boolean {
        if (motionEvent == null) return false
        when (MotionEventCompat.getActionMasked(motionEvent)) {
            MotionEvent.ACTION_DOWN -> {
                deltaY = menuView.getY() - motionEvent.rawY
                lastPosition = motionEvent.rawY
                swipeDirection = 0f
                initialX = motionEvent.rawX
                initialY = motionEvent.rawY
                swiping = true
                return true
            }
            MotionEvent.ACTION_UP -> {
                swiping = false
                // A release within 15 px of the down point on both axes counts as a tap. Inside
                // previewImage's screen bounds it opens the item; anywhere else it dismisses the
                // menu.
                if (Math.abs(initialX - motionEvent.rawX) < 15 && Math.abs(
                        initialY - motionEvent.rawY) < 15) {
                    swiping = false
                    var previewimageloc: IntArray = IntArray(2)
                    previewImage.getLocationOnScreen(previewimageloc)
                    if (motionEvent.rawX >= previewimageloc[0] && motionEvent.rawX <= previewimageloc[0] + previewImage.width
                        && motionEvent.rawY >= previewimageloc[1] && motionEvent.rawY <= previewimageloc[1] + previewImage.height
                    ) {
                        onViewItem(); // tap on the preview opens it
                    } else {
                        // tap outside the preview dismisses
                        finishActivity()
                    }
                    return true
                }

                // A release above half of (screen height - deltaY) keeps the menu unless the last
                // step was a downward flick, and a release below that line dismisses it. With a
                // 2000 px screen and deltaY -300 the line is at 1150 px. A release exactly on the
                // line matches neither branch and leaves the menu where the finger left it.
                if (motionEvent.rawY <
                        (PhotoSyncApp.currentScreenHeightInPx(this) - deltaY) / 2f) {
                    // A last MOVE step of more than 20 px downward counts as a flick, so the menu
                    // slides off the bottom and closes.
                    if (swipeDirection > 20) {
                        menuView.animate()
                            .y(PhotoSyncApp.currentScreenHeightInPx(this))
                                    .setInterpolator(DecelerateInterpolator(1.5f))
                            .setDuration(250)
                            .start();
                        finishActivity()
                        return false
                    }

                    // Otherwise menuView snaps back to y 0 with a bounce over 250 ms.
                    menuView.animate()
                            .y(0f)
                            .setDuration(250)
                            .setInterpolator(BounceInterpolator())
                            .start();

                    // If the drag shrank the panel, it grows back over 300 ms from the corner that
                    // matches the orientation: pivot x is 0 for left, 0.5 for centre and 1 for
                    // right, and pivot y is 0 at the top. Visibility returns in onAnimationStart
                    // because the shrink left the panel INVISIBLE.
                    if (menuScaledDown) {
                        menuScaledUp = false
                        menuScaledDown = false
                        
                        if (menu_orientation == PARAM_VALUE_ORIENTATION_LEFT) {
                            var a: ScaleAnimation = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f)
                            a.setInterpolator(LinearInterpolator())
                            a.setDuration(300)
                            a.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationEnd(animation: Animation) {
                                }

                                override fun onAnimationRepeat(animation: Animation) {
                                }

                                override fun onAnimationStart(animation: Animation) {
                                    menuPanel.setVisibility(View.VISIBLE)
                                }
                            })
                            menuPanel.startAnimation(a)
                        } else if (menu_orientation == PARAM_VALUE_ORIENTATION_CENTER) {
                            var a: ScaleAnimation = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f)
                            a.setInterpolator(LinearInterpolator())
                            a.setDuration(300)
                            a.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationEnd(animation: Animation) {
                                }

                                override fun onAnimationRepeat(animation: Animation) {
                                }

                                override fun onAnimationStart(animation: Animation) {
                                    menuPanel.setVisibility(View.VISIBLE)
                                }
                            })
                            menuPanel.startAnimation(a)
                        } else if (menu_orientation == PARAM_VALUE_ORIENTATION_RIGHT) {
                            var a: ScaleAnimation = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f)
                            a.setInterpolator(LinearInterpolator())
                            a.setDuration(300)
                            a.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationEnd(animation: Animation) {
                                }

                                override fun onAnimationRepeat(animation: Animation) {
                                }

                                override fun onAnimationStart(animation: Animation) {
                                    menuPanel.setVisibility(View.VISIBLE)
                                }
                            })
                            menuPanel.startAnimation(a)
                        }
                    } else {
                        // Clears both flags so that the next drag starts fresh.
                        menuScaledUp = false
                        menuScaledDown = false
                    }
                } else if (motionEvent.rawY >
                        (PhotoSyncApp.currentScreenHeightInPx(this) - deltaY) / 2f) {
                    // A release in the lower part slides menuView off the bottom in 250 ms and
                    // runs the exit animation.
                    menuView.animate()
                        .y(PhotoSyncApp.currentScreenHeightInPx(this))
                        .setInterpolator(DecelerateInterpolator(1.5f))
                        .setDuration(250)
                        .start();
                    finishActivity()
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // swiping is set only by ACTION_DOWN, so MOVE events before any DOWN, or after a
                // dismiss, do nothing.
                if (swiping) {
                    // The menu does not move when it would go above the screen top or when the
                    // finger is at or past the bottom edge. A finger strictly past the bottom ends
                    // the drag and dismisses; one exactly on the edge is only ignored.
                    if (motionEvent.rawY + deltaY < 0f ||
                            motionEvent.rawY >= PhotoSyncApp.currentScreenHeightInPx(this)) {
                        if (motionEvent.rawY > PhotoSyncApp.currentScreenHeightInPx(this)) {
                            swiping = false;
                            finishActivity();
                        }
                        return true
                    }

                    // The direction is taken before lastPosition is updated, so it is the step
                    // since the previous MOVE.
                    swipeDirection = motionEvent.rawY - lastPosition
                    lastPosition = motionEvent.rawY;
                    
                    // Duration 0 makes the menu follow the finger with no lag.
                    menuView.animate()
                            .y(motionEvent.getRawY() + deltaY)
                            .setDuration(0)
                            .start();

                    // below this offset the menu panel shrinks away, above it the panel grows back
                    val autoshrink_point = PhotoSyncApp.px(40)
                    PhotoSyncApp.px(60)

                    // Once the menu's top is at or below autoshrink_point and the finger moves
                    // down, the panel shrinks to nothing over 300 ms toward the orientation's top
                    // corner and ends INVISIBLE. Above that point, an upward move grows it back.
                    // The flags stop either animation from restarting on later MOVE events in the
                    // same direction.
                    if (motionEvent.getRawY() + deltaY >= autoshrink_point) {
                        if (swipeDirection > 0 && !menuScaledDown) {
                            menuScaledDown = true;
                            menuScaledUp = false;
                            if (menu_orientation == PARAM_VALUE_ORIENTATION_LEFT) {
                                var a: ScaleAnimation = ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f)
                                a.setInterpolator(LinearInterpolator())
                                a.setDuration(300)
                                a.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationEnd(animation: Animation) {
                                        menuPanel.setVisibility(View.INVISIBLE)
                                    }

                                    override fun onAnimationRepeat(animation: Animation) {
                                    }

                                    override fun onAnimationStart(animation: Animation) {
                                    }
                                })
                                menuPanel.startAnimation(a)
                            } else if (menu_orientation == PARAM_VALUE_ORIENTATION_CENTER) {
                                var a: ScaleAnimation = ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f)
                                a.setInterpolator(LinearInterpolator())
                                a.setDuration(300)
                                a.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationEnd(animation: Animation) {
                                        menuPanel.setVisibility(View.INVISIBLE)
                                    }

                                    override fun onAnimationRepeat(animation: Animation) {
                                    }

                                    override fun onAnimationStart(animation: Animation) {
                                    }
                                })
                                menuPanel.startAnimation(a)
                            } else if (menu_orientation == PARAM_VALUE_ORIENTATION_RIGHT) {
                                var a: ScaleAnimation = ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f)
                                a.setInterpolator(LinearInterpolator())
                                a.setDuration(300)
                                a.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationEnd(animation: Animation) {
                                        menuPanel.setVisibility(View.INVISIBLE)
                                    }

                                    override fun onAnimationRepeat(animation: Animation) {
                                    }

                                    override fun onAnimationStart(animation: Animation) {
                                    }
                                })
                                menuPanel.startAnimation(a)
                            }
                        }
                    } else if (motionEvent.getRawY() + deltaY < autoshrink_point && swipeDirection < 0 && !menuScaledUp) {
                        menuScaledUp = true;
                        menuScaledDown = false;
                        if (menu_orientation == PARAM_VALUE_ORIENTATION_LEFT) {
                            var a: ScaleAnimation = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f)
                            a.setInterpolator(LinearInterpolator())
                            a.setDuration(300);
                            a.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationEnd(animation: Animation) {
                                }

                                override fun onAnimationRepeat(animation: Animation) {
                                }

                                override fun onAnimationStart(animation: Animation) {
                                    menuPanel.setVisibility(View.VISIBLE)
                                }
                            })
                            menuPanel.startAnimation(a)
                        } else if (menu_orientation == PARAM_VALUE_ORIENTATION_CENTER) {
                            var a: ScaleAnimation = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f)
                            a.setInterpolator(LinearInterpolator())
                            a.setDuration(300)
                            a.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationEnd(animation: Animation) {
                                }

                                override fun onAnimationRepeat(animation: Animation) {
                                }

                                override fun onAnimationStart(animation: Animation) {
                                    menuPanel.setVisibility(View.VISIBLE)
                                }
                            })
                            menuPanel.startAnimation(a)
                        } else if (menu_orientation == PARAM_VALUE_ORIENTATION_RIGHT) {
                            var a: ScaleAnimation = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f)
                            a.setInterpolator(LinearInterpolator())
                            a.setDuration(300)
                            a.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationEnd(animation: Animation) {
                                }

                                override fun onAnimationRepeat(animation: Animation) {
                                }

                                override fun onAnimationStart(animation: Animation) {
                                    menuPanel.setVisibility(View.VISIBLE)
                                }
                            })
                            menuPanel.startAnimation(a)
                        }
                    }
                }
                return true
            }
            // Consumed without changing any tracking state.
            MotionEvent.ACTION_OUTSIDE,
            MotionEvent.ACTION_CANCEL -> {
                return true
            }
        }
        // Other actions, such as extra pointers, are left unhandled.
        return false
    }

    /**
     * Sets menuView's width to the screen width inside a uiScope coroutine rather than directly.
     */
    private fun adjustMenuViewSize() {
        menuView.let { view ->
            val uiMainScope = uiScope
            uiMainScope.launch {
                val params: ViewGroup.LayoutParams = view.layoutParams
                params.width = PhotoSyncApp.screenWidth()
                view.layoutParams = params
            }
        }
    }

    /**
     * Any configuration change that the activity handles itself closes the menu through the exit
     * animation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        
        val newOrientation = newConfig.orientation
        finishActivity()
    }
    
    /**
     * Entry animation, run once the preview has its size. It places animationThumbnail over the
     * stored thumbnail rectangle with the stored bitmap. It then animates menuView from the
     * thumbnail's size and centre to its laid-out place while menuPanel fades in, all over 300 ms.
     * Sizes come from previewImageRect, so previewImage's layout params must already hold the
     * fitted size.
     */
    private fun previewBitmapSet() {
        val uiMainScope = uiScope
        uiMainScope.launch {
            val testtime: Long = 300

            // The cast requires animationThumbnail's parent to be a RelativeLayout, whose params
            // carry the margins.
            val thumbnailParams = animationThumbnail.layoutParams
            thumbnailParams.width = AnimationHelper.storedThumbnailPosition().width()
            thumbnailParams.height = AnimationHelper.storedThumbnailPosition().height()
            (thumbnailParams as RelativeLayout.LayoutParams).leftMargin = AnimationHelper.storedThumbnailPosition().left
            thumbnailParams.topMargin = AnimationHelper.storedThumbnailPosition().top
            animationThumbnail.layoutParams = thumbnailParams
            animationThumbnail.setImageBitmap(AnimationHelper.storedThumbnail())

            var scaleAnimationImage: ScaleAnimation = ScaleAnimation(
                    1.0f, previewImageRect().width() * 1.0f / 
                    AnimationHelper.storedThumbnailPosition().width() * 1.0f,
                    1.0f, previewImageRect().height() * 1.0f / 
                    AnimationHelper.storedThumbnailPosition().height() * 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnimationImage.setInterpolator(this@MediaContextActivity, android.R.interpolator.linear)
            scaleAnimationImage.setDuration(testtime);
            var translateAnimationImage: TranslateAnimation = TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, AnimationHelper.pathXBetween(
                        AnimationHelper.storedThumbnailPosition(),
                        previewImageRect()),
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                    AnimationHelper.pathYBetween(
                        AnimationHelper.storedThumbnailPosition(),
                        previewImageRect()))
            translateAnimationImage.setInterpolator(this@MediaContextActivity, android.R.interpolator.decelerate_cubic)
            translateAnimationImage.setDuration(testtime)
            
            var alphaAnimationImage: AlphaAnimation = AlphaAnimation(1.0f, 1.0f)
            alphaAnimationImage.setDuration(testtime)
            alphaAnimationImage.setInterpolator(this@MediaContextActivity, android.R.interpolator.linear_out_slow_in);

            var imageAnimation: AnimationSet = AnimationSet(false)
            imageAnimation.addAnimation(scaleAnimationImage)
            imageAnimation.addAnimation(translateAnimationImage)
            imageAnimation.addAnimation(alphaAnimationImage)
            imageAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })


            // second path for showing thumbnail before transition to image
            scaleAnimationImage = ScaleAnimation(
                    AnimationHelper.storedThumbnailPosition().width() * 1.0f / 
                    previewImageRect().width() * 1.0f,
                    1.0f,
                    AnimationHelper.storedThumbnailPosition().height() * 1.0f / 
                    previewImageRect().height() * 1.0f,
                    1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnimationImage.setInterpolator(this@MediaContextActivity, android.R.interpolator.linear)
            scaleAnimationImage.setDuration(testtime);
            translateAnimationImage = TranslateAnimation(Animation.ABSOLUTE, AnimationHelper.topLeftPathXBetween(
                        AnimationHelper.storedThumbnailPosition(),
                        previewImageRect()),
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, AnimationHelper.topLeftPathYBetween(
                        AnimationHelper.storedThumbnailPosition(),
                        previewImageRect()),
                    Animation.ABSOLUTE, 0.0f)
            translateAnimationImage.setInterpolator(this@MediaContextActivity, android.R.interpolator.decelerate_cubic)
            translateAnimationImage.setDuration(testtime)
            
            alphaAnimationImage = AlphaAnimation(0.0f, 1.0f)
            alphaAnimationImage.setDuration(testtime)
            alphaAnimationImage.setInterpolator(this@MediaContextActivity, android.R.interpolator.fast_out_linear_in);

            imageAnimation = AnimationSet(false)
            imageAnimation.addAnimation(scaleAnimationImage)
            imageAnimation.addAnimation(translateAnimationImage)
            imageAnimation.addAnimation(alphaAnimationImage)


            // The start scale is thumbnail size over preview size on each axis, ending at 1 about
            // the view centre; a 200 px wide thumbnail and an 800 px wide preview start menuView
            // at 0.25. A zero-width preview rect makes the float division give Infinity or NaN
            // rather than throwing.
            var scaleAnimationMenu: ScaleAnimation = ScaleAnimation(
                    AnimationHelper.storedThumbnailPosition().width() * 1.0f / 
                    previewImageRect().width() * 1.0f,
                    1.0f,
                AnimationHelper.storedThumbnailPosition().height() * 1.0f / 
                    previewImageRect().height() * 1.0f,
                1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnimationMenu.setInterpolator(this@MediaContextActivity, android.R.interpolator.linear)
            scaleAnimationMenu.setDuration(testtime)

            // Starts offset by the negated distance between the preview and thumbnail centres and
            // moves to 0. A preview centre x of 540 and a thumbnail centre x of 300 start the menu
            // 240 px to the left.
            var translateAnimationMenu: TranslateAnimation = TranslateAnimation(Animation.ABSOLUTE, (previewImageRect().centerX() - AnimationHelper.storedThumbnailPosition().centerX()) * -1.0f,
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, (previewImageRect().centerY() - AnimationHelper.storedThumbnailPosition().centerY()) * -1.0f,
                    Animation.ABSOLUTE, 0.0f)
            translateAnimationMenu.setInterpolator(this@MediaContextActivity, android.R.interpolator.accelerate_cubic)
            translateAnimationMenu.setDuration(testtime);

            var alphaAnimationMenu: AlphaAnimation = AlphaAnimation(1.0f, 1.0f)
            alphaAnimationMenu.setDuration(testtime)
            alphaAnimationMenu.setInterpolator(this@MediaContextActivity, android.R.interpolator.linear_out_slow_in);

            // Only scale and translate go into menuView's set; the panel's fade runs separately.
            var menuAnimation: AnimationSet = AnimationSet(false)
            menuAnimation.addAnimation(scaleAnimationMenu)
            menuAnimation.addAnimation(translateAnimationMenu)

            var alphaAnimationMenuPanel: AlphaAnimation = AlphaAnimation(0.0f, 1.0f)
            alphaAnimationMenuPanel.setDuration(testtime)
            alphaAnimationMenuPanel.setInterpolator(this@MediaContextActivity, android.R.interpolator.accelerate_decelerate)

           // Both animations start together and each runs for 300 ms.
           menuView.startAnimation(menuAnimation)
           menuPanel.startAnimation(alphaAnimationMenuPanel)
        }
    }

    /**
     * Exit animation, the reverse of the entry. menuView shrinks to the thumbnail-to-preview
     * ratio, moves back toward the thumbnail centre and fades out over 300 ms, and finish() runs
     * only when it ends. Touch dismissals and configuration changes close through here; action
     * callbacks call finish() directly and skip it.
     */
    private fun finishActivity() {
        val uiMainScope = uiScope
        uiMainScope.launch {
            val testtime: Long = 300

            var scaleAnimationMenu: ScaleAnimation = ScaleAnimation(
                1.0f, AnimationHelper.storedThumbnailPosition().width() * 1.0f / 
                    previewImageRect().width() * 1.0f,
                1.0f,
                    AnimationHelper.storedThumbnailPosition().height() * 1.0f / 
                        previewImageRect().height() * 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnimationMenu.setInterpolator(this@MediaContextActivity, android.R.interpolator.linear)
            scaleAnimationMenu.setDuration(testtime)

            // Mirror of the entry translation: it moves from 0 to the negated centre distance.
            var translateAnimationMenu: TranslateAnimation = TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, (previewImageRect().centerX() - AnimationHelper.storedThumbnailPosition().centerX()) * -1.0f,
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, (previewImageRect().centerY() - AnimationHelper.storedThumbnailPosition().centerY()) * -1.0f)
            translateAnimationMenu.setInterpolator(this@MediaContextActivity, android.R.interpolator.decelerate_cubic)
            translateAnimationMenu.setDuration(testtime)

            var alphaAnimationMenu: AlphaAnimation = AlphaAnimation(1.0f, 0.0f)
            alphaAnimationMenu.setDuration(testtime)
            alphaAnimationMenu.setInterpolator(this@MediaContextActivity, android.R.interpolator.linear)

            var menuAnimation: AnimationSet = AnimationSet(false)
            menuAnimation.addAnimation(scaleAnimationMenu)
            menuAnimation.addAnimation(translateAnimationMenu)
            menuAnimation.addAnimation(alphaAnimationMenu)
            menuAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    // Because finish() waits for the animation to end, the activity stays up for
                    // these 300 ms.
                    finish()
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })

            menuView.startAnimation(menuAnimation)
        }
    }
    
    /**
     * Takes a delivered preview bitmap, resizes previewImage to exactly the bitmap's pixel size,
     * sets the image and then starts the entry animation. This order lets previewImageRect see the
     * new size.
     */
    override fun onTaskCompleted(bitmap: Bitmap?) {
        // Without an image the preview keeps its placeholder.
        bitmap ?: return
        val uiMainScope = uiScope
        uiMainScope.launch {
            previewImage.layoutParams = RelativeLayout.LayoutParams(bitmap.width, bitmap.height)
            previewImage.setImageBitmap(bitmap)
            previewBitmapSet()      
        }
    }

    /**
     * Local item IDs the menu acts on. In single-item mode this is a one-element list holding
     * singleItemId, or an empty list if that ID is null; otherwise it is the list held by
     * Selections.selections.
     */
    private fun getItemList(): ArrayList<String> {
        var items: ArrayList<String> = ArrayList()
        
        if (isSingleItem) {
            // if single item, then use supplied item id
            singleItemId?.let { items.add(it) }
        } else {
            items = Selections.selections

        }

        return items
    }
    
    /**
     * Remote counterpart: the selected remote file alone, or nothing, in single-item mode;
     * otherwise PhotoSyncApp.getRemoteSelections().
     */
    private fun getRemoteItemList(): List<RemoteFile> {
        var items: ArrayList<RemoteFile> = ArrayList()
        
        if (isSingleItem) {
            // if single item, then use the selected remote file
            PhotoSyncApp.selectedRemoteFile?.let { items.add(it) }
            return items
        }

        return PhotoSyncApp.getRemoteSelections()
    }

    /**
     * Menu height passed through PhotoSyncApp.px: 180 (40*3+60) for remote items and 225 for local
     * ones.
     */
    private fun getMenuHeight(): Int {
        if (isRemote) {
            return (40*3+60)
        } else {
            return 225
        }
    }

    /**
     * Tablets get a fixed px(300) box. On phones the height left for the preview is the screen
     * height minus px(menu height + 40) minus px(60), so px(265) and px(60) come off for local
     * items and px(220) and px(60) for remote ones.
     */
    private fun getMaxPreviewImageHeight(): Float {
        if (PhotoSyncApp.isTablet) {
            return PhotoSyncApp.px(300).toFloat()
        } else {
            return PhotoSyncApp.currentScreenHeightInPx(this) -
                PhotoSyncApp.px(getMenuHeight() + 40) - PhotoSyncApp.px(60)
        }
    }

    /**
     * Width bound: px(300) on tablets, and the screen width less px(40) elsewhere.
     */
    private fun getMaxPreviewImageWidth(): Float {
        if (PhotoSyncApp.isTablet) {
            return PhotoSyncApp.px(300).toFloat()
        } else {
            return (PhotoSyncApp.currentScreenWidthInPx(this) -
                    PhotoSyncApp.px(40))
        }
    }

    /**
     * Chooses the remote or the local preview loader.
     */
    fun setImageItem(v: ImageView) {
        if (isRemote) {
            setRemoteItem(v)
        } else {
            setItem(v);
        }
    }

    /**
     * Local preview. It resolves the single item or the first selected one, and returns with no
     * preview or animation if none resolves. aspectFit sizes the item within the max box. A zero
     * dimension falls back to the item's placeholder drawable, decoded and fitted the same way.
     * Layout params are always set on previewImage, whatever v is; onCreate passes previewImage as
     * v.
     */
    fun setItem(v: ImageView?) {
        
        var item: MediaFile? = null
        if (isSingleItem) {
            var id: String? = singleItemId
            id?.let { item = VisualMediaStore.getMediaFileWithIdOrUri(it) }
        } else {
            if (Selections.selections.size > 0) {
                item = VisualMediaStore.getMediaFileWithIdOrUri(Selections.selections.first())
            }
        }
        if (item == null) return;
        if (v != null) {
            var loadedItemSize: Size = item!!.aspectFit(
                getMaxPreviewImageWidth().toInt(),
                getMaxPreviewImageHeight().toInt())
            if (loadedItemSize.width == 0 || loadedItemSize.height == 0) {
                val resourceFile: Int = item!!.getPlaceholderDrawable(false)
                var bitmap: Bitmap = BitmapFactory.decodeResource(
                    PhotoSyncApp.appContext.resources, resourceFile)
                loadedItemSize = bitmap.aspectFit(
                    getMaxPreviewImageWidth().toInt(),
                    getMaxPreviewImageHeight().toInt())
                uiScope.launch {
                    previewImage.layoutParams = RelativeLayout.LayoutParams(
                        loadedItemSize.width, loadedItemSize.height)
                    v.setImageBitmap(bitmap)
                }
            } else {
                uiScope.launch {
                    previewImage.layoutParams = RelativeLayout.LayoutParams(
                        loadedItemSize.width, loadedItemSize.height)
                }
                // Glide loads the full image into v, with a 500 px version of the same item as its
                // thumbnail request, shown while the full load runs.
                GlideApp.with(PhotoSyncApp.appContext)
                        .asBitmap()
                        .load(item)
                        .thumbnail(
                                GlideApp.with(PhotoSyncApp.appContext)
                                        .asBitmap()
                                        .load(item)
                                        .override(500)
                        )
                        .into(v)
            }
            // The entry animation starts right after the load is requested, without waiting for
            // Glide to deliver the image.
            previewBitmapSet()
        }
    }

    /**
     * Remote preview. It takes the selected remote file in single-item mode or the first remote
     * selection otherwise, then creates and runs the preview task inside a defaultScope coroutine,
     * handing it this activity. The task is kept in downloadAndPreviewRemoteFile so that finish
     * can cancel it. With no item, nothing loads.
     */
    fun setRemoteItem(v: ImageView?) {
        var item: RemoteFile? = null
        if (isSingleItem) {
            item = PhotoSyncApp.selectedRemoteFile;
        } else {
            item = PhotoSyncApp.getRemoteSelections()[0];
        }

        item?.let {
            defaultScope.launch {
                downloadAndPreviewRemoteFile = RemoteFileMediaContextPreviewAsyncTask(it, this@MediaContextActivity)
                downloadAndPreviewRemoteFile?.execute()
            }
        }
    }

    /**
     * Screen rectangle where the preview ends up, used by both the entry and exit animations. The
     * bottom sits px(20) plus the top system inset above menuPanel's top, and the height and width
     * come from previewImage's layout params (the fitted size), not its measured size. With the
     * panel top at 1500, px(20) plus inset at 120 and a height of 600, the rect spans 780 to 1380.
     */
    private fun previewImageRect(): Rect {
        var menupanelloc: IntArray = IntArray(2)
        menuPanel.getLocationOnScreen(menupanelloc)

        var previewimageloc: IntArray = IntArray(2)
        previewImage.getLocationOnScreen(previewimageloc)

        var left: Int = previewimageloc[0]
        var right: Int = previewimageloc[0] + previewImage.getMeasuredWidth()
        var top: Int
        var bottom: Int
        bottom = menupanelloc[1] - PhotoSyncApp.px(20) - PhotoSyncApp.systemInsets.top
        if (menu_orientation == PARAM_VALUE_ORIENTATION_LEFT) {
            top = bottom - previewImage.layoutParams.height
            right = previewimageloc[0] + previewImage.layoutParams.width
        } else if (menu_orientation == PARAM_VALUE_ORIENTATION_CENTER) {
            top = bottom - previewImage.layoutParams.height
            right = previewimageloc[0] + previewImage.layoutParams.width
        } else {
            // For right and any unrecognised orientation, the right edge comes from the measured
            // width and the rectangle extends leftward.
            left = right - previewImage.layoutParams.width
            top = bottom - previewImage.layoutParams.height
        }

        return Rect(left, top, right, bottom)
    }

    private fun menuRect(): Rect {
        var menupanelloc: IntArray = IntArray(2);
        menuPanel.getLocationOnScreen(menupanelloc)

        var previewimageloc: IntArray = IntArray(2)
        previewImage.getLocationOnScreen(previewimageloc)

        var left: Int = previewimageloc[0]
        var right: Int = previewimageloc[0] + previewImage.getMeasuredWidth()
        var top: Int = menupanelloc[1] - PhotoSyncApp.systemInsets.top
        var bottom: Int
        if (menu_orientation == PARAM_VALUE_ORIENTATION_LEFT) {
            right = previewimageloc[0] + menuPanel.getMeasuredWidth()
            bottom = top + menuPanel.getMeasuredHeight()
        } else if (menu_orientation == PARAM_VALUE_ORIENTATION_CENTER) {
            val center: Int = previewimageloc[0] + (right - left) / 2
            left = center - menuPanel.getMeasuredWidth() / 2
            right = center - menuPanel.getMeasuredWidth() / 2 +
                    menuPanel.getMeasuredWidth()
            bottom = top + menuPanel.getMeasuredHeight()
        } else {
            left = previewimageloc[0] + previewImage.getMeasuredWidth() - menuPanel.getMeasuredWidth()
            bottom = top + menuPanel.getMeasuredHeight()
        }

        return Rect(left, top, right, bottom);
    }

    /**
     * Scales a bitmap to fit the max preview box while keeping its aspect ratio, enlarging small
     * images as well as shrinking large ones. With a 1000 x 1500 box (ratio 0.67) and a 4000 x
     * 3000 bitmap (ratio 1.33), the height drops to 3000 * 1000 / 4000 = 750, giving 1000 x 750.
     */
    internal fun scaleBitmap(bm: Bitmap): Bitmap {
        var windowSize: Float = getMaxPreviewImageWidth()
        var windowHeight: Float = getMaxPreviewImageHeight()
        var windowRatio: Float = windowSize / windowHeight
        var bmWidth: Float = bm.width.toFloat()
        var bmHeight: Float = bm.height.toFloat()

        // A zero dimension would divide by zero in the ratio, so the bitmap is returned unchanged.
        if (bmWidth == 0.0f) return bm
        if (bmHeight == 0.0f) return bm
        var bmRatio: Float = bmWidth / bmHeight
        if (windowRatio > bmRatio) {
            windowSize = (bmWidth * windowHeight) / bmHeight
        } else {
            windowHeight = (bmHeight * windowSize) / bmWidth
        }
        var m1: Matrix = Matrix();
        var src: RectF = RectF(0.0f, 0.0f, bm.width.toFloat(), bm.height.toFloat())
        var dst: RectF = RectF(0.0f, 0.0f, windowSize, windowHeight)
        // setRectToRect with CENTER maps the whole bitmap onto the target box; createBitmap
        // applies that matrix with filtering.
        m1.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)
        var scaledbitmap: Bitmap = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, m1, true)
        
        return scaledbitmap;
    }

    /**
     * Broadcasts a move of the selected items to the chosen album, with operation 100 and the
     * bucket name and ID as extras. In single-item mode it first marks that item selected if it is
     * not already, so the item is part of the selection when the broadcast goes out. The item is
     * not deselected afterwards.
     */
    protected fun startMoveProcess(bucket_name: String?, bucket_id: String?) {
        var broadcastmove: Intent = Intent("com.elsavo.photosync.move-selected")
        broadcastmove.putExtra("operation", 100)
        broadcastmove.putExtra("bucket_name", bucket_name)
        broadcastmove.putExtra("bucket_id", bucket_id)
                
        if (isSingleItem) {
            singleItemId?.let {
                var mf: MediaFile? = VisualMediaStore.getMediaFileWithIdOrUri(it)
                mf?.let {
                    if (!it.isSelected)
                        it.toggleSelection()
                }
            }
        }

        PhotoSyncApp.appContext.sendBroadcast(broadcastmove)
    }

    /**
     * Same as startMoveProcess except for the copy action string and operation 200.
     */
    protected fun startCopyProcess(bucket_name: String?, bucket_id: String?) {
        var broadcastcopy: Intent = Intent("com.elsavo.photosync.copy-selected")
        broadcastcopy.putExtra("operation", 200)
        broadcastcopy.putExtra("bucket_name", bucket_name)
        broadcastcopy.putExtra("bucket_id", bucket_id)
                
        if (isSingleItem) {
            singleItemId?.let {
                var mf: MediaFile? = VisualMediaStore.getMediaFileWithIdOrUri(it)
                mf?.let {
                    if (!it.isSelected)
                        it.toggleSelection()
                }
            }
        }

        PhotoSyncApp.appContext.sendBroadcast(broadcastcopy)
    }

    /**
     * Opens the full viewer for the item. Local items need both a non-null active album ID and an
     * item ID; if either is missing, nothing happens and the menu stays open.
     */
    override fun onViewItem() {
        if (isRemote) {
            viewRemoteItem();
        } else {
            var id: String?
            if (isSingleItem) {
                id = singleItemId
            } else {
                id = Selections.selections[0]
            }
            
            PhotoSyncApp.activeAlbumID?.let { bucket_id ->
                id?.let{ it -> viewMediaItem(bucket_id, it)
                }
            }
        }
    }

    /**
     * Runs only when the shared remote file adapter exists. Both this activity and the top
     * activity drop their orientation request before the viewer starts.
     */
    private fun viewRemoteItem() {
        PhotoSyncApp.remoteFileAdapter?.let {
            if (PhotoSyncApp.topMostActivity != null) PhotoSyncApp.topMostActivity!!.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            var params: Bundle = Bundle()
            // The viewer index is the list position minus one minus the adapter's folder count, so
            // position 7 with 2 folders gives 4.
            params.putInt("position",
                    firstPosition - 1 - it.getFolderCount())
            // Launched through viewerResultContract, so the menu closes when the viewer returns.
            startActivityFor(RemoteImageViewer::class.java, viewerResultContract, params)
        }
    }
    
    /**
     * Releases the orientation lock on the top activity and on this one, then opens ImageViewer
     * with the album ID and the item ID.
     */
    private fun viewMediaItem(bucket_id: String, itemId: String) {
        PhotoSyncApp.topMostActivity?.releaseOrientation()
        this.releaseOrientation()

        var params: Bundle = Bundle()
        params.putString("bucket", bucket_id)
        params.putString("selected", itemId)
        startActivityFor(ImageViewer::class.java, viewerResultContract, params)
    }
    
    /**
     * Remote deletes are left to the caller: result code 9565 carries the single-item flag and ID,
     * and the menu closes. Local deletes are broadcast with the same extras, and the broadcast
     * Intent is also returned as the RESULT_OK data.
     */
    override fun onDelete() {
        if (isRemote) {
            var broadcastremovelocal: Intent = Intent()
            broadcastremovelocal.putExtra(PARAM_SINGLEITEM, isSingleItem);
            if (isSingleItem) {
                broadcastremovelocal.putExtra(PARAM_SINGLEITEM_ID,singleItemId);
            }
            setResult(9565, broadcastremovelocal)
            finish()
            return;
        }

        var broadcastdelete: Intent = Intent("com.elsavo.photosync.deletemedia-broadcast")
        if (isSingleItem) {
            broadcastdelete.putExtra(PARAM_SINGLEITEM, true);
            broadcastdelete.putExtra(PARAM_SINGLEITEM_ID,singleItemId);
        } else {
            broadcastdelete.putExtra(PARAM_SINGLEITEM, false);
        }
        PhotoSyncApp.appContext.sendBroadcast(broadcastdelete)

        setResult(RESULT_OK, broadcastdelete)
        finish()
    }

    /**
     * Remote items only return result code 7104 for the caller to handle. Local items are marked
     * synced in a defaultScope coroutine, after a redraw is flagged and, for the new_objects or
     * synced_objects album, a refresh. The menu closes when the prefs call reports success or
     * failure, so it stays open until then.
     */
    override fun onMarkSynced() {
        if (isRemote) {
            setResult(7104);
            finish();
            return;
        }

        this.defaultScope.launch {
            PhotoSyncApp.redrawNeeded = true;
            if (PhotoSyncApp.activeAlbumID != null && (PhotoSyncApp.activeAlbumID.equals("new_objects") ||
                PhotoSyncApp.activeAlbumID.equals("synced_objects"))) {
                PhotoSyncApp.refreshNeeded = true;
            }
            if (isSingleItem) {
                var items: ArrayList<String> = ArrayList();
                singleItemId?.let { items.add(it); }
                PhotoSyncPrefs.markObjectsSynced(items, object : ActionListener { override fun onActionCompleted() { finish() }; override fun onActionFailed() { finish() } });
            } else {
                PhotoSyncPrefs.markObjectsSynced(Selections.selections, object : ActionListener { override fun onActionCompleted() { finish() }; override fun onActionFailed() { finish() } });
            }
        }
    }

    /**
     * Same flow as onMarkSynced, but with result code 7105 for remote items and markObjectsNew for
     * local ones.
     */
    override fun onMarkUnsynced() {
        if (isRemote) {
            setResult(7105);
            finish();
            return;
        }

        this.defaultScope.launch {
            PhotoSyncApp.redrawNeeded = true;
            if (PhotoSyncApp.activeAlbumID != null && (PhotoSyncApp.activeAlbumID.equals("new_objects") ||
                PhotoSyncApp.activeAlbumID.equals("synced_objects"))) {
                PhotoSyncApp.refreshNeeded = true;
            }
            if (isSingleItem) {
                var items: ArrayList<String> = ArrayList();
                singleItemId?.let { items.add(it); }
                PhotoSyncPrefs.markObjectsNew(items, object : ActionListener { override fun onActionCompleted() { finish() }; override fun onActionFailed() { finish() } });
            } else {
                PhotoSyncPrefs.markObjectsNew(Selections.selections, object : ActionListener { override fun onActionCompleted() { finish() }; override fun onActionFailed() { finish() } });
            }
        }
    }

    /**
     * Presets RESULT_CANCELED and hides the window while the folder picker is up; the picker's
     * result callback then runs the move or copy and finishes.
     */
    override fun onMove() {
        setResult(RESULT_CANCELED)
        setVisible(false)
        moveAction()
    }

    /** Copy picks the album the same way as move; the chosen album then gets a copy. */
    private var copyToFolder = false

    /**
     * Sets the flag that the folder picker's result callback reads, then reuses the move flow.
     */
    override fun onCopy() {
        copyToFolder = true
        onMove()
    }

    /**
     * Opens LocalFolderSelectionActivity through localFolderSelectionContract with an empty
     * Bundle.
     */
    protected fun moveAction() {
        var params = Bundle()
        startTabletAwareActivity(LocalFolderSelectionActivity::class.java,
                localFolderSelectionContract, params)
    }

    /**
     * Number of items the menu acts on, which is 0 or 1 in single-item mode.
     */
    protected fun getSelections(): Int {
        if (isRemote) {
            return getRemoteItemList().size
        } else {
            return getItemList().size
        }
    }
}
