/*
 * Callbacks from the download action menu. The adapter passes the tapped row's position and a null
 * view to onDownloadSelectionClicked, and the fragment passes its menu view to
 * onModifySelectionClicked.
 */
package com.elsavo.photosync.downloading

import android.view.View

interface ActionMenuDownloadListener {
    fun onReceiveServiceConfigurationClicked(index: Int, parentView: View?)
    fun onReceiveServiceConfigurationLongClicked(index: Int, parentView: View?)
    fun onReceiveServiceClicked(index: Int, parentView: View?)
    fun onReceiveServiceLongClicked(index: Int, parentView: View?)
    fun onSelectionModifierClicked(index: Int, parentView: View?)
    fun onDownloadSelectionClicked(index: Int, parentView: View?)
    fun onModifySelectionClicked(menuView: View?)
}
