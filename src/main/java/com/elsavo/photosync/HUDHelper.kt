/*
 * Keeps a process-wide list of HUDActivity instances in push order, with no duplicates. The most
 * recently pushed entry still present is the top. hasOpenHUD and topHUD both read this list.
 */
package com.elsavo.photosync

import com.elsavo.photosync.activities.HUDActivity
import java.util.ArrayList
import java.util.NoSuchElementException

object HUDHelper {
    private val stack: MutableList<HUDActivity> = ArrayList<HUDActivity>()
    val TAG = "HUDHelper"

    fun pushHUD(hud: HUDActivity) {
        if (!stack.contains(hud)) {
            stack.add(hud)
        }
    }

    fun popHUD(hud: HUDActivity) {
        if (stack.contains(hud)) {
            // Removes the entry from any position, not only the top.
            stack.remove(hud)
        }
    }

    val hasOpenHUD: Boolean
        get() = stack.size > 0

    /** The same as getTopHUD(), for callers that read it as a property. */
    val topHUD: HUDActivity?
        @JvmName("topHUDProperty") get() = getTopHUD()

    fun getTopHUD(): HUDActivity? {
        if (stack.size > 0) {
            return try {
                stack.last()
            } catch (e: NoSuchElementException) {
                null
            }
        }
        return null
    }
}
