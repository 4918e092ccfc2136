/*
 * Removes every child preference from a screen, through either an extension function or a wrapper
 * holding the screen.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun PreferenceScreen.clearPreferenceScreen() {
    this.removeAll()
}

internal class ClearPreferenceScreen(private val screen: PreferenceScreen) {

    fun run() {
        screen.removeAll()
    }

}
