/*
 * Callback that receives the position of a clicked item in an album list.
 */
package com.elsavo.photosync

interface AlbumListItemListener {
    fun onAlbumListItemClicked(position: Int)
}
