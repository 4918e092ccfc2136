/*
 * Four named states: initial, in progress, failed and succeeded.
 */
package com.elsavo.photosync.camera.views

enum class ProgressViewStatus {
    INITIAL,
    PROGRESS,
    FAILURE,
    SUCCESS
}
