/*
 * An exception that carries no message or cause of its own.
 */
package com.elsavo.photosync.encryption

class MissingCacheItemException : Exception()
