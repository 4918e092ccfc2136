/*
 * Sets a preference's summary text to the limit as rendered by the formattedFileSize extension.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.Preference

import com.elsavo.extensions.formattedFileSize

internal fun setLimitSummary(pref: Preference, limit: Long) {
    pref.setSummary(limit.formattedFileSize())
}
