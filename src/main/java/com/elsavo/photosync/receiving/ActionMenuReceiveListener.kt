/*
 * Callbacks for taps and long presses on a receive service or one of its configurations; the
 * service adapter passes an index counted across all menu pages.
 */
package com.elsavo.photosync.receiving

import android.view.View

interface ActionMenuReceiveListener {

    fun onReceiveServiceClicked(index: Int, parentView: View?)
    fun onReceiveServiceLongClicked(index: Int, parentView: View?)

    fun onReceiveServiceConfigurationClicked(index: Int, parentView: View?)
    fun onReceiveServiceConfigurationLongClicked(index: Int, parentView: View?)

}
