/*
 * Holds an object owner's display name and id, both null unless set.
 */
package com.elsavo.photosync.services.s3

data class Owner(
    var displayName: String? = null,
    var id: String? = null
)
