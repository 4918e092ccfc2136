/*
 * Motion photo kinds reported by getMotionPhotoType, including NONE.
 */
package com.elsavo.photosync.media

enum class MotionPhotoType {
    NONE,
    GOOGLE,
    SAMSUNG
}
