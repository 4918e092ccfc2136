/*
 * Holds a video frame size, built either from explicit dimensions or from a short label, and maps
 * the size back to its label in either orientation. The string constructor knows five labels; any
 * other label leaves both dimensions at 0.
 */
package com.elsavo.photosync.camera

class VideoResolution {

    constructor(w: Int, h: Int) {
        width = w
        height = h
    }

    constructor(resolution: String) {
        when (resolution) {
            "480p" -> {
                width = 640
                height = 480
            }
            "720p" -> {
                width = 1280
                height = 720
            }
            "1080p" -> {
                width = 1920
                height = 1080
            }
            "2160p" -> {
                width = 3840
                height = 2160
            }
            "2880p" -> {
                width = 5120
                height = 2880
            }
        }
    }

    /**
     * These initializers run before either constructor body, so the values set in the constructors
     * are not overwritten.
     */
    var width: Int = 0
    var height: Int = 0

    override public fun toString(): String {
        // Use non-localized variable brackets: %1$s x %2$s
        return String.format("%1\$s x %2\$s", this.width, this.height)
    }

    val shortNotation: String
        get() {
            // Each check accepts both landscape and portrait, so 480 x 640 also reports "480p".
            if ((width == 640 && height == 480) || (width == 480 && height == 640)) {
                return "480p"
            }
            if ((width == 1280 && height == 720) || (width == 720 && height == 1280)) {
                return "720p"
            }
            if ((width == 1920 && height == 1080) || (width == 1080 && height == 1920)) {
                return "1080p"
            }
            if ((width == 3840 && height == 2160) || (width == 2160 && height == 3840)) {
                return "2160p"
            }
            if ((width == 5120 && height == 2880) || (width == 2880 && height == 5120)) {
                return "2880p"
            }
            // An empty string marks an unrecognised size; PhotoSyncCameraOptions filters on it.
            return ""
        }
}
