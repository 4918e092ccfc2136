/*
 * Carries an error's code, message and request identifiers; all fields nullable.
 */
package com.elsavo.photosync.services.s3

data class Error(
    var code: String? = null,
    var message: String? = null,
    var bucketName: String? = null,
    var requestId: String? = null,
    var hostId: String? = null
)
