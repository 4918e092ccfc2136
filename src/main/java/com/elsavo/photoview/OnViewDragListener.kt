/*
 * Receives incremental drag offsets and a notice when the drag ends.
 */
package com.elsavo.photoview

interface OnViewDragListener {
    fun onDrag(dx: Float, dy: Float)
    fun onDragEnded()
}
