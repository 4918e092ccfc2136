package com.elsavo.photosync.settings.fragments

import android.view.View
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R

/*
 * UI steps of AddDeviceManuallyFragment that it posts to its uiScope.
 */

/**
 * The address field got the focus: the keyboard is shown for it.
 */
internal fun addressFocusCoroutine(view: View, fragment: AddDeviceManuallyFragment) {
    fragment.showSoftKeyboard(view)
}

/**
 * The port field got the focus: the keyboard is shown for it.
 */
internal fun portFocusCoroutine(view: View, fragment: AddDeviceManuallyFragment) {
    fragment.showSoftKeyboard(view)
}

/**
 * No device answered at the entered address: the search ends, the done button comes back and the
 * address field shows the error.
 */
internal fun searchFailedCoroutine(fragment: AddDeviceManuallyFragment) {
    fragment.hideProgress()
    fragment.showCommandButton()
    fragment.setAddressError(resourceTranslation(R.string.device_not_found))
}
