/*
 * Region-loading callbacks; both default to no-ops, so overriding either is optional.
 */
package com.elsavo.photosync.services.wasabi

interface IRegionUpdateListener {
    fun onRegionUpdateSuccess(regions: ArrayList<Pair<String, String>>) {

    }

    fun onRegionUpdateFailure() {

    }
}
