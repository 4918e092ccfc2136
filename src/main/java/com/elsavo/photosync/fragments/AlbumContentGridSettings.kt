package com.elsavo.photosync.fragments

/**
 * Contract for reading and changing an album grid's layout: moment or list mode, visible range,
 * image size and cells per row. The interface holds no state; implementers keep the values and
 * decide how the setters apply.
 */
interface AlbumContentGridSettings {

    /**
     * Whether moment mode is enabled (settable)
     */
    var gridIsMoments: Boolean

    /**
     * Determine if list view is enabled
     */
    val gridIsListLayout: Boolean

    /**
     * Determine the first visible cell
     */
    val firstVisibleItemPosition: Int

    /**
     * Get the width available to the grid
     */
    val screenWidthDP: Int

    /**
     * Get the maximum width of one grid cell
     */
    val gridMaxSpanWidthDP: Int

    /**
     * Determine the last visible cell
     */
    val lastVisibleItemPosition: Int

    /**
     * The size of the image in the grid (settable)
     */
    var imageSizeDP: Int

    /**
     * How many images are shown per row (settable)
     */
    var gridSpanSize: Int
}
