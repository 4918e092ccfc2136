package com.elsavo.photosync.sending

import android.view.View

/**
 * Listener interface for receiving events indicating that a user clicked a send view item
 */
interface ActionMenuSendListener {

    fun onSelectionModifierClicked(index: Int, parentView: View?)

    fun onSendSelectionClicked(index: Int, parentView: View?)

    fun onSendServiceClicked(index: Int, parentView: View?)

    fun onSendServiceLongClicked(index: Int, parentView: View?)

    fun onSendServiceConfigurationClicked(index: Int, parentView: View?)

    fun onSendServiceConfigurationLongClicked(index: Int, parentView: View?)

    /**
     * menuView is the fragment's send grid.
     */
    fun onModifySelectionClicked(menuView: View?)

    /**
     * menuView is the fragment's send grid, as in onModifySelectionClicked.
     */
    fun onPhotoSyncCameraClicked(menuView: View?)
}
