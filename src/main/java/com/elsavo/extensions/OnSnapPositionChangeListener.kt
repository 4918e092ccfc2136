/*
 * Single-method callback interface that takes one Int position.
 */
package com.elsavo.extensions

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int)
}
