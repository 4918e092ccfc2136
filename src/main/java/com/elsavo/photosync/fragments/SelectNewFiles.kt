/*
 * Asks the fragment's adapter to select its new entries, then redraws; no adapter skips both.
 */
package com.elsavo.photosync.fragments

class SelectNewFiles(
    private val fragment: RemoteFileBrowserFragment,
) {
    open fun run() {
        val adapter = fragment.adapter
        if (adapter != null) {
            adapter.selectNew()
            fragment.redraw()
        }
    }
}
