/*
 * Runnable that switches on the refreshing indicator of the held SwipeRefreshLayout when run, and
 * does nothing if the layout is null.
 */
package com.elsavo.photosync.fragments

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RefreshStatusRunnable(var swipeLayout: SwipeRefreshLayout?) : Runnable {
    override fun run() {
        if (swipeLayout != null) {
            swipeLayout!!.isRefreshing = true
        }
    }

}
