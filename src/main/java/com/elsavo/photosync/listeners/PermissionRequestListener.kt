/*
 * Callback reporting whether a permission request succeeded or failed.
 */
package com.elsavo.photosync.listeners

interface PermissionRequestListener {
	fun onPermissionRequestSuccess()
	fun onPermissionRequestFailure()
}
