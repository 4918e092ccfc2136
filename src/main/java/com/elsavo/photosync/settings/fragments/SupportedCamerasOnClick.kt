/*
 * Each click sends the URL fixed at construction as the "url" extra of a broadcast from the app
 * context, and the clicked view is not used.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.view.View

import com.elsavo.photosync.PhotoSyncApp

class SupportedCamerasOnClick(private val url: String) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent("com.elsavo.photosync.openweb-broadcast")
        intent.putExtra("url", url)
        PhotoSyncApp.getAppContext().sendBroadcast(intent)
    }
}
