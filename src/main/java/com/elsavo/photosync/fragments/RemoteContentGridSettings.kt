package com.elsavo.photosync.fragments

/**
 * Layout state for a remote content grid; sizes are in dp.
 */
interface RemoteContentGridSettings {
    var isRoot: Boolean

    var isGallery: Boolean

    /**
     * Upper bound in dp for one column's width.
     */
    val gridMaxSpanWidthDP: Int

    val gridIsListLayout: Boolean

    /**
     * The amount of columns-span used by the several cells per row
     */
    var gridSpanSize: Int

    /**
     * The DP size used for the image in one cell
     */
    var imageSizeDP: Int

    val screenWidthDP: Int

    /**
     * Get the first (partially) visible item position
     * @return First (partially) visible item position
     */
    val firstVisibleItemPosition: Int

    /**
     * Get the last (partially) visible item position
     * @return Last (partially) visible item position
     */
    val lastVisibleItemPosition: Int
}
