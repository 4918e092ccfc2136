package com.elsavo.photosync.fragments

/**
 * Contract for reading and changing an album grid's layout: moment or list mode, visible range,
 * image size and cells per row. The interface holds no state; implementers keep the values and
 * decide how the setters apply.
 */
interface AlbumContentGridSettings {

    /**
     * Determine if moment mode is enabled
     */
    fun getGridIsMoments(): Boolean

    /**
     * Set moment mode
     */
    fun setGridIsMoments(isMoment: Boolean)

    /**
     * Determine if list view is enabled
     */
    fun getGridIsListLayout(): Boolean

    /**
     * Determine the first visible cell
     */
    fun getFirstVisibleItemPosition(): Int

    /**
     * Get the width available to the grid
     */
    fun getScreenWidthDP(): Int

    /**
     * Get the maximum width of one grid cell
     */
    fun getGridMaxSpanWidthDP(): Int

    /**
     * Determine the last visible cell
     */
    fun getLastVisibleItemPosition(): Int

    /**
     * Determine the size of the image in the grid
     */
    fun getImageSizeDP(): Int

    /**
     * Set the size of the image in the grid
     */
    fun setImageSizeDP(imageSizeDP: Int)

    /**
     * Determine how many images are shown per row
     */
    fun getGridSpanSize(): Int

    /**
     * Set how many images are shown per row
     */
    fun setGridSpanSize(gridSpanSize: Int)

}
