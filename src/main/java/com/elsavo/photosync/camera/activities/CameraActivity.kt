/*
 * Builds the camera screen from its view binding in onCreate. CameraView callbacks hand each photo
 * to PictureFileCallback and each video to videoTaken, which records it, may cast it and adds it
 * to the local and/or remote queue chosen in PhotoSyncPrefs. A horizontal snapping list of mode
 * labels drives setMode, which switches CameraView between picture and video and swaps the two top
 * bars. onResume registers the queue listener, refreshes the geotag location and reads the current
 * Cast session. onPause unregisters the listener, so queue size updates reach this screen only
 * while it is resumed.
 */
package com.elsavo.photosync.camera.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode

import com.elsavo.photosync.EXIV2
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.PhotoSyncAppCompatActivity
import com.elsavo.photosync.camera.adapters.CameraModeSelectionAdapter
import com.elsavo.photosync.camera.listeners.TransferQueueListener
import com.elsavo.photosync.camera.queues.CameraQueueManager
import com.elsavo.photosync.data.CameraQueueItem
import com.elsavo.photosync.data.CameraRecording
import com.elsavo.photosync.databinding.ActivityCameraBinding
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.io.File
import java.util.Date

import kotlinx.coroutines.launch

/**
 * The camera screen: takes photos and videos with CameraView, writes the metadata into them
 * (PictureFileCallback), queues them for the local and remote targets of the camera service and
 * shows the queue progress. A running Cast session shows each new recording on the TV.
 */
class CameraActivity : PhotoSyncAppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or callback is registered, so the handlers below
     * read it without a check.
     */
    lateinit var binding: ActivityCameraBinding

    /**
     * Built on first access, not when the activity is created.
     */
    val exiv2: EXIV2 by lazy { EXIV2() }

    /**
     * 0 = photo, 1 = video (the positions of the mode labels).
     */
    var selectedMode: Int = MODE_PHOTO

    /**
     * Null when geotagging is off, when neither location permission is granted, when no enabled
     * provider has a last fix, or after a SecurityException. Refreshed by updateLocation in
     * onResume and on each tap of the location button.
     */
    var currentLocation: Location? = null

    /**
     * Read once per onResume. It is null when Cast is unavailable or no session is connected, and
     * then videoTaken does not cast.
     */
    var mCastSession: CastSession? = null

    /**
     * elapsedRealtime at the start of the current video; elapsedRealtime does not jump when the
     * wall clock is changed.
     */
    private var recordingStart = 0L

    private val videoTimer = object : Runnable {
        override fun run() {
            // Whole seconds since the start. For example, 125000 ms elapsed gives 125 s, shown as
            // 02:05 (125 / 60 = 2, 125 % 60 = 5). Minutes are not capped, so 100 minutes shows as
            // 100:00.
            val seconds = (SystemClock.elapsedRealtime() - recordingStart) / 1000
            binding.videoTime.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
            // Reschedules itself every second on the same view until onVideoRecordingEnd removes
            // it with removeCallbacks.
            binding.videoTime.postDelayed(this, 1000)
        }
    }

    private val queueListener = object : TransferQueueListener {
        override fun onQueueItemStart(item: CameraQueueItem) {}
        override fun onQueueItemProgress(item: CameraQueueItem, progress: Float) {}
        override fun onQueueItemFinish(item: CameraQueueItem) {}
        override fun onQueueError(item: CameraQueueItem, error: Error) {}
        override fun onQueueEmpty() {}
        override fun onQueueSizeChanged(currentSize: Long, cumulatedSize: Long) {
            // The progress view is updated from a coroutine in uiScope. While the cumulated size
            // is 0, nothing is drawn.
            uiScope.launch {
                if (cumulatedSize > 0) updateQueueProgress(this@CameraActivity, cumulatedSize, currentSize)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Ties the camera to this activity's lifecycle, so CameraView opens and closes with it;
        // the class makes no explicit open or close calls.
        binding.camera.setLifecycleOwner(this)
        binding.camera.addCameraListener(object : CameraListener() {
            override fun onCameraOpened(options: CameraOptions) {
                // Replaces the options stored in the shared PhotoSyncCameraOptions holder each
                // time a camera opens.
                PhotoSyncCameraOptions.options = options
            }

            override fun onPictureTaken(result: PictureResult) {
                // The JPEG goes to a new file under filesDir/camera, and PictureFileCallback takes
                // over from there.
                result.toFile(newRecordingFile(".jpg"), PictureFileCallback(this@CameraActivity))
            }

            override fun onVideoRecordingStart() {
                recordingStart = SystemClock.elapsedRealtime()
                binding.recordingIndicator.visibility = View.VISIBLE
                // Posting at once shows 00:00 immediately; after that the runnable ticks once a
                // second.
                binding.videoTime.post(videoTimer)
            }

            override fun onVideoRecordingEnd() {
                binding.recordingIndicator.visibility = View.INVISIBLE
                binding.videoTime.removeCallbacks(videoTimer)
            }

            override fun onVideoTaken(result: VideoResult) {
                videoTaken(result.file)
            }
        })

        // The list order defines the mode numbers: position 0 is the photos label (MODE_PHOTO) and
        // position 1 is the video label (MODE_VIDEO).
        val modes = listOf(getString(R.string.photos), getString(R.string.video))
        binding.modeSelection.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.modeSelection.adapter = CameraModeSelectionAdapter(this, modes)
        // Snapping leaves one label fully visible after a fling, and the idle check below reads
        // that label as the chosen mode.
        LinearSnapHelper().attachToRecyclerView(binding.modeSelection)
        binding.modeSelection.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Acts only once scrolling has stopped. NO_POSITION (no label fully visible) or
                // the mode already selected changes nothing, so the popup is not shown again for
                // the same mode.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val position = layoutManager.findFirstCompletelyVisibleItemPosition()
                if (position != RecyclerView.NO_POSITION && position != selectedMode) {
                    setMode(position)
                    showButtonTapPopup(modes[position])
                }
            }
        })
        // Always starts in photo mode, so selectedMode, the CameraView mode and the visible top
        // bar agree before the first shutter tap.
        setMode(MODE_PHOTO)

        // In photo mode a tap takes a picture. In video mode the same button starts a recording to
        // a new .mp4 file, and a tap while recording stops it.
        binding.shutter.setOnClickListener {
            if (selectedMode == MODE_PHOTO) {
                binding.camera.takePicture()
            } else if (binding.camera.isTakingVideo) {
                binding.camera.stopVideo()
            } else {
                binding.camera.takeVideo(newRecordingFile(".mp4"))
            }
        }
        binding.cameraSideButton.setOnClickListener { binding.camera.toggleFacing() }
        binding.flashButton.setOnClickListener {
            // Off -> on -> auto -> off
            binding.camera.flash = when (binding.camera.flash) {
                Flash.OFF -> Flash.ON
                Flash.ON -> Flash.AUTO
                else -> Flash.OFF
            }
            // The button shows as selected for both ON and AUTO.
            binding.flashButton.isSelected = binding.camera.flash != Flash.OFF
        }
        binding.flashButtonVideo.setOnClickListener {
            // The video bar toggles only between TORCH and OFF. Any other value, such as AUTO left
            // over from photo mode, becomes TORCH on the first tap.
            binding.camera.flash = if (binding.camera.flash == Flash.TORCH) Flash.OFF else Flash.TORCH
            binding.flashButtonVideo.isSelected = binding.camera.flash == Flash.TORCH
        }
        binding.zoomToogle.setOnClickListener {
            // Zoom uses CameraView's 0..1 range, and 0.5 is labelled 2x here. Any zoom above 0
            // counts as zoomed, so the next tap resets it to 0 and the label to 1x.
            val zoomed = binding.camera.zoom > 0f
            binding.camera.zoom = if (zoomed) 0f else 0.5f
            binding.zoomToogle.text = if (zoomed) "1x" else "2x"
        }
        // Shows the saved preference at start. Each tap flips the preference, then updateLocation
        // clears currentLocation if geotagging was just turned off.
        binding.locationButton.isSelected = PhotoSyncPrefs.cameraLocation
        binding.locationButton.setOnClickListener {
            PhotoSyncPrefs.cameraLocation = !PhotoSyncPrefs.cameraLocation
            binding.locationButton.isSelected = PhotoSyncPrefs.cameraLocation
            updateLocation()
        }
        binding.settingsButton.setOnClickListener {
            startActivity(Intent(this, CameraSettingsActivity::class.java))
        }
        binding.preview.setOnClickListener {
            startActivity(Intent(this, CameraTransferActivity::class.java))
        }
        binding.closeButton.setOnClickListener { finish() }

        try {
            CastButtonFactory.setUpMediaRouteButton(applicationContext, binding.mediaRouteButton)
        } catch (e: Exception) {
            // Without Google Play services there is no casting; the button stays inactive.
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause.
        CameraQueueManager.addTransferQueueListener(queueListener)
        updateLocation()
        // Any exception while getting the shared CastContext leaves the session null.
        mCastSession = try {
            CastContext.getSharedInstance(this).sessionManager.currentCastSession
        } catch (e: Exception) {
            null
        }
        // Refreshes the preview thumbnail only when at least one queue item exists.
        if (CameraQueueManager.allItems.size > 0) updatePreviewThumbnail(this)
    }

    override fun onPause() {
        CameraQueueManager.removeTransferQueueListener(queueListener)
        super.onPause()
    }

    /**
     * Resets alpha to 1 after hiding, so the popup is opaque the next time it is shown.
     */
    fun hideButtonTapPopup() {
        binding.buttonTapPopup.visibility = View.GONE
        binding.buttonTapPopup.alpha = 1f
    }

    private fun showButtonTapPopup(text: String) {
        // Cancelling a running fade first lets a quick second mode change restart the timing with
        // the new text.
        binding.buttonTapPopup.animate().cancel()
        binding.buttonTapPopup.text = text
        binding.buttonTapPopup.alpha = 1f
        binding.buttonTapPopup.visibility = View.VISIBLE
        // Stays fully visible for 1000 ms, then fades to 0 over 500 ms, so the popup disappears
        // 1.5 s after the last mode change.
        binding.buttonTapPopup.animate().alpha(0f).setStartDelay(1000).setDuration(500)
            .setListener(ButtonTapPopupAnimatorListener(this)).start()
    }

    private fun setMode(mode: Int) {
        selectedMode = mode
        binding.camera.mode = if (mode == MODE_PHOTO) Mode.PICTURE else Mode.VIDEO
        binding.topBar.visibility = if (mode == MODE_PHOTO) View.VISIBLE else View.GONE
        binding.topBarVideo.visibility = if (mode == MODE_PHOTO) View.GONE else View.VISIBLE
        // Rebinds every mode label after selectedMode changes; the adapter was given this
        // activity.
        binding.modeSelection.adapter?.notifyDataSetChanged()
    }

    /**
     * The last known position, taken only while geotagging is on and the permission is granted.
     */
    private fun updateLocation() {
        // Cleared first, so every early return below leaves no stale position.
        currentLocation = null
        if (!PhotoSyncPrefs.cameraLocation) return
        // Either fine or coarse permission is enough; the location stays null only when both are
        // denied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            // Scans only enabled providers, and the newest fix by time wins. For example, gps at
            // time 1000 and network at time 2000 gives the network fix.
            for (provider in locationManager.getProviders(true)) {
                val location = locationManager.getLastKnownLocation(provider) ?: continue
                if (currentLocation == null || location.time > currentLocation!!.time) currentLocation = location
            }
        } catch (e: SecurityException) {
            // If the permission is revoked between the check and the call, the location is
            // dropped.
            currentLocation = null
        }
    }

    /**
     * The file name is the current millisecond: 1234 with ".mp4" gives IMG_1234.mp4. mkdirs leaves
     * an existing folder as it is.
     */
    private fun newRecordingFile(extension: String): File {
        val dir = File(filesDir, "camera")
        dir.mkdirs()
        return File(dir, "IMG_" + System.currentTimeMillis() + extension)
    }

    private fun videoTaken(file: File) {
        // The recording is stored before casting because castRecording needs its id. castRecording
        // also accepts null and then returns at once.
        val cameraRecording = AppPreferences.addCameraRecording(file.absolutePath, CameraRecording.MEDIATYPE_VIDEO)
        if (mCastSession != null) {
            castRecording(cameraRecording)
        }
        // Both queues get one shared timestamp, so the local and remote entries for this video
        // carry the same date.
        val now = Date()
        if (PhotoSyncPrefs.cameraHasLocalTarget) {
            CameraQueueManager.localQueue.add(file.absolutePath, CameraRecording.MEDIATYPE_VIDEO, now)
        }
        if (PhotoSyncPrefs.cameraHasRemoteTarget) {
            CameraQueueManager.remoteQueue.add(file.absolutePath, CameraRecording.MEDIATYPE_VIDEO, now)
        }
        if (CameraQueueManager.allItems.size > 0) {
            // The thumbnail refresh runs in uiScope, like the queue progress update.
            uiScope.launch { updatePreviewThumbnail(this@CameraActivity) }
        }
    }

    /**
     * Shows the recording on the cast device. The device loads it from the app's web server
     * (api/1.0/cast/file/<id>).
     */
    fun castRecording(cameraRecording: CameraRecording?) {
        // Each missing piece (recording, remote media client or current IP address) ends the call
        // without casting.
        val recording = cameraRecording ?: return
        val remoteMediaClient = mCastSession?.remoteMediaClient ?: return
        val address = PhotoSyncApp.getCurrentIpAddress() ?: return
        // Plain HTTP on the phone's current address and the web server port, so the cast device
        // must be able to reach that address.
        val url = "http://" + address + ":" + PhotoSyncPrefs.getWebServerPort() + "/api/1.0/cast/file/" + recording.id
        // Any media type other than photo is sent as video/mp4.
        val contentType = if (recording.mediaType == CameraRecording.MEDIATYPE_PHOTO) "image/jpeg" else "video/mp4"
        val mediaInfo = MediaInfo.Builder(Uri.parse(url).toString())
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(contentType)
            .build()
        // With autoplay, playback starts as soon as the device has loaded the media.
        remoteMediaClient.load(MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setAutoplay(true).build())
    }

    /**
     * Positions of the mode labels. setMode and the shutter treat any value other than MODE_PHOTO
     * as video.
     */
    companion object {
        const val MODE_PHOTO = 0
        const val MODE_VIDEO = 1
    }
}
