/*
 * Turns on the refresh spinner of the SwipeRefreshLayout with id container inside mainView. The
 * change is posted to the layout's queue, and nothing happens when no such layout exists.
 */
package com.elsavo.photosync.fragments

import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.elsavo.photosync.R

fun postRefreshStatus(mainView: View) {
    val swipeLayout = mainView.findViewById<SwipeRefreshLayout>(R.id.container)
    if (swipeLayout != null) {
        swipeLayout.post(RefreshStatusRunnable(swipeLayout))
    }
}
