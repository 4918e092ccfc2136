/*
 * Suspend function object that puts the filter_icon_gridview drawable into its ImageView, the same
 * as FilterIconGridViewA.
 */
package com.elsavo.photosync.adapters

import android.widget.ImageView
import com.elsavo.photosync.R
import kotlinx.coroutines.CoroutineScope

internal class FilterIconGridViewB(args: ImageView) : suspend (CoroutineScope) -> Unit {
    private val view: ImageView = args

    /**
     * The scope is ignored, so invoke this from the main thread.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        this.view.setImageResource(R.drawable.filter_icon_gridview)
    }
}
