/*
 * A FrameLayout that forwards each configuration change to an optional listener after the
 * framework handles it. With no listener set, nothing extra happens.
 */
package com.elsavo.menu

import android.content.Context
import android.content.res.Configuration
import android.widget.FrameLayout

class CustomMenuModalArea(context: Context) : FrameLayout(context) {

    var configurationChangeListener: CustomMenuConfigurationChangeListener? = null

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        this.configurationChangeListener?.onConfigurationChanged()
    }
}
