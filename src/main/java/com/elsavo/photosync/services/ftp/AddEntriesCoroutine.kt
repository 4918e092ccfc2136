/*
 * Passes the fragment's root to addEntries, and does nothing when root is null.
 */
package com.elsavo.photosync.services.ftp

suspend fun addEntriesCoroutine(fragment: FTPConnectionFragment) {
    fragment.root?.let { fragment.addEntries(it) }
}
