/*
 * Liveness result: failure gives a status, and success gives name, mac list, modelIdentifier,
 * deviceName and isPhotoKit.
 */
package com.elsavo.photosync.services

import java.util.ArrayList

interface PhotoSyncRESTClientIsAliveListener {
    fun onFailure(status: String)

    fun onSuccess(name: String, mac: ArrayList<String>, modelIdentifier: String, deviceName: String, isPhotoKit: Boolean)
}
