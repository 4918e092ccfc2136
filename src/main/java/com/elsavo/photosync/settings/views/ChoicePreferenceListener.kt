package com.elsavo.photosync.settings.views

/**
 * Called with the value of the chosen entry; the value is untyped.
 */
interface ChoicePreferenceListener {
    fun onChoiceSelected(value: Any)
}
