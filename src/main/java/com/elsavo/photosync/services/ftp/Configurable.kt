/*
 * Lets an implementing type accept an FTPClientConfig through one configure call.
 */
package com.elsavo.photosync.services.ftp

interface Configurable {
    fun configure(config: FTPClientConfig)
}
