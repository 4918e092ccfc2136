/*
 * Suspend function object that shows the filter_icon_listview drawable in the one ImageView it
 * holds.
 */
package com.elsavo.photosync.adapters

import android.widget.ImageView
import com.elsavo.photosync.R
import kotlinx.coroutines.CoroutineScope

internal class FilterIconListView(args: ImageView) : suspend (CoroutineScope) -> Unit {
    private val view: ImageView = args

    /**
     * The scope goes unused, and setImageResource must run on the main thread.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        this.view.setImageResource(R.drawable.filter_icon_listview)
    }
}
