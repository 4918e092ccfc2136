/*
 * A callback that receives a yes or no on whether a permission exists.
 */
package com.elsavo.photosync

interface PermissionExistsListener {
    fun onResult(exists: Boolean)
}
