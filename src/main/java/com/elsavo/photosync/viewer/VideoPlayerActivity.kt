/*
 * Shows the video that the app currently has open in its viewer, whether a local file or a remote
 * stream, inside a full-screen player with a slide-in entry. onCreate sets up the theme, window
 * transition and layout, then initVideoPlayer builds the single ExoPlayer held in the player
 * field, and handleEnterPage gives it the media item. Because handleEnterPage, onResume, onPause
 * and onDestroy all use that lateinit field, initVideoPlayer must run before any of them. onPause
 * stops playback, onResume prepares and plays again when nothing is playing, and onDestroy
 * detaches the view and releases the player.
 */
package com.elsavo.photosync.viewer

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.elsavo.extensions.hideSystemBars
import com.elsavo.extensions.showSystemBars
import com.elsavo.extensions.styleSystemBarsWith
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.PhotoSyncAppCompatActivity
import com.elsavo.photosync.media.Screenshot
import com.elsavo.photosync.settings.PhotoSyncPrefs

class VideoPlayerActivity : PhotoSyncAppCompatActivity() {

    private lateinit var container: ConstraintLayout
    lateinit var videoView: PlayerView
    lateinit var closeButton: AppCompatImageButton
    lateinit var player: ExoPlayer

    companion object {
        val TAG = "VideoPlayerActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the chosen theme applies to the window and to the views
        // inflated afterwards.
        setTheme(PhotoSyncApp.getThemeStyle(28))

        super.onCreate(savedInstanceState)

        val w = window
        val slide = TransitionInflater.from(this).inflateTransition(R.transition.slide_in_from_right)
        slide.excludeTarget(android.R.id.statusBarBackground, true)
        slide.excludeTarget(android.R.id.navigationBarBackground, true)
        w.enterTransition = slide
        w.exitTransition = null
        w.reenterTransition = null
        w.allowEnterTransitionOverlap = true
        w.allowReturnTransitionOverlap = true
        // The bitmap held in Screenshot.image becomes the window background, so that image, rather
        // than a plain window, sits behind the content while it slides in.
        w.setBackgroundDrawable(BitmapDrawable(resources, Screenshot.image))
        styleSystemBarsWith(
            this,
            ResourcesCompat.getColor(
                resources,
                PhotoSyncApp.getResourceForTheme(
                    R.color.transparent,
                    R.color.transparent
                ), null
            ),
            ResourcesCompat.getColor(
                resources,
                PhotoSyncApp.getResourceForTheme(
                    R.color.transparent,
                    R.color.transparent
                ), null
            ),
            PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK
        )
        // The enter transition waits for the first pre-draw pass. The listener removes itself so
        // it fires only once, starts the transition, and returns true so that frame is drawn.
        supportPostponeEnterTransition()
        val decorView = w.decorView
        decorView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                decorView.viewTreeObserver.removeOnPreDrawListener(this)
                supportStartPostponedEnterTransition()
                return true
            }
        })

        // Content is laid out under the system bars. The bars are shown here and hidden again once
        // the content and player are set up.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        showSystemBars(this)

        setContentView(R.layout.videoviewer)
        container = findViewById(R.id.view_container)

        videoView = findViewById(R.id.videoView)
        closeButton = findViewById(R.id.closeButton)
        closeButton.setOnClickListener {
            finish()
        }

        // Must come before handleEnterPage, which reads the player field this call assigns.
        initVideoPlayer()

        // The close button appears and disappears together with the playback controls.
        videoView.setControllerVisibilityListener(object : PlayerView.ControllerVisibilityListener {
            override fun onVisibilityChanged(visibility: Int) {
                if (visibility == View.VISIBLE) {
                    // Show the close button when controls are visible
                    closeButton.visibility = View.VISIBLE
                } else {
                    // Hide the close button when controls are hidden
                    closeButton.visibility = View.GONE
                }
            }
        })
        hideSystemBars(this)
        handleEnterPage()
    }

    // Function to create the DataSourceFactory for both HTTPS and local content
    private fun buildDataSourceFactory(context: Context, headers: Map<String, String>?): () -> DefaultDataSource {
        // Returns a lambda rather than a data source. Each call of the lambda builds a new HTTP
        // factory and wraps one new HTTP source in a DefaultDataSource, so every source the media
        // source factory asks for is fresh. Any non-null map, even an empty one, is sent as
        // default request properties, and both branches use the app name plus the version string
        // as the user agent.
        return {
            // Use DefaultHttpDataSource.Factory for network requests (HTTPS)
            val httpDataSourceFactory = if (headers != null) {
                DefaultHttpDataSource.Factory()
                    .setDefaultRequestProperties(headers)
                    .setUserAgent(
                        PhotoSyncPrefs.appName() + " " + PhotoSyncApp.getAppVersionString()
                    )
            } else {
                DefaultHttpDataSource.Factory()
                    .setUserAgent(
                        PhotoSyncPrefs.appName() + " " + PhotoSyncApp.getAppVersionString()
                    )
            }

            // Return DefaultDataSource, which can handle both local and network content
            DefaultDataSource(context, httpDataSourceFactory.createDataSource())
        }
    }

    // Initialize the ExoPlayer
    fun initVideoPlayer() : ExoPlayer {
        // Create a track selector to control video track settings
        val trackSelector = DefaultTrackSelector(this)
        // Restricts track selection to standard-definition video.
        trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd())

        // Collect the extra stream headers of the current remote file
        val headers = mutableMapOf<String, String>()

        // Only a remote file adds headers. With none open, the map stays empty.
        PhotoSyncApp.getCurrentViewerRemoteFile()?.let {
            headers.putAll(it.additionalVideoStreamHeaders())
        }

        // Build the DataSource.Factory using the headers from PhotoSyncApp
        val dataSourceFactory = this.applicationContext?.let { buildDataSourceFactory(it, headers) }

        // Create a DefaultMediaSourceFactory to manage media sources
        val mediaSourceFactory = dataSourceFactory?.let {
            // This lambda serves as the DataSource.Factory, so each data source the player
            // requests comes from one call of the lambda built above.
            DefaultMediaSourceFactory {
                it.invoke() // Use the DataSource.Factory to create DataSource instances
            }
        }

        // Build the ExoPlayer instance with the custom settings
        val player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(mediaSourceFactory!!)
            .build()
            .apply {
                // Playback begins by itself as soon as a prepared item is ready.
                playWhenReady = true
            }

        // Add listener to handle player events
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
            }
        })
        // Kept in the field for the lifecycle methods and also returned to the caller.
        this.player = player
        return player
    }

    override fun onResume() {
        PhotoSyncApp.setTopMostActivity(this)
        // After onPause has stopped the player, prepare loads the current media item again and
        // playWhenReady restarts playback. The call also runs on the first resume, right after
        // handleEnterPage.
        if(!player.isPlaying) {
            player.prepare()
            player.playWhenReady = true
        }
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // stop frees the loaded media but keeps the media item, which lets onResume prepare it
        // again.
        handleLeavePage()
    }

    override fun onDestroy() {
        // The view is detached first so that it never points at a released player.
        videoView.player = null
        player.release()
        super.onDestroy()
    }

    private fun handleLeavePage() {
        player.stop()
    }

    fun handleEnterPage() {
        // The local and remote checks are independent. If both return videos, the remote item is
        // set second and replaces the local one. If neither is a video, the player is left with no
        // item and the view has no player attached.
        PhotoSyncApp.getCurrentViewerLocalFile()?.let {
            if (it.isVideo()) {
                val mediaItem = MediaItem.Builder()
                    .setUri(it.uri)
                    .build()
                player.setMediaItem(mediaItem)
                player.prepare()
                player.playWhenReady = true
                // Keeps the display awake while this view is on screen.
                videoView.keepScreenOn = true
                videoView.player = player
            }
        }
        PhotoSyncApp.getCurrentViewerRemoteFile()?.let {
            if (it.isVideo()) {
                val mediaItem = MediaItem.Builder()
                    .setUri(it.getStreamUri())
                    .build()
                player.setMediaItem(mediaItem)
                player.prepare()
                player.playWhenReady = true
                videoView.keepScreenOn = true
                videoView.player = player
            }
        }
    }
}
