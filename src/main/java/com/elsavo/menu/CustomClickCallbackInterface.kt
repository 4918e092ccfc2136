/*
 * Fun interface for click callbacks that receive the clicked view and an int id.
 */
package com.elsavo.menu

import android.view.View

fun interface CustomClickCallbackInterface {
    fun call(v: View, id: Int)
}
