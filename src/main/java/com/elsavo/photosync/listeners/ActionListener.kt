/*
 * Callback reporting whether an action completed or failed.
 */
package com.elsavo.photosync.listeners

interface ActionListener {
	fun onActionCompleted()
	fun onActionFailed()
}
