/*
 * Shows details of the active album in a themed HUD window: its name, folder location, and counts
 * of photos, RAW files, videos and all files. onCreate applies the theme, enables cross-window
 * blur on API 31 and above, registers a close receiver through ReceiverManager, binds the views,
 * and fills them from the VisualMediaStore bucket for PhotoSyncApp.activeAlbumID. The blur
 * listener is attached only while the window's decor view is attached. When blur is reported as
 * enabled, the listener switches the card to its blurred look. onDestroy unregisters the receiver,
 * and both opening and finishing play the zoom transition.
 */
package com.elsavo.photosync.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import com.elsavo.extensions.documentFolderRepresentation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.receiver.ReceiverManager
import java.util.function.Consumer
import org.apache.log4j.Logger

class HUDAlbumInfo : HUDActivity() {


    /**
     * Set to true by mCrossWindowBlurEnabledListener when blur is reported as enabled; nothing in
     * this class sets it back to false.
     */
    private var supportsHardwareBlur: Boolean = false

    companion object {
        val TAG = HUDAlbumInfo::class.java.simpleName

        /**
         * Result codes for the caller; backPressed is the only place here that sets one,
         * RESULT_NEGATIVE_BUTTON.
         */
        const val RESULT_POSITIVE_BUTTON = 10
        const val RESULT_NEGATIVE_BUTTON = 11
        const val RESULT_NEUTRAL_BUTTON = 12

        // Receiver
        const val BROADCAST_CLOSE = "hud-albuminfo-close-broadcast"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate and setContentView so the window and
        // inflated views pick it up.
        setTheme(PhotoSyncApp.getThemeStyle(3))
        super.onCreate(savedInstanceState)
        // A touch outside the HUD window finishes the activity, which runs the finish override
        // below.
        setFinishOnTouchOutside(true)
        setContentView(R.layout.hud_albuminfo)

        // setBackgroundBlurRadius and the cross-window blur listener APIs exist only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            window.setBackgroundBlurRadius(
                PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius))
            // The listener is added and removed with window attachment, so the window manager
            // holds it only while the decor view is attached. It can only fire after onCreate has
            // bound backgroundView and buttonPanel.
            window.decorView.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    windowManager.addCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    windowManager.removeCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }
            })
        }

        // Register receiver.
        val filter = IntentFilter(BROADCAST_CLOSE)
        // The check keeps this receiver instance from being registered twice with ReceiverManager.
        if(!ReceiverManager.isReceiverRegistered(_closeActivityReceiver)) {
            ReceiverManager.registerReceiver(_closeActivityReceiver, filter)
        }

        backgroundView = findViewById(R.id.background)
        // The non-blurred background, chosen by light or dark theme; the blur listener may later
        // replace it.
        backgroundView.background = ResourcesCompat.getDrawable(
            resources, PhotoSyncApp.getResourceForTheme(
            R.drawable.hud_background_light,
            R.drawable.hud_background_dark,
        ), null)

        parentPanel = findViewById(R.id.parentPanel)
        hudTitle = findViewById(R.id.message_hud_title)
        title_albumname = findViewById(R.id.title_albumname)
        // The pattern uses only its first argument, so the label gets one trailing colon, for
        // example "Name:".
        title_albumname.text = java.lang.String.format("%1\$s:",resources.getString(R.string.name), ":")
        text_albumname = findViewById(R.id.text_albumname)

        row_albumpath = findViewById(R.id.row_albumpath)
        separator_albumpath = findViewById(R.id.separator_albumpath)
        title_albumpath = findViewById(R.id.title_albumpath)
        title_albumpath.text = java.lang.String.format("%1\$s:",resources.getString(R.string.album_path), ":")
        text_albumpath = findViewById(R.id.text_albumpath)
        // The path scrolls as a marquee: single line, selected state, repeat limit -1 for endless
        // repeats, and horizontal scrolling are all set together so the text moves instead of
        // wrapping.
        text_albumpath.setSingleLine(true)
        text_albumpath.ellipsize = TextUtils.TruncateAt.MARQUEE
        text_albumpath.marqueeRepeatLimit = -1
        text_albumpath.isSelected = true
        text_albumpath.setHorizontallyScrolling(true)
        text_albumpath.gravity = Gravity.CENTER

        title_photos = findViewById(R.id.title_photos)
        title_photos.text = java.lang.String.format("%1\$s:",resources.getString(R.string.photos), ":")
        text_photos = findViewById(R.id.text_photos)
        title_raw = findViewById(R.id.title_raw)
        title_raw.text = java.lang.String.format("%1\$s:",resources.getString(R.string.raws), ":")
        text_raw = findViewById(R.id.text_raw)
        title_videos = findViewById(R.id.title_videos)
        title_videos.text = java.lang.String.format("%1\$s:",resources.getString(R.string.videos), ":")
        text_videos = findViewById(R.id.text_videos)
        title_all = findViewById(R.id.title_all)
        title_all.text = java.lang.String.format("%1\$s:",resources.getString(R.string.total), ":")
        text_all = findViewById(R.id.text_all)
        buttonPanel = findViewById(R.id.buttonPanel)

        buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded)
        // A null bucket leaves every value field with its layout default; only the title is set
        // below.
        val album = VisualMediaStore.getBucketWithId(PhotoSyncApp.activeAlbumID)
        if(album != null) {
            text_albumname.text = album.displayName
            // The document URI form is preferred over bucketPath. An empty path, or neither value,
            // hides both the path row and its separator.
            if (album.bucketUri != null) {
                text_albumpath.text = album.bucketUri!!.documentFolderRepresentation()
            } else if (album.bucketPath != null) {
                if (album.bucketPath!!.isEmpty()) {
                    row_albumpath.visibility = View.GONE
                    separator_albumpath.visibility = View.GONE
                } else {
                    text_albumpath.text = album.bucketPath
                }
            } else {
                row_albumpath.visibility = View.GONE
                separator_albumpath.visibility = View.GONE
            }
            text_photos.text = album.photoCount.toString()
            text_raw.text = album.RAWCount.toString()
            text_videos.text = album.videoCount.toString()

            // The plural form is chosen by album.size() and then filled with the same number. A
            // size of 1 picks the singular form, and a size of 5 picks the plural form, formatted
            // with 5.
            val nrOfFiles: String = java.lang.String.format(resources.getQuantityString(R.plurals.nr_of_files, album.size()), album.size())
            text_all.text = nrOfFiles
        }
        hudTitle.setText(R.string.album_info)

        // Plays the zoom animation on entering the activity.
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    /**
     * These views are bound in onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backgroundView: CardView
    lateinit var parentPanel: LinearLayoutCompat
    lateinit var hudTitle: AppCompatTextView
    lateinit var title_albumname: AppCompatTextView
    lateinit var text_albumname: AppCompatTextView
    lateinit var row_albumpath: LinearLayoutCompat
    lateinit var separator_albumpath: View
    lateinit var title_albumpath: AppCompatTextView
    lateinit var text_albumpath: AppCompatTextView
    lateinit var title_photos: AppCompatTextView
    lateinit var text_photos: AppCompatTextView
    lateinit var title_raw: AppCompatTextView
    lateinit var text_raw: AppCompatTextView
    lateinit var title_videos: AppCompatTextView
    lateinit var text_videos: AppCompatTextView
    lateinit var title_all: AppCompatTextView
    lateinit var text_all: AppCompatTextView
    lateinit var buttonPanel: LinearLayoutCompat

    // -------------------------------
    // Receivers
    // -------------------------------

    private val _closeActivityReceiver: BroadcastReceiver = CloseActivityReceiver()

    /**
     * An inner class so onReceive can call this activity's finish; any BROADCAST_CLOSE delivered
     * through ReceiverManager closes the HUD.
     */
    private inner class CloseActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregister receiver.
        try {
            // An IllegalArgumentException or NullPointerException from unregistering is logged
            // rather than allowed to abort the teardown.
            ReceiverManager.unregisterReceiver(_closeActivityReceiver)
        }
        catch (ex: IllegalArgumentException) {
            Logger.getLogger(TAG)!!.error(PhotoSyncApp.logInfo + "onDestroy" + PhotoSyncApp.getExceptionMessage(ex, ": "))
        }
        catch (ex: NullPointerException) {
            Logger.getLogger(TAG)!!.error(PhotoSyncApp.logInfo + "onDestroy" + PhotoSyncApp.getExceptionMessage(ex, ": "))
        }
    }

    /**
     * Runs with the current cross-window blur state and acts only on true. A false value leaves
     * the current background as it is.
     */
    private val mCrossWindowBlurEnabledListener = Consumer<Boolean> { enabled ->
        if (enabled) {
            supportsHardwareBlur = true
            // The dialog has been behind-blurred and is in transparent blurry mode.
            backgroundView.background = ResourcesCompat.getDrawable(
                resources, PhotoSyncApp.getResourceForTheme(
                    R.drawable.hud_background_blurred_light,
                    R.drawable.hud_background_blurred_dark,
                ), null
            )
            // With no elevation and zero margins, the blurred card fills the window without a
            // shadow.
            backgroundView.cardElevation = 0.0f
            val layoutParams: ViewGroup.LayoutParams = backgroundView.layoutParams
            (layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, 0)
            backgroundView.layoutParams = layoutParams

            val panelLayout = buttonPanel
            // Only children whose tag equals "separator" get the GPU-blur separator colour; other
            // children are left unchanged.
            panelLayout.children.forEach { view ->
                if(view.tag != null && view.tag == "separator") {
                    view.setBackgroundResource(
                        PhotoSyncApp.getResourceForTheme(
                            R.color.TBHUDListSeparatorGPUBlurColorLight,
                            R.color.TBHUDListSeparatorGPUBlurColorDark
                        )
                    )
                }
            }
        }
    }

    /**
     * Going back reports RESULT_NEGATIVE_BUTTON before closing.
     */
    override fun backPressed() {
        setResult(RESULT_NEGATIVE_BUTTON)
        finish()
    }

    /**
     * Each finish, whether from back, an outside touch or the close broadcast, plays the same zoom
     * transition on exit.
     */
    override fun finish() {
        super.finish()
        // Apply zoom-in and zoom-out static transition
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }
}
