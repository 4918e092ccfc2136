/*
 * Drives recursive folder creation one path level at a time. Each callback moves the first
 * component of the remaining folder onto the local path and asks the client to create the rest.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.extensions.firstPathComponent
import com.elsavo.extensions.removeFirstPathComponent
import com.elsavo.extensions.stringByAddingPathComponent

class RecursiveCreateFolderListener internal constructor(
    private val continueOnFailure: Boolean,
    private val client: SMBRESTClient,
    private val localpath: String,
    private val folder: String,
    private val listener: SMBRESTClient.CreateFolderListener?
) : SMBRESTClient.CreateFolderListener {

    /**
     * Failure stops the chain and goes to the outer listener, unless continueOnFailure is set; in
     * that case creation proceeds to the next level as if this one existed.
     */
    override fun onCreateFolderFailure(statusCode: Int, statusText: String?) {
        if (continueOnFailure) {
            client.createFolderRecursiveV2(stringByAddingPathComponent(localpath, firstPathComponent(folder)), removeFirstPathComponent(folder), continueOnFailure, listener)
        } else {
            listener?.onCreateFolderFailure(statusCode, statusText)
        }
    }

    override fun onCreateFolderSuccess(statusCode: Int, statusText: String?) {
        client.createFolderRecursiveV2(
            stringByAddingPathComponent(localpath, firstPathComponent(folder)),
            removeFirstPathComponent(folder),
            continueOnFailure,
            listener
        )
    }
}
