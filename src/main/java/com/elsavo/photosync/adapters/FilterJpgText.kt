/*
 * Suspend function object that sets its TextView's text to the filter_jpg string resource.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R
import kotlinx.coroutines.CoroutineScope

internal class FilterJpgText(args: TextView) : suspend (CoroutineScope) -> Unit {
    private val view: TextView = args

    /**
     * The scope is unused, so call this on the main thread because it changes a view.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        this.view.text = this.view.resources.getString(R.string.filter_jpg)
    }
}
