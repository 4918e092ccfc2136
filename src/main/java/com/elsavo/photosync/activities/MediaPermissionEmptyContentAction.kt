/*
 * Wraps a suspend callback that ignores its scope and always calls handleEmptyContent(true) on the
 * activity.
 */
package com.elsavo.photosync.activities

import kotlinx.coroutines.CoroutineScope

internal class MediaPermissionEmptyContentAction(
    private val activity: PhotoSyncMainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.handleEmptyContent(true)
    }
}
