/*
 * Suspend function object that puts the filter_all string into the one TextView it holds.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R
import kotlinx.coroutines.CoroutineScope

internal class FilterAllTextA(args: TextView) : suspend (CoroutineScope) -> Unit {
    private val view: TextView = args

    /**
     * The scope argument is unused, so call this on the main thread.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        this.view.text = this.view.resources.getString(R.string.filter_all)
    }
}
