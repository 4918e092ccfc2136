package com.elsavo.photosync.services

/**
 * A directory listing failed. code is the service's status code as a string (callers parse it).
 */
class RemoteDirectoryLoadException(val code: String, message: String?) : Exception(message)
