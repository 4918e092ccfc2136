/*
 * Shows the soft keyboard for view, or does nothing when view is null.
 */
package com.elsavo.photosync.services.ftp

import android.view.View

fun FTPConnectionFragment.showKeyboardOnFocusFirst(view: View?) {
    view?.let {
        showSoftKeyboard(it)
    }
}
