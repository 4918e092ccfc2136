/*
 * Asks the fragment's adapter to select all entries, then redraws; no adapter means nothing
 * happens.
 */
package com.elsavo.photosync.fragments

class SelectAllFiles(
    private val fragment: RemoteFileBrowserFragment
){

    open fun run(){
        val adapter = fragment.adapter
        if (adapter != null ) {
            adapter.selectAll()
            fragment.redraw()
        }
    }
}
