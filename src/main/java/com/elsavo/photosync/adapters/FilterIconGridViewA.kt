/*
 * Suspend function object that shows the filter_icon_gridview drawable in the one ImageView it
 * holds.
 */
package com.elsavo.photosync.adapters

import android.widget.ImageView
import com.elsavo.photosync.R
import kotlinx.coroutines.CoroutineScope

internal class FilterIconGridViewA(args: ImageView) : suspend (CoroutineScope) -> Unit {
    private val view: ImageView = args

    /**
     * The scope is unused, and setImageResource must run on the main thread.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        this.view.setImageResource(R.drawable.filter_icon_gridview)
    }
}
