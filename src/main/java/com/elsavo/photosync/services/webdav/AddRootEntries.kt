/*
 * Adds entries to the fragment's root screen, doing nothing while root is null.
 */
package com.elsavo.photosync.services.webdav

internal fun WebDAVConnectionFragment.addRootEntries() {
    root?.let { addEntries(it) }
}
