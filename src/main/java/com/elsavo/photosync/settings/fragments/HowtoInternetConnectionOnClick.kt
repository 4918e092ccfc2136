package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.view.View

import com.elsavo.photosync.PhotoSyncApp

/**
 * Helper class that sends a broadcast asking to open the given URL in the web view when a preference item is clicked
 *
 */

class HowtoInternetConnectionOnClick(private val url: String) : View.OnClickListener {
    override fun onClick(v: View) {
        // Receivers must register for this exact action and read the page address from the "url"
        // extra.
        val intent = Intent("com.elsavo.photosync.openweb-broadcast")
        intent.putExtra("url", url)
        PhotoSyncApp.getAppContext().sendBroadcast(intent)
    }
}
