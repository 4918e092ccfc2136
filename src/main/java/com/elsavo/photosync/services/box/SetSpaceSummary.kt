package com.elsavo.photosync.services.box

import androidx.preference.Preference

import com.elsavo.extensions.formattedFileSize

import org.json.JSONObject

/** Shows the account's total space as the preference summary. */
fun setSpaceSummary(pref: Preference?, response: JSONObject) {
    // A missing "space_amount" reads as 0; a null pref does nothing.
    pref?.summary = formattedFileSize(response.optLong("space_amount"))
}
