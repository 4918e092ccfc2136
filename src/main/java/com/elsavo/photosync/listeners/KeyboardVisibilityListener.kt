/*
 * Callback told whether the keyboard became visible or hidden.
 */
package com.elsavo.photosync.listeners

interface KeyboardVisibilityListener {
	fun onVisibilityChanged(visible: Boolean)
}
