/*
 * A listener with one hook, to be called once a menu has been dismissed.
 */
package com.elsavo.menu

interface MenuDismissListener {
    fun onMenuDismissed()
}
