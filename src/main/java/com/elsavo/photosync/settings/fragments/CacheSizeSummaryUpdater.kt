/*
 * Writes a byte count, formatted as a file size, into a preference's summary whenever update is
 * called.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.Preference
import com.elsavo.extensions.formattedFileSize

class CacheSizeSummaryUpdater(private val clearCache: Preference, private val dirsize: Long) {
    fun update() {
        this.clearCache.summary = formattedFileSize(this.dirsize)
    }
}
