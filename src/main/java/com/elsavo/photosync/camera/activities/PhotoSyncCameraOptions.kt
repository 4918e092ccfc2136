/*
 * Process-wide holder for the camera's reported options. It exposes the supported picture formats
 * and those video sizes that match a known resolution label. Until options is set, both getters
 * return new empty lists.
 */
package com.elsavo.photosync.camera.activities

import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.controls.PictureFormat
import com.elsavo.photosync.camera.VideoResolution

object PhotoSyncCameraOptions {

    var options: CameraOptions? = null

    public val pictureFormats: Collection<PictureFormat>
        get() {
            // Copying into a local allows the smart cast on the mutable property.
            val opts = options
            if (opts != null) {
                return opts.supportedPictureFormats
            }
            return java.util.ArrayList<PictureFormat>()
        }

    public val supportedVideoResolutions: Collection<VideoResolution>
        get() {
            val opts = options
            if (opts != null) {
                val videoResolutions = ArrayList<VideoResolution>()
                val videoSizes = opts.supportedVideoSizes
                for (size in videoSizes) {
                    val videoResolution = VideoResolution(size.width, size.height)
                    // Drops sizes with no short label, keeping only the five recognised
                    // resolutions.
                    if (videoResolution.shortNotation.isNotEmpty()) {
                        videoResolutions.add(videoResolution)
                    }
                }
                if (videoResolutions.size > 1) {
                    // Sorts by the longer side, so 1280 x 720 and 720 x 1280 rank equally, ahead
                    // of 1920 x 1080.
                    videoResolutions.sortBy { video -> Math.max(video.width, video.height) }
                }
                return videoResolutions
            }
            return java.util.ArrayList<VideoResolution>()
        }
}
