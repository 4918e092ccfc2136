/*
 * Callback interface with one method that receives a boolean named exists.
 */
package com.elsavo.photosync

interface InitialPermissionCheckListener {
    fun onResult(exists: Boolean)
}
