/*
 * Receives a selection with its group number and the selected row.
 */
package com.elsavo.photosync.settings.viewholders

public interface PreferenceSelectionListener {
    fun onPreferenceSelected(group: Int, holder: CustomSelectablePreferenceViewHolder?)
}
