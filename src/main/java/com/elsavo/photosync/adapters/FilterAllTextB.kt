/*
 * Suspend function object that writes the filter_all string into its single TextView, the same as
 * FilterAllTextA.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R
import kotlinx.coroutines.CoroutineScope

internal class FilterAllTextB(args: TextView) : suspend (CoroutineScope) -> Unit {
    private val view: TextView = args

    /**
     * The scope is ignored, and the caller must be on the main thread.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        this.view.text = this.view.resources.getString(R.string.filter_all)
    }
}
