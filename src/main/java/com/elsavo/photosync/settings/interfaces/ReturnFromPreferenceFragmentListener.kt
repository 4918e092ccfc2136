/*
 * Callback passing an optional Bundle back from a preference fragment.
 */
package com.elsavo.photosync.settings.interfaces

import android.os.Bundle

public interface ReturnFromPreferenceFragmentListener {
    fun onReturnFromPreferenceFragment(bundle: Bundle?)
}
