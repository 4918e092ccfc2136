package com.elsavo.photosync.services.s3

import java.util.ArrayList
import kotlin.Pair

/**
 * Both callbacks have empty default bodies, so an implementer overrides only the ones it needs.
 */
interface IRegionUpdateListener {
    fun onRegionUpdateSuccess(regions: ArrayList<Pair<String, String>>) {
        // Region update successful
    }

    fun onRegionUpdateFailure() {
        // Region update failed
    }
}
