/*
 * Holds a bucket's name and creation date as nullable, unparsed strings.
 */
package com.elsavo.photosync.services.s3

data class Bucket(
    var creationDate: String? = null,

    var name: String? = null
)
