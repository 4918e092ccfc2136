/*
 * Suspend function object that puts the filter_videos string into its single TextView.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R
import kotlinx.coroutines.CoroutineScope

internal class FilterVideosText(args: TextView) : suspend (CoroutineScope) -> Unit {
    private val view: TextView = args

    /**
     * The scope goes unused, and the caller must be on the main thread.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        this.view.text = this.view.resources.getString(R.string.filter_videos)
    }
}
